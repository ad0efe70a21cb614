package com.Dallavan.common;

/**
 * The SDK's settings: the ip file's name, the test and debug flags, and the names of the ip list's
 * JSON fields and types.
 */
public class SchedulingConfig {
	private static final String IP_FILE_NAME = "ip.data";
	private static final String JSON_TYPE_SORT = "sort";
	private static final String JSON_TYPE_DISORT = "disort";

	private static boolean sIsTestStatus = false;
	private static boolean sDebug = false;

	public static String getIpFileName() {
		return IP_FILE_NAME;
	}

	public static boolean getIsTestStatus() {
		return sIsTestStatus;
	}

	public static void setIsTestStatus(boolean isTest) {
		sIsTestStatus = isTest;
	}

	public static boolean getSDebug() {
		return sDebug;
	}

	public static void setSDebug(boolean debug) {
		sDebug = debug;
	}

	/** iplists keyed by access-point type, each an ordered array of servers */
	public static String getJsonTypeSort() {
		return JSON_TYPE_SORT;
	}

	/** iplists as one array of servers */
	public static String getJsonTypeDisort() {
		return JSON_TYPE_DISORT;
	}

	public static String getParamRet() {
		return "ret";
	}

	public static String getParamVersion() {
		return "version";
	}

	public static String getParamIPLists() {
		return "iplists";
	}

	public static String getParamJsonType() {
		return "jsontype";
	}

	public static String getParamStatus() {
		return "status";
	}

	/** a server's fields in iplists */
	public static String getParamIp() {
		return "ip";
	}

	public static String getParamPort() {
		return "port";
	}
}
