package com.misarel.gsp.android.base;

/**
 * Result of an asynchronous platform call: the data, or a code with a message.
 */
public interface CallbackBase<T> {
    void onSuccess(T data);

    void onError(GspErrorCode resultCode, String message);
}
