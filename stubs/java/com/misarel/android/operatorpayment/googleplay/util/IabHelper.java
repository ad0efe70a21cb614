/*
 * Stand-in for the Google Play in-app billing helper (IabHelper). There is no store: setup and
 * the inventory query succeed (owning nothing); a purchase flow ends as cancelled by the user,
 * unless a test calls setNextPurchasePaid first. As with the store's purchase screen, the flow's
 * end comes back through handleActivityResult (posted to the main looper), which tells the
 * listener. Every result reaches its listener later, never from inside the asking call.
 */
package com.misarel.android.operatorpayment.googleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static boolean nextPurchasePaid;

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean disposed;
    private int requestCode;
    private Purchase pending;
    private boolean pendingPaid;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook: the next purchase flow ends paid. */
    public static synchronized void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    private static synchronized boolean takePaid() {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        return paid;
    }

    public void enableDebugLogging(boolean enable) {
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of");
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        main.post(() -> listener.onIabSetupFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        main.post(() -> listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory()));
    }

    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        checkNotDisposed();
        this.requestCode = requestCode;
        pending = new Purchase(ITEM_TYPE_INAPP, sku, developerPayload);
        purchaseListener = listener;
        pendingPaid = takePaid();
        final int resultCode = pendingPaid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        main.post(() -> handleActivityResult(requestCode, resultCode, null));
    }

    /**
     * Ends the pending purchase flow if requestCode is its own, paid only when the test set it;
     * false otherwise.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pending == null || requestCode != this.requestCode) {
            return false;
        }
        Purchase purchase = pending;
        pending = null;
        if (resultCode == Activity.RESULT_OK && pendingPaid) {
            purchaseListener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            purchaseListener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        main.post(() -> listener.onConsumeFinished(purchase,
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())));
    }

    public void dispose() {
        disposed = true;
    }
}
