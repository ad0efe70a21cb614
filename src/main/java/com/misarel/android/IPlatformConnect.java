/*
 * Receives host-activity result and resume events, which PlatformConnection relays to the
 * registered implementation.
 */
package com.misarel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface IPlatformConnect {
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onResume(Context c, String appId, Intent intent);
}
