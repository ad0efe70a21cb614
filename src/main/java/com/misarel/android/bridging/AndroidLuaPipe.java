package com.misarel.android.bridging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries values the game's Lua side sets for a key to the Java listeners of that key. Listeners
 * run on the thread that sets the value.
 */
public class AndroidLuaPipe {
	private static final AndroidLuaPipe instance = new AndroidLuaPipe();

	private final Map<String, List<AndroidLuaPipeListener>> listenersByKey = new HashMap<String, List<AndroidLuaPipeListener>>();

	public static AndroidLuaPipe getInstance() {
		return instance;
	}

	private AndroidLuaPipe() {
	}

	public synchronized void addKeyListener(AndroidLuaPipeListener listener, String key) {
		List<AndroidLuaPipeListener> listeners = listenersByKey.get(key);
		if (listeners == null) {
			listeners = new ArrayList<AndroidLuaPipeListener>();
			listenersByKey.put(key, listeners);
		}
		listeners.add(listener);
	}

	/**
	 * Called by the game: tells every listener of key the new value.
	 */
	public void setValue(String key, String newValue, boolean rewrite, String version) {
		List<AndroidLuaPipeListener> listeners;
		synchronized (this) {
			List<AndroidLuaPipeListener> registered = listenersByKey.get(key);
			if (registered == null)
				return;
			listeners = new ArrayList<AndroidLuaPipeListener>(registered);
		}
		for (AndroidLuaPipeListener listener : listeners) {
			listener.update(key, newValue, rewrite, version);
		}
	}
}
