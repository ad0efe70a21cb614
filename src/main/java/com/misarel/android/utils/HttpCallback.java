package com.misarel.android.utils;

/**
 * The outcome of an HttpUtil request. A request that never got a response reports status 0.
 */
public interface HttpCallback {
    void onSuccess(String response);

    void onError(int statusCode, String message, String detail);
}
