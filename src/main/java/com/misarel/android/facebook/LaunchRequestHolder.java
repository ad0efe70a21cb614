/*
 * Deletes a consumed app request through the Graph API once a sid and an open session both exist.
 * deleteRequest sends a DELETE for requestID_sid when it can, and otherwise remembers the ID. The
 * "got_sid" listener registered at construction stores the sid and retries the remembered ID on
 * the UI thread.
 */
package com.misarel.android.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.misarel.android.bridging.AndroidLuaPipe;
import com.misarel.android.bridging.AndroidLuaPipeListener;
import com.misarel.android.utils.MainActivityHolder;

public final class LaunchRequestHolder {
	private static final String LOG_TAG = "LaunchRequestHolder";

	private String sid;
	private String pendingRequestID;
	private static final LaunchRequestHolder instance = new LaunchRequestHolder();

	public static LaunchRequestHolder getInstance() {
		return instance;
	}

	private LaunchRequestHolder() {
		AndroidLuaPipe.getInstance().addKeyListener(new AndroidLuaPipeListener() {
			@Override
			public void update(String key, String newValue, boolean rewrite, String version) {
				// Any update on the key, including null, replaces sid; only a non-null value
				// triggers the retry.
				sid = newValue;
				if (sid != null) {
					MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
						public void run() {
							if (pendingRequestID != null)
								deleteRequest(pendingRequestID);
						}
					});
				}
			}
		}, "got_sid");
	}

	public void deleteRequest(String requestID) {

		Session session = Session.getActiveSession();
		if (sid != null && session != null && session.isOpened()) {

			// requestID "222" with sid "abc" gives the Graph path "222_abc".
			Request deleteFBRequestRequest = new Request(Session.getActiveSession(), requestID + "_" + sid,
					new Bundle(), HttpMethod.DELETE, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								Log.e(LOG_TAG, "Deleting consumed Request failed: " + error.getErrorMessage());
							} else {
								Log.i(LOG_TAG, "Consumed Request deleted");
							}
						}

					});

			Request.executeBatchAsync(deleteFBRequestRequest);
			pendingRequestID = null;
		} else {
			// Only one ID is kept, so a second blocked call overwrites the first.
			pendingRequestID = requestID;
		}
	}

}
