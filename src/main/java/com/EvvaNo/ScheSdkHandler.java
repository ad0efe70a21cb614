package com.EvvaNo;

/**
 * Callback of an asynchronous SDK request, called on the thread that made the request.
 */
public interface ScheSdkHandler {

	/**
	 * @param rspContent
	 *            the reply body
	 * @param statusCode
	 *            the HTTP status (200 or 201)
	 */
	public void onSuccess(String rspContent, int statusCode);

	public void onFailure(ScheSdkCallException exp);
}
