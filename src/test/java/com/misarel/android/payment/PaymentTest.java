/*
 * Tests payments created by PaymentFactory. PaymentAgent's next outcome sets each result, and
 * every callback must reach the game on the GL thread. Google recharges pass on success, pending
 * and abort with their order ids. An unset outcome gives PAYMENT_NOT_PAID, and a price of 0 fails
 * with code 0. Without an activity, the factory creates no payments. The goods list adds a valid
 * SKU to a static list only after the main looper runs.
 */
package com.misarel.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(com.misarel.BubbleTestRunner.class)
public class PaymentTest {
    /**
     * A thread-safe queue, because callbacks are added on the GL thread while the test thread
     * waits on it.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private final PaymentCallback cb = new PaymentCallback() {
        private void report(String s) {
            // The thread name is prefixed, so each assert also checks which thread delivered the
            // callback.
            results.add(Thread.currentThread().getName() + " " + s);
        }

        public void onSuccess(String orderId) {
            report("success " + orderId);
        }

        public void onPending(String orderId) {
            report("pending " + orderId);
        }

        public void onAbort(String orderId) {
            report("abort " + orderId);
        }

        public void onFailed(int code, String message) {
            // Only the code is recorded, so the asserts do not depend on message text.
            report("failed " + code);
        }
    };
    private PaymentFactory factory;

    @Before
    public void setUp() {
        // create() only; the factory needs an activity in the holder at construction.
        MainActivityHolder.setActivity(Robolectric.buildActivity(Cocos2dxActivity.class).create().get());
        factory = new PaymentFactory("app", "key", "uid");
    }

    @After
    public void tearDown() {
        // Clears the static holder so that this test's activity does not reach the next test.
        MainActivityHolder.setActivity(null);
    }

    private String result() throws InterruptedException {
        // The outcome may be posted to the main looper before it is forwarded to the GL thread, so
        // the looper is idled first; poll returns null after 10 seconds, which fails the compare.
        shadowOf(Looper.getMainLooper()).idle();
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void googleRechargeReachesGameOnGlThread() throws Exception {
        PaymentAgent.setNextOutcome(PaymentAgent.Outcome.SUCCESS, "order-1");
        factory.createGooglePayment("pk").recharge(10, cb);
        assertEquals("GLThread success order-1", result());
    }

    @Test
    public void outcomesAreRelayedAndUnpaidByDefault() throws Exception {
        Payment google = factory.createGooglePayment("pk");
        PaymentAgent.setNextOutcome(PaymentAgent.Outcome.PENDING, "order-2");
        google.recharge(10, cb);
        assertEquals("GLThread pending order-2", result());
        PaymentAgent.setNextOutcome(PaymentAgent.Outcome.ABORT, "order-3");
        google.recharge(10, cb);
        assertEquals("GLThread abort order-3", result());
        // No outcome set, so the code is PAYMENT_NOT_PAID.
        google.recharge(10, cb);
        assertEquals("GLThread failed " + GspErrorCode.PAYMENT_NOT_PAID.getValue(), result());
        // A buy that the billing module refuses to start (price 0) fails with code 0.
        google.recharge(0, cb);
        assertEquals("GLThread failed 0", result());
        factory.createGashPayment().recharge(cb);
        assertEquals("GLThread failed " + GspErrorCode.PAYMENT_NOT_PAID.getValue(), result());
    }

    @Test
    public void noPaymentWhenTransactionCannotStart() {
        MainActivityHolder.setActivity(null);
        // Rebuilt after the activity is cleared; this factory returns null for both payment kinds.
        factory = new PaymentFactory("app", "key", "uid");
        assertNull(factory.createGooglePayment("pk"));
        assertNull(factory.createGashPayment());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void goodsListAddsValidSkusWhenTheyArrive() throws Exception {
        // Private static list, so earlier tests may already have filled it; the checks compare
        // against its size before the call.
        Field f = Payment.class.getDeclaredField("validGoogleGoodsList");
        f.setAccessible(true);
        List<Sku> valid = (List<Sku>) f.get(null);
        int before = valid.size();
        factory.createGooglePayment("pk").callGoodsList(null);
        // callGoodsList adds nothing at once; one Sku with id hc_10010_10 appears only after the
        // main looper is idled.
        assertEquals(before, valid.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, valid.size());
        assertEquals("hc_10010_10", valid.get(before).getProductId());
    }
}
