package com.EvvaNo;

/**
 * A failed SDK request: the HTTP status (or -1 when there was no reply), the server's own error
 * code and its message.
 */
public class ScheSdkCallException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public static final String ERR_MSG_PARAMATER = "参数错误";

	private int errorCode;
	private int internalErrorCode;
	private String errorMessage;

	public ScheSdkCallException(int httpCode, int code, String message) {
		super(message);
		errorCode = httpCode;
		internalErrorCode = code;
		errorMessage = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getInternalErrorCode() {
		return internalErrorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * 服务器返回码(ret)对应的说明
	 */
	public static String getErrMessageByErrCode(int ret) {
		switch (ret) {
		case 0:
			return "成功";
		case 1:
			return "请求参数不合法";
		case 2:
			return "应用类型或应用ID错误";
		case 3:
			return "签名验证错误";
		case 4:
			return "服务器内部错误";
		default:
			return "未知错误";
		}
	}
}
