/*
 * Wraps android.util.Log so each message is tagged "Scheduling SDK " plus the caller's tag and is
 * written only when logging is enabled.
 */
package com.Dallavan.common;

import android.util.Log;

public class LOG {
	private static final String TAG = "Scheduling SDK ";
	/**
	 * Read once from SchedulingConfig.getSDebug() when the class loads; every level flag below
	 * copies it, so one switch turns all levels on or off together.
	 */
	public static final boolean ENABLE_LOG = SchedulingConfig.getSDebug();
	private static final boolean DEBUG = ENABLE_LOG;
	private static final boolean VERBOSE = ENABLE_LOG;
	private static final boolean TEMP = ENABLE_LOG;
	private static final boolean WARNING = ENABLE_LOG;
	private static final boolean INFO = ENABLE_LOG;
	private static final boolean ERROR = ENABLE_LOG;

	public static void obvious(String tag, final String msg) {
		if (DEBUG) {
			final String s = "*********************************\n" + msg + "\n*********************************";
			Log.d(TAG + tag, s);
		}
	}

	public static void d(final String tag, final String msg) {
		if (DEBUG) {
			Log.d(TAG + tag, msg);
		}
	}

	public static void d(final boolean bool, final String tag, final String msg) {
		// Logs only when logging is enabled and the caller's flag is true; & on two booleans gives
		// the same result as && here.
		if (TEMP & bool) {
			Log.d(TAG + tag, msg);
		}
	}

	public static void i(final String tag, final String msg) {
		if (INFO) {
			Log.i(TAG + tag, msg);
		}
	}

	public static void e(final String tag, final String msg) {
		if (ERROR) {
			Log.e(TAG + tag, msg);
		}
	}

	public static void e(final boolean bool, final String tag, final String msg) {
		if (TEMP & bool) {
			Log.e(TAG + tag, msg);
		}
	}

	public static void v(final String tag, final String msg) {
		if (VERBOSE) {
			Log.v(TAG + tag, msg);
		}
	}

	public static void w(final String tag, final String msg) {
		if (WARNING) {
			Log.w(TAG + tag, msg);
		}
	}

	public static String getStackTraceString(Exception e) {
		// Unlike the logging methods, this ignores the enable flag and always returns the trace
		// text.
		return Log.getStackTraceString(e);
	}

	public static void w(String tag, String msg, Exception e) {
		if (WARNING) {
			Log.w(TAG + tag, msg, e);
		}
	}
}
