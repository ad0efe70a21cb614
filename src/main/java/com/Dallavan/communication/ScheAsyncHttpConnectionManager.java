/*
 * Creates a single shared manager on first use. Its one worker thread runs submitted requests one
 * at a time, in the order they were submitted.
 */
package com.Dallavan.communication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the SDK's HTTP requests in order on one worker thread.
 */
public class ScheAsyncHttpConnectionManager {
	private static ScheAsyncHttpConnectionManager instance = null;

	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ScheAsyncHttpConnection");
			// A daemon thread does not keep the process alive while requests are still queued.
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Because the method is synchronized, concurrent first calls still create only one manager.
	 */
	public static synchronized ScheAsyncHttpConnectionManager getInstance() {
		if (instance == null) {
			instance = new ScheAsyncHttpConnectionManager();
		}
		return instance;
	}

	public void submit(Runnable runnable) {
		worker.execute(runnable);
	}
}
