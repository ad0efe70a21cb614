/*
 * A lazily created singleton that holds the report interval, fixed at ten minutes.
 */
package unnamed;

/**
 * 上报配置
 */
public final class ReportConfig {

	private static ReportConfig instance;

	/**
	 * 上报间隔, in milliseconds
	 */
	private final long reportInterval = 10 * 60 * 1000L;

	private ReportConfig() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ReportConfig getInstance() {
		if (instance == null) {
			instance = new ReportConfig();
		}
		return instance;
	}

	public long getReportInterval() {
		return reportInterval;
	}
}
