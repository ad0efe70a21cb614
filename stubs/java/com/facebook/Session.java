/*
 * Stand-in for the Facebook SDK's Session (com.facebook.Session); sign-in is not rebuilt and no
 * login UI is shown. A session keeps its token and the permissions granted to it in the app's
 * SharedPreferences, so a later Session starts CREATED_TOKEN_LOADED and opens at once. Opening a
 * new session, or asking for new permissions, waits for the activity result of the request code
 * it was given, as the login activity's would arrive: RESULT_OK grants (a new token made for this
 * app, plus the permissions asked for), anything else refuses. Callbacks hear of each state
 * change later, on the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;
		int requestCode = 64206;

		/**
		 * The activity is ignored in this stub. The SDK's OpenRequest keeps it so that it can
		 * start its login activity.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		int requestCode = 64206;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}

	private static Session activeSession;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private final SharedPreferences store;
	private final String appName;
	private SessionState state;
	private String token;
	private int awaitedRequestCode = -1;
	private List<String> askedPermissions;

	public Session(Context context) {
		appName = context.getPackageName();
		store = context.getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
		token = store.getString("token", null);
		String saved = store.getString("permissions", "");
		if (saved.length() > 0)
			permissions.addAll(Arrays.asList(saved.split(",")));
		state = token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED)
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null)
			addCallback(request.callback);
		boolean loaded = state == SessionState.CREATED_TOKEN_LOADED;
		setState(SessionState.OPENING, null);
		if (loaded) {
			setState(SessionState.OPENED, null);
		} else {
			askedPermissions = new ArrayList<String>();
			awaitedRequestCode = request.requestCode;
		}
	}

	/**
	 * Only records the request and waits for onActivityResult. The SDK starts its authorization
	 * activity here.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		askedPermissions = request.permissions;
		awaitedRequestCode = request.requestCode;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != awaitedRequestCode)
			return false;
		awaitedRequestCode = -1;
		boolean granted = resultCode == Activity.RESULT_OK;
		if (granted) {
			token = appName + "." + Long.toHexString(new SecureRandom().nextLong());
			for (String permission : askedPermissions)
				if (!permissions.contains(permission))
					permissions.add(permission);
			store.edit().putString("token", token).putString("permissions", TextUtils.join(",", permissions)).commit();
		}
		if (state == SessionState.OPENING)
			setState(granted ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED, null);
		else
			setState(granted ? SessionState.OPENED_TOKEN_UPDATED : state,
					granted ? null : new FacebookOperationCanceledException("permissions refused"));
		return true;
	}

	public void closeAndClearTokenInformation() {
		store.edit().clear().commit();
		token = null;
		permissions.clear();
		setState(SessionState.CLOSED, null);
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		final List<StatusCallback> told = new ArrayList<StatusCallback>(callbacks);
		main.post(new Runnable() {
			public void run() {
				for (StatusCallback callback : told)
					callback.call(Session.this, newState, exception);
			}
		});
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return state.isOpened() ? token : null;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}
}
