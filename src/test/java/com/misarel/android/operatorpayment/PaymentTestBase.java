/*
 * Shared set-up for the payment tests. Before each test it builds a game activity, registers it
 * with MainActivityHolder and MetaInfo, and clears OPPaymentClient's static payment so that no
 * choice leaks between tests. Subclasses set the SIM and airplane mode through Robolectric, then
 * call buy. buy runs the client and settle. The outcome is read from a Recorder, which flags any
 * callback that did not run on the GL thread.
 */
package com.misarel.android.operatorpayment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.misarel.BubbleTestRunner;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Shared set-up for the payment tests: the game activity, the SIM, airplane mode, settling. */
@RunWith(BubbleTestRunner.class)
public abstract class PaymentTestBase {
	protected Cocos2dxActivity activity;

	@Before
	public void setUpActivity() throws Exception {
		activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
		MainActivityHolder.setActivity(activity);
		MetaInfo.init(activity);
		// The chosen payment lives in a static field, which survives from one test to the next in
		// the same JVM unless reset here.
		setPayment(null);
	}

	protected static void setPayment(OPPayment payment) throws Exception {
		// Reflection on the private static field; the null target in set/get works because the
		// field is static.
		Field field = OPPaymentClient.class.getDeclaredField("payment");
		field.setAccessible(true);
		field.set(null, payment);
	}

	protected static OPPayment payment() throws Exception {
		Field field = OPPaymentClient.class.getDeclaredField("payment");
		field.setAccessible(true);
		return (OPPayment) field.get(null);
	}

	/** A ready SIM of the operator with this MCC+MNC. */
	protected void sim(String mccMnc) {
		TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
		// The SIM is marked ready before the operator code is set; tests that call sim again after
		// init switch operators under a payment that was already chosen.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator(mccMnc);
	}

	protected void airplaneMode(boolean on) {
		// Global airplane-mode setting, 1 for on and 0 for off, which the payments read before
		// ordering.
		Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
	}

	/** Runs what the stand-ins posted to the main looper and what reached the GL thread. */
	protected void settle() throws InterruptedException {
		// Three rounds, because work drained from the main looper may post to the GL thread and
		// back; each round idles the main looper, then waits for a marker task run on the GL
		// thread.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			CountDownLatch done = new CountDownLatch(1);
			activity.runOnGLThread(done::countDown);
			// The five-second bound makes a GL thread that never runs the marker fail the test
			// instead of hanging it.
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
	}

	protected static Map<String, String> params(String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		// Reads arguments as key/value pairs; an odd count throws, for example params("a", "1",
		// "b") reads index 3.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	/** Buys through the client and settles. */
	protected Recorder buy(Map<String, String> params) throws InterruptedException {
		Recorder recorder = new Recorder();
		// A fresh client for each buy; the payment picked by init is static, so every client uses
		// the same one.
		new OPPaymentClient().buy(params, recorder);
		settle();
		return recorder;
	}

	/** Records each outcome; one given off the GL thread is marked. */
	public static class Recorder implements InvokeCallback {
		public final List<String> events = new ArrayList<String>();
		public Map<?, ?> result;

		private void add(String event) {
			// Tests assert exact strings, so a callback on any thread not named GLThread shows up
			// as a mismatch via this prefix.
			String gl = Thread.currentThread().getName().equals("GLThread") ? "" : "off GL: ";
			// Locks the list, since callbacks may arrive on different threads.
			synchronized (events) {
				events.add(gl + event);
			}
		}

		@Override
		public void onSuccess(Object result) {
			// Keeps its own copy of the result map for later asserts; a result that is not a Map
			// fails the cast.
			this.result = new HashMap<Object, Object>((Map<?, ?>) result);
			add("success");
		}

		@Override
		public void onError(int code, String message) {
			add("error " + code + " " + message);
		}

		@Override
		public void onCancel() {
			add("cancel");
		}
	}
}
