/*
 * Chooses one billing implementation for the process and routes purchases and activity results to
 * it. init picks Google Play for the th_TH platform. For zh_CN it picks the carrier billing that
 * matches the SIM's network operator. The choice is kept in a static field that every instance
 * shares. buy hands the purchase to that billing on the UI thread; when none was chosen, it shows
 * a toast and reports an error to the caller on the GL thread.
 */
package com.misarel.android.operatorpayment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.misarel.android.operatorpayment.egame.EGamePayment;
import com.misarel.android.operatorpayment.googleplay.GoogleplayPayment;
import com.misarel.android.operatorpayment.iap.IAPPayment;
import com.misarel.android.operatorpayment.uni.UniPayment;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;

import java.util.Map;

/**
 * 运营商计费相关类
 * 
 */
public class OPPaymentClient {
	private static final String TAG = OPPaymentClient.class.getName();
	private static OPPayment payment = null;
	
	/**
	 * platform must be non-null. An unsupported platform or operator is only logged and leaves
	 * payment as it was, which is null if init never succeeded.
	 */
	public static void init(Context context, String platform) {
		Log.d(TAG, "oppaymentClient init! platform : " + platform);
		if ( platform.equals("th_TH")) {
			payment = new GoogleplayPayment(context);
		} else if ( platform.equals("zh_CN")) {
			MetaInfo.NetOperatorType operatorType = MetaInfo.getNetOperatorType();
			Log.d(TAG, "oppaymentClient init! operator type = " + operatorType);
			if (operatorType == MetaInfo.NetOperatorType.CHINA_MOBILE) {
				payment = new IAPPayment(context);
			} else if (operatorType == MetaInfo.NetOperatorType.CHINA_UNICOM) {
				payment = new UniPayment(context, MetaInfo.getUuid());
			} else if (operatorType == MetaInfo.NetOperatorType.CHINA_TELCOM) {
				payment = new EGamePayment(context);
			} else {
				Log.d(TAG, "payment init error.not support operator:"
						+ operatorType.name());
			}
		} else {
			Log.d(TAG, "wrong platform ," + platform);
		}

	}

	public static void onDestroy() {
		if (payment != null) {
			payment.onDestroy();
		}
	}

	public void buy(final Map<String, String> params, final InvokeCallback callback) {

		// Two threads are used: the toast needs the UI thread, and the callback runs on the GL
		// thread, as it does in the billing implementations. The error code is 0 and the message
		// names the current operator.
		if (payment == null) {
            MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (MetaInfo.getNetOperatorType() == MetaInfo.NetOperatorType.NO_SIM) {
						Toast.makeText(MainActivityHolder.ACTIVITY,
								"没有找到SIM卡，无法支付~", Toast.LENGTH_LONG).show();

					} else {
						Toast.makeText(MainActivityHolder.ACTIVITY,
								"暂不支持当前运营商~", Toast.LENGTH_LONG).show();

					}
				}
			});
            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					callback.onError(0, "not support netOperator:"
							+ MetaInfo.getNetOperatorType().name());
				}
			});
		} else {
            MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					payment.buy(params, callback);
				}
			});
		}
	}

	public static void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		if (payment != null) {
			payment.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

}
