/*
 * Integer codes FBConnect passes to onError: response and transport failures are negative, publish
 * refusals positive.
 */
package com.misarel.android.facebook;

public class FBErrorCode {
	public static final int NETWORK_ERROR = -30001;
	public static final int REQUEST_ERROR = -30002;
	public static final int JSON_ERROR = -30003;
	public static final int SEND_IN_PROGRESS = 20001;
	public static final int MISSING_PERMISSION = 20002;
}
