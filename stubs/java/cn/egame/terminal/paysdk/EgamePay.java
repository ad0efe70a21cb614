/*
 * Stand-in for China Telecom's billing SDK (cn.egame.terminal.paysdk.EgamePay). Nothing is
 * charged: every pay ends in payFailed with NOT_PAID, unless a test sets the next outcome with
 * setNextOutcome. The outcome reaches the listener later, posted to the main looper.
 */
package cn.egame.terminal.paysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class EgamePay {
    public enum Outcome { SUCCESS, FAILED, CANCELLED }

    public static final int NOT_PAID = -1;

    private static Outcome next;

    /** Test hook: how the next pay ends. */
    public static synchronized void setNextOutcome(Outcome outcome) {
        next = outcome;
    }

    public static void pay(Context context, final String payCode, final EgamePayListener listener) {
        final Outcome outcome;
        synchronized (EgamePay.class) {
            outcome = next != null ? next : Outcome.FAILED;
            next = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (outcome == Outcome.SUCCESS) {
                listener.paySuccess(payCode);
            } else if (outcome == Outcome.CANCELLED) {
                listener.payCancel(payCode);
            } else {
                listener.payFailed(payCode, NOT_PAID);
            }
        });
    }
}
