/*
 * Runs China Mobile SMS purchases through the SMSPurchase SDK and reports each outcome to the
 * caller's InvokeCallback. The constructor sets the app info, starts SDK initialization with this
 * object as listener, and reads the channel id from a bundled XML resource. buy checks device
 * state and a ten-second in-progress guard, then either orders at once or stores an initCallback
 * that onInitFinish runs to continue into doPayment. onBillingFinish clears the guard through the
 * handler and reports success or error through purchaseCallback, with extraInfo, including the
 * generated orderId, as the success result. Most caller callbacks are posted with runOnGLThread,
 * and toasts with runOnUiThread.
 */
package com.misarel.android.operatorpayment.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.operatorpayment.OrderIdGenerator;
import com.misarel.android.utils.DeviceStateChecker;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.PurchaseCode;
import mm.sms.purchasesdk.SMSPurchase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IAPPayment implements OPPayment, OnSMSPurchaseListener {

	private static final String TAG = "IAPPayment";
	//这里填上自己申请的appid和key
	private static final String APPID = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY";

	public static final int INIT_FINISH = 10000;
	public static final int BILL_FINISH = 10001;

	/**
	 * Both static fields are overwritten by every constructor call, so all instances share the
	 * last context and SDK instance.
	 */
	private static Context mContext;
	private static SMSPurchase smsPurchase;

	private final Map<String, String> extraInfo; // 额外信息
	private InvokeCallback initCallback;
	private InvokeCallback purchaseCallback;
	/**
	 * Set true only by onInitFinish with code 1000; buy and doPayment read it to decide between
	 * ordering now and initializing again.
	 */
	private boolean smsPurchaseInited = false;
	/**
	 * Together with processTimestamp this blocks repeated buys for TIMEOUT ms: a buy at t=0 and
	 * another at t=4000 with no SDK callback between shows a toast and returns, while one at
	 * t=12000 proceeds even if the first never finished.
	 */
	private boolean orderInProcess = false;
	private long processTimestamp;
	private static final long TIMEOUT = 10 * 1000;//10s
	private String channelId;

	public IAPPayment(Context ctx) {
		mContext = ctx;
		smsPurchase = SMSPurchase.getInstance();

		String saveKey = APPKEY;
		String saveAppId = APPID;

		smsPurchase.setAppInfo(saveAppId, saveKey, 3);
		Log.d(TAG, "before smsInit");
		smsPurchase.smsInit(mContext, this);
		Log.d(TAG, "after smsInit");

		//额外信息
		extraInfo = new HashMap<String, String>();
		extraInfo.put("consumer", "chinaMobile");
		extraInfo.put("consumer_currency", "CNY");
		//加载渠道信息
		Log.d(TAG, "before loadChannelID");
		channelId = loadChannelID(ctx);
		Log.d(TAG, "init IAPPayment:channelId="+channelId);
	}

	/**
	 * Loads a class-loader resource, not an asset, and joins its lines with no separator, so lines
	 * "<a>" and "</a>" become "<a></a>"; returns null when the resource is absent or reading
	 * throws.
	 */
	public static String getResFileContent(final Context ctx, final String filename) {
		String filecontent = null;
		try {
			InputStream inFile = ctx.getClass().getClassLoader().getResourceAsStream(filename);
			if (inFile != null) {
				StringBuilder tmpBuilder = new StringBuilder();
				BufferedReader bufReader = new BufferedReader(new InputStreamReader(inFile));
				while (bufReader.ready()) {
					tmpBuilder.append(bufReader.readLine());
				}
				bufReader.close();
				filecontent = tmpBuilder.toString();
			}
		} catch (Exception e) {
			Log.e(TAG, "getResFileContent exception", e);
		}
		return filecontent;
	}

	//加载渠道ID
	private static final String CHANNEL_FILE = "mmiap.xml";
	/**
	 * A Handler built with no Looper argument binds to the constructing thread's Looper, so
	 * orderInProcess is cleared on that thread rather than on the SDK callback thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "handleMessage " + msg.what);
			orderInProcess = false;
		};
	};

	//加载渠道ID 
	public String loadChannelID(Context ctx) {
		String channelStr = getResFileContent(ctx, CHANNEL_FILE);
		String cid = null;
		if (channelStr == null) {
			return null;
		}
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			byte[] data = channelStr.getBytes();
			ByteArrayInputStream isInputStream = new ByteArrayInputStream(data);
			parser.setInput(isInputStream, "utf-8");
			
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if ("channel".equals(tag)) {
						cid = parser.nextText();
					}
					break;
				}
				eventType = parser.next();
			}
			
			isInputStream.close();
		} catch (Exception e) {
			Log.e(TAG, "loadChannelID exception", e);
			cid = null;
		}

		return cid;
	}

	@Override
	public void buy(final Map<String, String> params, final InvokeCallback callback) {
		if (params == null) {
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					callback.onError(0, "param not valid");
				}
			});
		} else {
			if ( DeviceStateChecker.getInstance().isAirPlaneModeOn() 
					|| ! DeviceStateChecker.getInstance().isSimCardAlready(MetaInfo.NetOperatorType.CHINA_MOBILE)) {
				MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						callback.onCancel();
					}
				});
			} else {
				long curTime = System.currentTimeMillis();
				if (orderInProcess && (curTime - processTimestamp) < TIMEOUT) {
					MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "正在处理中，请稍等", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				// The guard is set before initialization too, so a second tap while the SDK is
				// still initializing is also blocked.
				orderInProcess = true;
				processTimestamp = curTime;

				Log.d(TAG, " smsPurchase.check end");
				// onBillingFinish reports through this field, so a later buy replaces the callback
				// of any order still pending.
				purchaseCallback = callback;

				if (smsPurchaseInited) {
					Log.d(TAG, " smsPurchase.doPayment start");
					doPayment(params, callback);
				} else {
					// smsPurchase未初始化
					initCallback = new InvokeCallback() {

						@Override
						public void onSuccess(final Object result) {
							doPayment(params, callback);
						}

						@Override
						public void onError(final int errorCode, final String errExtra) {
							MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									callback.onError(errorCode, errExtra);
								}
							});
						}

						@Override
						public void onCancel() {
							callback.onCancel();
						}
					};

					try {
						// Here this is the IAPPayment itself; the SDK answers through
						// onInitFinish, which runs initCallback to reach doPayment or report the
						// error.
						smsPurchase.smsInit(mContext, this);
					} catch (Exception e) {
						Log.e(TAG, "smsInit Exception", e);
						// Unlike the other paths, this error is delivered directly on the calling
						// thread.
						callback.onError(0, "smsInit Exception");
					}
				}
			}
		}
	}

	/**
	 * Each order gets a fresh orderId written into the shared extraInfo before smsOrder runs, so
	 * the success result carries the id of the latest order.
	 */
	private void doPayment(final Map<String, String> params, final InvokeCallback callback) {
		final String payCode = params.get("mmPayCode");
		final String extraData = params.get("extraData");

		if (smsPurchaseInited) {
			String orderId = OrderIdGenerator.genOrderId();
			extraInfo.put("orderId", orderId);
			MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, " smsPurchase.smsOrder start, payCode: " + payCode + " ,extraData:" + extraData);
					smsPurchase.smsOrder(mContext, payCode, IAPPayment.this,extraData);
					Log.d(TAG, " smsPurchase.smsOrder end");
				}
			});
		} else {
			MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivityHolder.ACTIVITY, "请稍等，支付初始化尚未完成", Toast.LENGTH_SHORT).show();
				}
			});
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					callback.onError(0, "SMSPurchase init not completed yet.");
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onActivityResult(Activity act, int reqCode, int resCode, Intent data) {
		
	}

	@Override
	public void onBillingFinish(final int code, HashMap hashMap) {
		Log.d(TAG, "smsPurchase onBillingFinish, status code = " + code);

		//发Handler 重置IAP支付flag
		Message msg = handler.obtainMessage();
		msg.what = BILL_FINISH;
		msg.sendToTarget();
		
		boolean orderSuccess = false;
		if (code == 1001) {
			orderSuccess = true;
		} else if (code == 1214) {
			// 仅在非飞行模式且SIM卡就绪时视为成功
			if (!MetaInfo.isAirPlaneModeOn() && MetaInfo.isSimCardAlready()) {
				orderSuccess = true;
			}
		}
		Log.d(TAG, " smsPurchase order successful!");

		if (orderSuccess) {
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, " smsPurchase call callback in java start");
					purchaseCallback.onSuccess(extraInfo);
					Log.d(TAG, " smsPurchase call callback in java end");
				}
			});
		} else {
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					purchaseCallback.onError(code, PurchaseCode.getDescription(code));
				}
			});
			Log.e(TAG, "onBillingFinish failed:" 
					+ PurchaseCode.getDescription(code) + ":" + PurchaseCode.getReason(code));
		}
	}

	@Override
	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);
		
		//发Handler 重置IAP支付flag
		Message msg = handler.obtainMessage();
		msg.what = INIT_FINISH;
		msg.sendToTarget();
		
		if (code == 1000) {
			smsPurchaseInited = true;
			if (initCallback != null) {
				initCallback.onSuccess(null);
			}

			Log.d(TAG, "isSmsPurchaseInited:" + PurchaseCode.getDescription(code));
		} else {
			// 初始化失败
			if (initCallback != null) {
				if (code == 1110) {
					MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mContext, "需要激活一次之后才可以正常购买哦~", Toast.LENGTH_LONG).show();
						}
					});
				}
				initCallback.onError(code, "Purchase init failed");
			}
			Log.e(TAG, "smsPurchaseInitFailed:" + PurchaseCode.getDescription(code));
		}
	}

	@Override
	public Map<String, String> getPaymentInfo() {
		return extraInfo;
	}
	//获取渠道
	@Override
	public String getChannelId() {
		return channelId;
	}

}
