/*
 * A process-wide singleton relays activity results and resume events to the last registered
 * IPlatformConnect. Until one is registered, both relays do nothing.
 */
package com.misarel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PlatformConnection {
	private static final PlatformConnection instance = new PlatformConnection();

	public static PlatformConnection getInstance() {
		return instance;
	}
	
	private IPlatformConnect connect;

	private PlatformConnection() {
	}

	/**
	 * Replaces any earlier adapter. FBConnect registers itself here from its constructor.
	 */
	public void initConnectInstance(IPlatformConnect connect) {
		this.connect = connect;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		if (connect != null)
			connect.onActivityResult(activity, requestCode, resultCode, intent);
	}

	public void onResume(Context c, String appId, Intent intent) {
		if (connect != null)
			connect.onResume(c, appId, intent);
	}
}
