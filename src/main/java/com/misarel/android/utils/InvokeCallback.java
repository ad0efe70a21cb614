package com.misarel.android.utils;

/**
 * The outcome of a call the game makes into the Java side.
 */
public interface InvokeCallback {
    void onSuccess(Object result);

    void onError(int code, String message);

    void onCancel();
}
