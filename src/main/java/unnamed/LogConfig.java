package unnamed;

/**
 * Holds the tag and the android.util.Log priority used for curl logging.
 */
public final class LogConfig {

	final int level;

	final String tag;

	public LogConfig(String string, int i, byte b) {
		this(string, i);
	}

	private LogConfig(String str, int i) {
		this.tag = str;
		this.level = i;
	}
}
