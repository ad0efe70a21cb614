/*
 * The contract each operator billing channel implements. buy reports the outcome through its
 * callback, and the activity's results and destruction are forwarded to onActivityResult and
 * onDestroy.
 */
package com.misarel.android.operatorpayment;

import android.app.Activity;
import android.content.Intent;

import com.misarel.android.utils.InvokeCallback;

import java.util.Map;

/**
 * 运营商计费接口: one per billing channel, held by OPPaymentClient.
 */
public interface OPPayment {
	void buy(Map<String, String> params, InvokeCallback callback);

	Map<String, String> getPaymentInfo();

	String getChannelId();

	void onDestroy();

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
