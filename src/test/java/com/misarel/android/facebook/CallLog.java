/*
 * Collects callbacks from any thread in a blocking queue that the test thread drains. next waits
 * with a deadline, expect compares one line and expectNone asserts that nothing arrives.
 */
package com.misarel.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.misarel.android.utils.InvokeCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records every callback as one line; a line that did not arrive on the GL thread starts with "~".
 * Waiting runs the main looper, where the stand-ins answer.
 */
public class CallLog implements InvokeCallback, LuaSessionStatusCallback, InitCallback {
	/**
	 * Shared across threads: callbacks may be added on the GL thread, the main thread or others
	 * while the test thread polls.
	 */
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	private void add(String line) {
		lines.add(("GLThread".equals(Thread.currentThread().getName()) ? "" : "~") + line);
	}

	public void onSuccess(Object result) {
		add("success " + result);
	}

	public void onError(int code, String message) {
		add("error " + code + " " + message);
	}

	public void onCancel() {
		add("cancel");
	}

	public void onStatusChange(String status, String token, String openId, String payToken) {
		add(status + " " + token + " " + openId + " " + payToken);
	}

	public void onComplete() {
		add("init");
	}

	/**
	 * Each pass runs the main looper idle and then waits up to 10 ms for a line; the loop runs at
	 * least once, and null means nothing arrived before the deadline.
	 */
	public String next(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			if (line != null)
				return line;
		} while (System.currentTimeMillis() < end);
		return null;
	}

	public String next() throws InterruptedException {
		String line = next(5000);
		assertNotNull("no callback", line);
		return line;
	}

	public void expect(String line) throws InterruptedException {
		assertEquals(line, next());
	}

	public void expectNone() throws InterruptedException {
		// A 300 ms window: any line arriving in it fails the test.
		assertEquals(null, next(300));
	}
}
