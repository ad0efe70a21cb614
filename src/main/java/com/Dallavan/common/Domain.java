package com.Dallavan.common;

/**
 * The scheduling server's addresses. The endpoints are settings: the system properties
 * scheduling.endpoint and scheduling.test.endpoint (production and test), localhost when unset.
 */
public class Domain {
	private static final String DEFAULT_ENDPOINT = "http://localhost:8080";

	public static String getApiEndpoint(boolean isTest) {
		return System.getProperty(isTest ? "scheduling.test.endpoint" : "scheduling.endpoint",
				DEFAULT_ENDPOINT);
	}

	/** ip list request */
	public static String getIPPortInterUrl() {
		return "/iplist";
	}

	/** speed report */
	public static String getReportSpeedUrl() {
		return "/reportspeed";
	}
}
