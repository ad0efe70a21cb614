/*
 * Integer error codes that the qzone classes pass to InvokeCallback.onError. The -900xxx codes
 * cover GIP calls, the -800xxx codes cover request-listener failures, and the positive codes are
 * reported values.
 */
package com.misarel.android.qzone;

public class QzoneErrorCode
{
	public final static int NETWORK_ERROR = -30001;
	
	public final static int INVOKE_GIP_ERROR = -900010;
	public final static int NEED_GIP_AUTH = -900020;
	public final static int GIP_SESSION_KEY_INVALID = -900030;

	public final static int INVOKE_QZONE_HTTP_STATUS_ERROR = -800010;
	public final static int INVOKE_QZONE_UNKNOWN_ERROR = -800020;
	public final static int INVOKE_QZONE_RESULT_FORMAT_ERROR = -800030;
	
	public final static int ACCESS_TOKEN_ILLEGAL = 100013; // Token不合法
	public final static int ACCESS_TOKEN_EXPIRE = 100014; // 过期
	public final static int ACCESS_TOKEN_INVALID = 100015; // 失效
	public final static int ACCESS_TOKEN_FAIL = 100016; // 验证失败

	/**
	 * 需登入与{腾讯联接网}
	 */
	public final static int NEED_TENCENT_AUTH = 100030; 
}
