/*
 * Runs China Unicom purchases through the dcLoader Utils SDK. The constructor initializes the SDK
 * with fixed app and company details plus the caller's uid, enables SMS payment only, and reads
 * the channel id from an asset file. buy checks device state and required parameters, stores the
 * callback and a new orderId, then calls pay on the UI thread with this object as listener.
 * PayResult maps the SDK flag to success, cancel or error on the GL thread. Only one callback is
 * held, so a second buy before the result replaces the first.
 */
package com.misarel.android.operatorpayment.uni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.operatorpayment.OrderIdGenerator;
import com.misarel.android.utils.DeviceStateChecker;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;
import com.unicom.dcLoader.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class UniPayment implements OPPayment, Utils.UnipayPayResultListener {
	
	private final static String TAG = "UniPayment";
	
	private Context mContext;
	private Utils mPayUtils;
	private InvokeCallback mCallback;
    
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String CP_CODE = "YOUR_CP_CODE";
	private static final String CP_ID = "YOUR_CP_ID";
	private static final String COMPANY_NAME = "示例科技有限公司";
	private static final String FC_PHONE_NUM = "00000000-0000";
	private static final String APP_NAME = "开心泡泡猫 官方版";
	private static final String CALL_BACK_URL = "";
	//开关设置
	private static final boolean USE_THIRD_PART = false;
	private static final boolean USE_SMS = true;
    
	private final Map<String, String> extraInfo; // 额外信息

	public UniPayment(Context ctx, String uid){
		super();
		mContext = ctx;
		mPayUtils = Utils.getInstances();
		mPayUtils.init(ctx, APP_ID, CP_CODE, CP_ID, COMPANY_NAME, 
				FC_PHONE_NUM, APP_NAME, uid, this);
		//设置Base 是否使用第三方支付 以及 是否使用短信支付 以及 回调的URL
		mPayUtils.setBaseInfo(ctx, USE_THIRD_PART, USE_SMS, CALL_BACK_URL);
		//额外信息
		extraInfo = new HashMap<String, String>();
		extraInfo.put("consumer", "unicom");
		extraInfo.put("consumer_currency", "CNY");
		channelId = loadChannelId(ctx);
		Log.d(TAG, "init UniPayment:channelId="+channelId);
	}

	//加载渠道ID 
	private static final String CHANNEL_FILE = "premessable.txt";
	private String channelId;
	/**
	 * Reads only the first line of the asset and stores it in the channelId field as well as
	 * returning it; a missing asset makes open throw, which leaves channelId null.
	 */
	private String loadChannelId(Context ctx) {
	    try {
	        InputStream text = ctx.getAssets().open(CHANNEL_FILE);//得到文件的输入流
	        if (text != null) {
	            BufferedReader br = new BufferedReader(new InputStreamReader(text));
	            channelId = br.readLine();
	            br.close();//关流.注意:放在最后.
	        } else {
	            channelId = null;
	        }
	        text.close();//关流.注意:放在最后.
	    } catch (Exception e) {
	    	Log.e(TAG, "loadChannelId exception:", e);
	        channelId = null;
	    }
	    return channelId;
	}

	private String generateOrderId() {
		String imei = MetaInfo.getImei();
		if (imei == null) {
			imei = "";
		}
		String prefixImei = imei.trim();
		if (prefixImei.length() < 15) {
			prefixImei = String.format("%0"+(15 - prefixImei.length())+"d", 0) + prefixImei;
		}
		String time = String.format("%09d", System.currentTimeMillis() / (10 * 1000));
		return prefixImei + time;
	}
	
	@Override
	public void buy(final Map<String, String> params, final InvokeCallback callback) {
		Log.d(TAG, "UniPayment start execute!");
		if ( DeviceStateChecker.getInstance().isAirPlaneModeOn() 
				|| ! DeviceStateChecker.getInstance().isSimCardAlready(MetaInfo.NetOperatorType.CHINA_UNICOM)) {
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					callback.onCancel();
				}
			});
			return;
		}
		Log.d(TAG, "UniPayment finished airmode check!");
		
		final String payCode = params.get("uniPayCode");
		final String customCode = params.get("uniCustomCode");
		final String props = params.get("props");
		final String money = params.get("money");
		final String orderId = OrderIdGenerator.genOrderId();
		if (payCode == null || props == null || money == null || orderId == null) {
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				public void run() {
					callback.onError(0,"param invalid");
				}
			});
			return;
		}
		Log.d(TAG, "UniPayment finished params check!");
		
		// Kept for PayResult, which reads it only when its GL-thread runnable runs.
		mCallback = callback;
		// The orderId is stored before pay starts, so the map passed to onSuccess holds the id
		// sent to the SDK.
		extraInfo.put("orderId", orderId);
		MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "UniPayment start pay!");
				mPayUtils.pay(mContext, payCode, customCode, props,
						money, orderId, UniPayment.this);
				Log.d(TAG, "UniPayment finished pay!");
			}
		});
	}

	@Override
	public void PayResult(String payCode, final int flag, final String desc) {
		Log.d(TAG, "----PayResult:payCode=" + payCode +",flag=" + flag + ",desc=" + desc);
		//已经收到过支付结果，直接反馈给java
		// flag 9、15 视为成功，3 视为取消，其余为失败
		MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (flag == 15 
						|| flag == 9) {
					mCallback.onSuccess(extraInfo);
				} else if(flag == 3) {
					mCallback.onCancel();
				} else {
					mCallback.onError(flag, desc);
				}
			}
		});

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onActivityResult(Activity act, int reqCode, int resCode, Intent data) {
		
	}

	@Override
	public Map<String, String> getPaymentInfo() {
		return extraInfo;
	}

	//获取渠道ID
	@Override
	public String getChannelId() {

		return channelId;
	}

}
