package com.tq.tencent.android.sdk.cp_config;

/**
 * What the game's maker (the CP) fills in for the QQ game hall: the game's id in the hall and the
 * kind of connection the game keeps with its server.
 */
public class AppInfoConfig {

	private static final String APP_ID = "100000";

	/** 0: the game keeps no long connection. */
	private static final int LONG_CONNECT_TYPE = 0;

	public static String getAppId() {
		return APP_ID;
	}

	public static int getLONG_CONNECT_TYPE() {
		return LONG_CONNECT_TYPE;
	}
}
