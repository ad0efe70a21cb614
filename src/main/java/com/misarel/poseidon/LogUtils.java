package com.misarel.poseidon;

import android.util.Log;

/**
 * The app's log. Messages go out only while enabled (the LogEnabled setting); errors always do.
 */
public class LogUtils {
    private static final String TAG = "Bubble";
    private static boolean enabled = false;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
