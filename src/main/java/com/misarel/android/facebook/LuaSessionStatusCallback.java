/*
 * Receives each session state change from FBConnect, which passes null for the last two.
 */
package com.misarel.android.facebook;

public interface LuaSessionStatusCallback {
	public void onStatusChange(final String statusStr, final String accesToken,
			final String fqlQuery, final String permissions);
}
