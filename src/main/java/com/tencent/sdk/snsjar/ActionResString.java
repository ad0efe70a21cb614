package com.tencent.sdk.snsjar;

/**
 * Names through which the app and the OpenSNS core app reach each other.
 */
public class ActionResString {

	private static ActionResString instance = null;

	public static ActionResString getInstance() {
		if (instance == null) {
			instance = new ActionResString();
		}
		return instance;
	}

	/** Package of the OpenSNS core app. */
	public String getOpenSnsCorePackageName() {
		return "com.tencent.opensns.core";
	}

	/** Action of the core app's login activity. */
	public String getOpenSnsCoreIntentFilterName() {
		return "com.tencent.opensns.core.action.LOGIN";
	}

	/** Action on which the core app broadcasts results to an app; %s is the app's package. */
	public String getOpenSnsJarIntentFilterFormat() {
		return "%s.opensns.action.LOGIN_RESULT";
	}
}
