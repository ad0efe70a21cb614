package com.tq.tencent.android.sdk.common;

import android.util.Log;

/**
 * The hall SDK's log, written to logcat under its own tag unless a caller gives one.
 */
public class Logger {

	private static final String TAG = "TencentSdk";

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void error(String msg) {
		error(TAG, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
