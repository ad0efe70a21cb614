package com.misarel.android.bridging;

/**
 * Told by AndroidLuaPipe when the game sets the value of a key it listens to.
 */
public interface AndroidLuaPipeListener {
	void update(String key, String newValue, boolean rewrite, String version);
}
