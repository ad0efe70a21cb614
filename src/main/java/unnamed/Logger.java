/*
 * Passes debug and error messages straight to Android's logcat under the caller's tag.
 */
package unnamed;

import android.util.Log;

/**
 * The SDK's log output.
 */
final class Logger {

	static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
