/*
 * Receives an error code string and the raw response bytes of a finished request.
 */
package com.misarel.androidbubble.qq;

public interface QQCloudCallback {
	void onCallBack(String errorCode, byte []responseData);
};
