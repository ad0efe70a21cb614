package com.misarel.android.payment;

/**
 * The game's side of a purchase: Payment tells it the outcome on the GL thread.
 */
public interface PaymentCallback {
    void onSuccess(String orderId);

    void onPending(String orderId);

    void onAbort(String orderId);

    void onFailed(int code, String message);
}
