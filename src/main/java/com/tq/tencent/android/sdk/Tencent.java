package com.tq.tencent.android.sdk;

import android.content.Context;

/**
 * The QQ game hall SDK's state: the context the app gives it, and the openid and openkey of the
 * signed-in user.
 */
public class Tencent {

	private static Tencent instance;

	private static Context mContext;

	private String openId = "";

	private String openKey = "";

	/** The channel id sent with each hall request; every build uses the common channel. */
	private String commonChId = "0";

	public static Tencent getInstance() {
		if (instance == null) {
			instance = new Tencent();
		}
		return instance;
	}

	/** The app calls this once, before the hall receiver is registered. */
	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenKey() {
		return openKey;
	}

	public void setOpenKeyAndOpenId(String openKey, String openId) {
		this.openKey = openKey;
		this.openId = openId;
	}

	public String getCommonChId() {
		return commonChId;
	}
}
