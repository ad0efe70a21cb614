package com.tq.tencent.android.sdk;

/**
 * The hall's open API: the login path and the A8 ticket that the hall hands the game.
 */
public class OpenApiSdk {

	/** Path, under Domain.getQQHallApiEndpoint(), that trades an A8 ticket for openid and openkey. */
	public static final String URL_LOGIN = "/login";

	private static OpenApiSdk instance;

	private String a8Info = "";

	public static OpenApiSdk getInstance() {
		if (instance == null) {
			instance = new OpenApiSdk();
		}
		return instance;
	}

	/** Keeps the ticket as its version and its data, joined by '#'. */
	public void setA8Info(String version, String info) {
		a8Info = version + "#" + info;
	}

	public String getA8Info() {
		return a8Info;
	}
}
