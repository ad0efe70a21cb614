/*
 * Stand-in for a GSP payment module transaction (billing service, not rebuilt): see PaymentAgent
 * for its outcomes. Each answer is posted to the main looper, never given inside the call.
 */
package com.misarel.gsp.android.payment;

import android.os.Handler;
import android.os.Looper;

import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.ChannelHive;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    private final ChannelHive.ChannelId channel;
    private final Handler handler = new Handler(Looper.getMainLooper());

    Transaction(ChannelHive.ChannelId channel) {
        this.channel = channel;
    }

    public void buy(String name, double price, String currency, String extra,
                    TransactionCallback cb) throws GspException {
        if (name == null || name.isEmpty() || price <= 0 || currency == null) {
            throw new GspException("cannot buy " + name + " at " + price + " " + currency);
        }
        answer(cb);
    }

    public void recharge(int amount, String productId, TransactionCallback cb) throws GspException {
        if (amount < 0) {
            throw new GspException("cannot recharge " + amount + " on " + channel);
        }
        answer(cb);
    }

    public void getValidSkuList(final List<String> productIds, String region,
                                final CallbackBase<List<Sku>> cb) {
        handler.post(new Runnable() {
            public void run() {
                List<Sku> skus = new ArrayList<Sku>();
                for (String id : productIds) {
                    skus.add(new Sku(id));
                }
                cb.onSuccess(skus);
            }
        });
    }

    private void answer(final TransactionCallback cb) {
        final PaymentAgent.Outcome outcome = PaymentAgent.takeOutcome();
        final String orderId = PaymentAgent.takeOrderId();
        handler.post(new Runnable() {
            public void run() {
                switch (outcome) {
                    case SUCCESS:
                        cb.onSuccess(orderId);
                        break;
                    case PENDING:
                        cb.onPending(orderId);
                        break;
                    case ABORT:
                        cb.onAbort(orderId);
                        break;
                    default:
                        cb.onFailed(GspErrorCode.PAYMENT_NOT_PAID, "not paid");
                }
            }
        });
    }
}
