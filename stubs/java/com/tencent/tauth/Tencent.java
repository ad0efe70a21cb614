/*
 * Stand-in for the Tencent connect SDK's Tencent; sign-in and the QQ services are not rebuilt.
 * Each UI call (login, story, shareToQQ, invite, ask, gift) shows an empty dialog and, unless the
 * user cancels it first (onCancel), answers later on the main looper from what it was given: login
 * a new openid, access_token, pay_token and expires_in made for this app, and leaves the session
 * valid; the others ret 0 with the call's parameters, plus invited_openids (invite) or openids
 * (ask, gift) from its "receiver". An app id that is not a number fails every UI call (onError).
 * requestAsync and getAppFriends answer on a thread of their own: ret 0 with the call's
 * parameters, or ret 100001 when a parameter is empty. pay is billing and answers unpaid: the pay
 * window closes without payment (onCancel).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static final long EXPIRES_IN = 7776000;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final SecureRandom random = new SecureRandom();
	private final String appId;
	private String accessToken;
	private String openId;
	private long expiresAt;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void setAccessToken(String token, String expiresIn) {
		accessToken = token;
		expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expiresAt;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		ui(activity, listener, () -> {
			setAccessToken(appId + "." + Long.toHexString(random.nextLong()), String.valueOf(EXPIRES_IN));
			openId = String.format("%016X%016X", random.nextLong(), random.nextLong());
			return new JSONObject().put("ret", 0).put("openid", openId).put("access_token", accessToken)
					.put("pay_token", Long.toHexString(random.nextLong())).put("expires_in", EXPIRES_IN);
		});
	}

	public void logout(Context context) {
		accessToken = null;
		openId = null;
		expiresAt = 0;
	}

	public void story(Activity activity, Bundle params, IUiListener listener) {
		ui(activity, listener, () -> answer(params));
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		ui(activity, listener, () -> answer(params));
	}

	public void invite(Activity activity, Bundle params, IUiListener listener) {
		ui(activity, listener, () -> answer(params).put("invited_openids", receivers(params)));
	}

	public void ask(Activity activity, Bundle params, IUiListener listener) {
		ui(activity, listener, () -> answer(params).put("openids", receivers(params)));
	}

	public void gift(Activity activity, Bundle params, IUiListener listener) {
		ui(activity, listener, () -> answer(params).put("openids", receivers(params)));
	}

	public void pay(Activity activity, IUiListener listener) {
		main.post(() -> listener.onCancel());
	}

	public void getAppFriends(IRequestListener listener) {
		requestAsync("user/get_app_friends", null, "GET", listener, null);
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener,
			Object state) {
		new Thread(() -> {
			try {
				JSONObject response = answer(params);
				if (params != null)
					for (String key : params.keySet())
						if (String.valueOf(params.get(key)).isEmpty())
							response = new JSONObject().put("ret", 100001).put("msg", "empty parameter " + key);
				listener.onComplete(response, state);
			} catch (JSONException e) {
				listener.onJSONException(e, state);
			}
		}, "Tencent " + graphPath).start();
	}

	private void ui(Activity activity, IUiListener listener, Callable<JSONObject> answer) {
		if (!appId.matches("\\d+")) {
			main.post(() -> listener.onError(new UiError(-1, "invalid appid", appId)));
			return;
		}
		Dialog dialog = new Dialog(activity);
		dialog.setOnCancelListener(d -> listener.onCancel());
		dialog.show();
		main.post(() -> {
			if (dialog.isShowing()) {
				dialog.dismiss();
				try {
					listener.onComplete(answer.call());
				} catch (Exception e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
				}
			}
		});
	}

	private static JSONObject answer(Bundle params) throws JSONException {
		JSONObject response = new JSONObject().put("ret", 0);
		if (params != null)
			for (String key : params.keySet())
				response.put(key, params.get(key));
		return response;
	}

	private static JSONArray receivers(Bundle params) {
		JSONArray ids = new JSONArray();
		String receiver = params.getString("receiver");
		if (receiver != null && receiver.length() > 0)
			for (String id : receiver.split(","))
				ids.put(id.trim());
		return ids;
	}
}
