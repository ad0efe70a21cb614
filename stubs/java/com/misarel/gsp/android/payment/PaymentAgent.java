/*
 * Stand-in for the GSP payment module's entry point (billing service, not rebuilt). It answers
 * unpaid: a purchase fails with PAYMENT_NOT_PAID unless a test's own call to setNextOutcome sets
 * the outcome of the next purchase. Outcomes arrive later on the main looper.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;

import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.ChannelHive;

import java.util.Map;

public class PaymentAgent {
    public enum Outcome {
        SUCCESS, PENDING, ABORT, FAILED
    }

    private static final PaymentAgent instance = new PaymentAgent();
    private static Outcome nextOutcome;
    private static String nextOrderId;

    public static PaymentAgent getInstance() {
        return instance;
    }

    /**
     * Sets the outcome, with its order id, of the next purchase only.
     */
    public static synchronized void setNextOutcome(Outcome outcome, String orderId) {
        nextOutcome = outcome;
        nextOrderId = orderId;
    }

    static synchronized Outcome takeOutcome() {
        Outcome outcome = nextOutcome == null ? Outcome.FAILED : nextOutcome;
        nextOutcome = null;
        return outcome;
    }

    static synchronized String takeOrderId() {
        String orderId = nextOrderId;
        nextOrderId = null;
        return orderId;
    }

    public Transaction startTransaction(ChannelHive.ChannelId channel, Map<String, String> params,
                                        Activity activity) throws GspException {
        if (channel == null || activity == null) {
            throw new GspException("cannot start a transaction without a channel and an activity");
        }
        return new Transaction(channel);
    }
}
