/*
 * Stand-in for the Facebook SDK's Settings. The install report has no service to go to here, so
 * publishInstallAsync only logs it.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.d("Settings", "install of " + context.getPackageName() + " for app " + applicationId);
	}
}
