/*
 * Wraps one payment Transaction and turns its purchase calls into game-facing callbacks. Each
 * purchase is started on the Android UI thread through the shared Cocos2dx activity. Each result
 * (success, pending, abort or failure) is logged and then handed to the PaymentCallback on the GL
 * thread, so game code runs on its own thread. A separate path opens a fresh Google transaction to
 * fetch the SKUs that are valid for a fixed product list and stores them in a static list shared
 * by all instances.
 */
package com.misarel.android.payment;

import android.util.Log;
import android.view.View;

import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.Transaction;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.ChannelHive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Payment {

    static final String LOG_TAG = "payment";
    /**
     * Transaction supplied by the caller, such as PaymentFactory, and used by both recharge
     * methods.
     */
    private final Transaction t;
    private static final String PRODUCT_PREFIX = "hc_10010_";
    /**
     * Product ids sent to the SKU query in callGoodsList; filled once by the static block below.
     */
    private static List<String> googleGoodsList = new ArrayList<String>();
    static {
    googleGoodsList.add("hc_10010_10");
    }
    /**
     * Valid SKUs collected by callGoodsList, shared across all Payment instances and never
     * cleared, so each successful query appends again.
     */
    private static List<Sku> validGoogleGoodsList = new ArrayList<Sku>();
    
	/**
	 * Read once, when the object is built, from MainActivityHolder; both thread hops below depend
	 * on it.
	 */
	private final Cocos2dxActivity act = MainActivityHolder.ACTIVITY;

    public Payment(Transaction t) {
        this.t = t;
        
    }
    
    /**
     * Opens its own Google IAB transaction, separate from the field t, and asks for SKUs in the
     * "TW" region; the result arrives asynchronously, so validGoogleGoodsList is filled only after
     * onSuccess runs.
     */
    public void callGoodsList(View view){
    	PaymentAgent agent = PaymentAgent.getInstance();
    	try {
    		Map<String, String> channelParams = new HashMap<String, String>();
    		Transaction t = agent.startTransaction(ChannelHive.ChannelId.GOOGLEIAB, channelParams, act);
			t.getValidSkuList(googleGoodsList, "TW", new CallbackBase<List<Sku>>()
			{

				@Override
				public void onSuccess(List<Sku> data){
			    	// A null result adds nothing to the list.
			    	if(data!=null){
			    		for(Sku s : data){
			    			validGoogleGoodsList.add(s);
			    		}
			    	}
				}

				@Override
				public void onError(GspErrorCode resultCode, String message){
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Runs t.buy on the UI thread with currency "USD" and an empty extra string, then sends each
     * outcome back on the GL thread.
     */
    private void googleBuy(final String goodsName, final double price, final PaymentCallback callback) {

        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // recharge
                    t.buy(goodsName, price, "USD", "", new TransactionCallback() {

                        @Override
                        public void onSuccess(final String orderId) {
                            Log.i(LOG_TAG, "recharge success, orderId:" + orderId);
                            // Callback is posted to the GL thread rather than called on the thread
                            // that delivered the result.
                            act.runOnGLThread(new Runnable() {
                                public void run() {
                                    callback.onSuccess(orderId);
                                }
                            });
                        }

                        @Override
                        public void onPending(final String orderId) {
                            Log.i(LOG_TAG, "recharge pending, orderId:" + orderId);
                            act.runOnGLThread(new Runnable() {
                                public void run() {
                                    callback.onPending(orderId);
                                }
                            });
                        }

                        @Override
						public void onAbort(final String orderId){
                			Log.i(LOG_TAG, "recharge abort, orderId:" + orderId);
                			act.runOnGLThread(new Runnable() {
                				public void run() {
                					callback.onAbort(orderId);
                			}
                			});
                        }
                        
                        @Override
                        public void onFailed(final GspErrorCode errorCode, final String message) {
                            Log.i(LOG_TAG, "recharge faild, code:" + errorCode.getValue() + ", msg:" + message);
                            act.runOnGLThread(new Runnable() {
                                public void run() {
                                    callback.onFailed(errorCode.getValue(), message);
                                }
                            });
                        }
                    });
                } catch (final GspException e) {
                    String msg = "payment recharge error: " + e.getMessage();
                    Log.e(LOG_TAG, msg, e);
                    act.runOnGLThread(new Runnable() {
                        public void run() {
                            callback.onFailed(0, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the product id from the coin amount and uses the same amount as the price; for
     * example, 10 gives "hc_10010_10", priced at 10.0 USD.
     */
    public void recharge(int coinAmount, final PaymentCallback callback) { 	
    	String productId = PRODUCT_PREFIX+coinAmount;
    	googleBuy(productId, coinAmount, callback);
    	return;
    	
    }
    

    /**
     * Starts an open-amount recharge through t.recharge with amount 0 and an empty string, and
     * maps its results the same way googleBuy does.
     */
    public void recharge(final PaymentCallback callback) {

        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // recharge
                    t.recharge(0, "", new TransactionCallback() {

                        @Override
                        public void onSuccess(final String orderId) {
                            Log.i(LOG_TAG, "recharge success, orderId:" + orderId);
                            act.runOnGLThread(new Runnable() {
                                public void run() {
                                    callback.onSuccess(orderId);
                                }
                            });
                        }

                        @Override
                        public void onPending(final String orderId) {
                            Log.i(LOG_TAG, "recharge pending, orderId:" + orderId);
                            act.runOnGLThread(new Runnable() {
                                public void run() {
                                    callback.onPending(orderId);
                                }
                            });
                        }

                        @Override
                        public void onFailed(final GspErrorCode errorCode, final String message) {
                            Log.i(LOG_TAG, "recharge faild, code:" + errorCode.getValue() + ", msg:" + message);
                            act.runOnGLThread(new Runnable() {
                                public void run() {
                                    callback.onFailed(errorCode.getValue(), message);
                                }
                            });
                        }
                        
                        @Override
						public void onAbort(final String orderId){
                			Log.i(LOG_TAG, "recharge abort, orderId:" + orderId);
                			act.runOnGLThread(new Runnable() {
                				public void run() {
                					callback.onAbort(orderId);
                			}
                			});
                        }
                    });
                } catch (final GspException e) {
                    String msg = "payment recharge error: " + e.getMessage();
                    Log.e(LOG_TAG, msg, e);
                    act.runOnGLThread(new Runnable() {
                        public void run() {
                            callback.onFailed(0, e.getMessage());
                        }
                    });
                }
            }
        });
    }
   
}
