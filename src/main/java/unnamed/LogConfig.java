/*
 * Immutable pair of an Android log tag and priority level, used for curl request logging.
 */
package unnamed;

public final class LogConfig {

	final int level;

	final String tag;

	public LogConfig(String tag, int level) {
		this.tag = tag;
		this.level = level;
	}
}
