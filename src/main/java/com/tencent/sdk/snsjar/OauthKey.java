package com.tencent.sdk.snsjar;

/**
 * The app's identity with the OpenSNS core app, and the base login string that the core app sends
 * back after a login.
 */
public class OauthKey {

	private String appId;
	private String platformId;
	private String baseLoginString;

	public OauthKey(String appId, String platformId) {
		this.appId = appId;
		this.platformId = platformId;
	}

	public String getAppId() {
		return appId;
	}

	public String getPlatformId() {
		return platformId;
	}

	public String getBaseLoginString() {
		return baseLoginString;
	}

	public void setBaseLoginString(String baseLoginString) {
		this.baseLoginString = baseLoginString;
	}
}
