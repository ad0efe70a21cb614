/*
 * Bills Google Play in-app purchases through IabHelper for a Cocos2dx activity. The constructor
 * starts asynchronous billing setup; when setup succeeds it queries the owned inventory and only
 * logs the result. buy saves the caller's callback and launches the purchase flow on the UI
 * thread. The result reaches mPurchaseFinishedListener only after the activity forwards its
 * results to onActivityResult. A consumable purchase is consumed before success is reported with
 * extraInfo. Every outcome goes through safeInvokeCallback, which calls the saved callback on the
 * GL thread and then clears it.
 */
package com.misarel.android.operatorpayment.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.operatorpayment.PaymentParamConstants;
import com.misarel.android.operatorpayment.googleplay.util.IabHelper;
import com.misarel.android.operatorpayment.googleplay.util.IabResult;
import com.misarel.android.operatorpayment.googleplay.util.Inventory;
import com.misarel.android.operatorpayment.googleplay.util.Purchase;
import com.misarel.android.utils.InvokeCallback;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GoogleplayPayment implements OPPayment {

    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final String TAG = "GoogleplayPayment";
    static final int RC_REQUEST = 10001; // arbitrary code for in-app purchase request

    /**
     * buy sets this field, and it is cleared once the first outcome has been dispatched. A second
     * buy before that overwrites it.
     */
    private InvokeCallback purchaseCallback;

    private Cocos2dxActivity mainActivity;

    private final Map<String, String> extraInfo;
    private String channelId;

    IabHelper mHelper;

    public GoogleplayPayment(Context context) {
        // The context must be a Cocos2dxActivity, or this cast throws ClassCastException. The
        // activity hosts the purchase flow and provides runOnGLThread.
        mainActivity = (Cocos2dxActivity) context;
        extraInfo = new HashMap<String, String>();
        extraInfo.put("consumer", "Googleplay");
        extraInfo.put("consumer_currency", "Googleplay");
        channelId = "";

        // compute your public key and store it in base64EncodedPublicKey
        mHelper = new IabHelper(mainActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                    return;

                // IAB is fully set up. Now, let's get an inventory of stuff we
                // own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        Log.d(TAG, "init EGamePayment over ,channelId = " + channelId);
    }

    /**
     * Instance initializers run before the constructor body, so this key and the listener fields
     * below are already set when the constructor uses them.
     */
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Called once setup succeeds. The inventory is never read, so a failure here is only
        // logged and does not affect buy.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Turns the purchase result into exactly one outcome. Disposal gives cancel, and a failed
        // purchase or a failed payload check gives error code 1. Otherwise the item either goes on
        // to consumption or is reported as cancelled.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                safeInvokeCallback("cancel");
                return;
            }

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                safeInvokeCallback("error", 1, result.toString());
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                String errorMsg = "Error purchasing. Authenticity verification failed.";
                Log.d(TAG, errorMsg);
                safeInvokeCallback("error", 1,
                        result.toString() + " ;" + errorMsg);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Only this branch goes on to consumption and can end in success; both later branches
            // report cancel to the caller.
            if (purchase.getItemType() == ITEM_TYPE_INAPP) {
                Log.d(TAG,
                        "Purchase is ITEM_TYPE_INAPP. Starting consumption.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else if (purchase.getSku().equals(ITEM_TYPE_SUBS)) {
                Log.d(TAG, "Purchase is ITEM_TYPE_SUBS. ");
                safeInvokeCallback("cancel");
            } else {
                safeInvokeCallback("cancel");
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // This is the final step for consumables. A successful consume sends extraInfo as the
        // payload. A failed consume sends error code 2, which sets it apart from purchase errors,
        // which use code 1.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                safeInvokeCallback("cancel");
                return;
            }

            if (result.isSuccess()) {
                safeInvokeCallback("success", extraInfo);
            } else {
                Log.d(TAG, "Error while consuming: " + result);
                safeInvokeCallback("error", 2, result.toString());
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    @Override
    public void buy(Map<String, String> params, final InvokeCallback callback) {
        // The callback is stored before the flow starts, so every listener, including the disposal
        // path, can reach it.
        purchaseCallback = callback;
        final String sku = params.get(PaymentParamConstants.GOOGLE_SKU);
        // The sku goes into extraInfo so that the success payload names the purchased item.
        extraInfo.put("payCode", sku);
        // The flow is launched with RC_REQUEST as the request code and "998" as the developer
        // payload.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // launch the purchase UI flow.
                // We will be notified of completion via
                // mPurchaseFinishedListener
                mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST,
                        mPurchaseFinishedListener,
                        "998");
            }
        });
    }

    /**
     * Runs the outcome on the GL thread. "success" calls onSuccess with obj, and "error" calls
     * onError with the code and message. "cancel" or any other string calls onCancel. The stored
     * callback is then set to null.
     */
    private void safeInvokeCallback(final String result, final int errorCode,
                                    final String errorString, final Object obj) {
        Log.d(TAG, "safeInvokeCallback is called!" + result + errorCode
                + errorString + obj);
        mainActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (purchaseCallback == null) {
                    Log.d(TAG, "pendingCallback is null");
                }
                if (result.equals("success")) {
                    purchaseCallback.onSuccess(obj);
                } else if (result.equals("error")) {
                    purchaseCallback.onError(errorCode, errorString);
                } else if (result.equals("cancel")) {
                    purchaseCallback.onCancel();
                } else {
                    purchaseCallback.onCancel();
                }
                purchaseCallback = null;
            }
        });
    }

    /**
     * Shorthand for cancel. It fills in code 0, message "no" and object "obj", none of which the
     * cancel path uses.
     */
    private void safeInvokeCallback(final String result) {
        safeInvokeCallback(result, 0, "no", "obj");
    }

    private void safeInvokeCallback(final String result, final int errorCode,
                                    final String errorString) {
        safeInvokeCallback(result, errorCode, errorString, "obj");
    }

    /**
     * Shorthand for success with a payload object; the code and message are not used on that path.
     */
    private void safeInvokeCallback(final String result, final Object obj) {
        safeInvokeCallback(result, 0, "no", obj);
    }

    private boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        // the developer payload is not checked; every purchase is accepted
        return true;
    }

    @Override
    public Map<String, String> getPaymentInfo() {
        return extraInfo;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        // The listeners test for a null mHelper to detect disposal, so results that arrive later
        // become cancel or are dropped.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    public String getChannelId() {
        return null;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode,
                                 int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        // Results are ignored after onDestroy. Otherwise the helper receives every activity result
        // and reports whether it handled it.
        if (mHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

}
