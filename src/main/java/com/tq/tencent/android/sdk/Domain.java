package com.tq.tencent.android.sdk;

/**
 * Addresses of the QQ game hall servers.
 */
public class Domain {

	/** System property that points the SDK at a hall server. */
	public static final String QQHALL_API_ENDPOINT_PROPERTY = "qqhall.api.endpoint";

	public static String getQQHallApiEndpoint() {
		return System.getProperty(QQHALL_API_ENDPOINT_PROPERTY, "http://localhost:8900/qqhall");
	}
}
