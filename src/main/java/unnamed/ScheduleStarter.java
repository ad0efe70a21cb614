/*
 * Runnable whose only effect is calling ReportConfig.getInstance on the thread that runs it.
 */
package unnamed;

final class ScheduleStarter implements Runnable {

	@Override
	public final void run() {
		// 获取配置实例
		ReportConfig.getInstance();
	}

}
