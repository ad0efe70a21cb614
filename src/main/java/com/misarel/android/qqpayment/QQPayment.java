/*
 * Starts a goods purchase through UnipayPlugAPI and reports the service's answer back on the
 * Cocos2d-x GL thread. The constructor fills the fixed session fields, stores the user id and pay
 * token, registers unipayStubCallBack and binds the service, so pay must be called only after
 * construction. pay keeps the caller's InvokeCallback, turns a bundled drawable into PNG bytes and
 * passes them to SaveGoods with the session fields. The stub turns a login request into
 * onError(NEED_LOGIN, ...) and a finished call into onSuccess with a map of string values.
 */
package com.misarel.android.qqpayment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.misarel.android.R;
import com.misarel.android.utils.InvokeCallback;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBack;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class QQPayment
{
	/**
	 * Written by pay and read by both stub methods. Each pay call replaces it, so only the latest
	 * caller hears later answers. It stays null until pay runs.
	 */
	private InvokeCallback callback;
	private String userId = "";
	private String userKey = "";
	private String sessionId = "";
	private String sessionType = "";
	private String zoneId = "";
	private String saveValue = "";
	private String pf = "";
	private String pfKey = "";
	private String acctType = "";
	private String tokenUrl = "";
	private final int REQTYPE_GAME_WITHNUM_CANCHANGE = 0;	/* 不固定货币 */
	private final int REQTYPE_GAME_WITHNUM_NOCHANGE = 1;	/* 固定货币 */
	private final int REQTYPE_GAME_WITHOUTNUM = 2;			/* 无数量 */
	private final int REQTYPE_GOODS = 3;					/* 直购 */
	private final int REQTYPE_MONTH_WITHNUM_CANCHANGE = 4;	/* 包月带数量可改变 */
	private final int REQTYPE_MONTH_WITHNUM_NOCHANGE = 5;	/* 包月带数量不可改变 */
	private final int REQTYPE_MONTH_WITHOUTNUM = 6;			/* 包月不带数量 */
	private final int NEED_LOGIN = 1;
	private UnipayPlugAPI unipayAPI = null;
	private Cocos2dxActivity act;

	/**
	 * setParams runs first so that the fields set from the arguments afterwards are not
	 * overwritten. userKey receives pay_token. The callback is registered before binding so it is
	 * in place once the service connects.
	 */
	public QQPayment(Cocos2dxActivity act, String uin, String skey, String pay_token)
	{
		this.setParams();
		this.act = act;
		this.userId = uin;
		this.userKey = pay_token;
		this.unipayAPI = new UnipayPlugAPI(act);
		this.unipayAPI.setCallBack(this.unipayStubCallBack);
		this.unipayAPI.bindUnipayService();
	}

	/**
	 * Fixed session and platform values that pay forwards to SaveGoods.
	 */
	private void setParams()
	{
		sessionId = "openid";
		sessionType = "kp_actoken";
		zoneId = "1";
		pf = "openmobile_android-2001-android";
		pfKey = "pfkey";
		saveValue = "60";	//支付价格
	}

	/**
	 * url_params goes unchanged into the SaveGoods argument that follows pfKey. The environment,
	 * offer id and logging are set again on every call. A RemoteException is only printed, so the
	 * callback gets no answer in that case.
	 */
	public void pay(String url_params, InvokeCallback callback)
	{
		this.unipayAPI.setEnv("release");
		this.unipayAPI.setOfferId("YOUR_OFFER_ID");
		this.unipayAPI.setLogEnable(true);
		this.callback = callback;
		String remark = "欢欢喜喜开包月";
		//支付传递的图片，开发者需要变换成byte[]传入。
		Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.sample_yuanbao);
		ByteArrayOutputStream bmpos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect. The bytes are sent as
		// appResData.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, bmpos);
		byte[] appResData = bmpos.toByteArray();
		try
		{
			Log.i("QQPayment", this.userId);
			// Argument order: user id, key, session id, session type, zone "1", pf, pfKey,
			// url_params, image bytes, remark.
			this.unipayAPI.SaveGoods(this.userId,
				this.userKey,
				this.sessionId,
				this.sessionType,
				"1",
				this.pf,
				this.pfKey,
				url_params,
				appResData,
				remark);
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
		finally
		{
			Log.i("QQPayment", "enter finally");
		};
	}

	/**
	 * Binder stub methods run on a binder thread, not the game thread, so each answer is posted
	 * with runOnGLThread before the game callback sees it.
	 */
	IUnipayServiceCallBack.Stub unipayStubCallBack = new IUnipayServiceCallBack.Stub(){
			public void UnipayNeedLogin() throws RemoteException{
				Log.i("UnipayPlugAPI", "UnipayNeedLogin");
				act.runOnGLThread(new Runnable(){
					@Override
					public void run()
					{
						// The service may call back before pay has set a callback, so the null
						// check drops those answers.
						if(QQPayment.this.callback != null)
							QQPayment.this.callback.onError(NEED_LOGIN, "UnipayNeedLogin");
					};
				});
			};
			public void UnipayCallBack(final int resultCode, final int payChannel, final int payState, final int providerState, final int saveNum, final String resultMsg, final String extendInfo) throws RemoteException{
				Log.i("UnipayPlugAPI", "UnipayCallBack \n\nresultCode = " + resultCode + "\npayChannel = " + payChannel + "\npayState = " + payState + "\nproviderState = " + providerState);
				handler.sendEmptyMessage(0);
			    act.runOnGLThread(new Runnable(){
					@Override
					public void run()
					{
						if(QQPayment.this.callback != null)
						{
							// Every int is turned into a string through + "", so a resultCode of 0
							// arrives as "0". extendInfo is passed as given and may be null.
							Map<String, String> result = new HashMap<String, String>();
							result.put("resultCode", resultCode + "");
							result.put("payChannel", payChannel + "");
							result.put("payState", payState + "");
							result.put("providerState", providerState + "");
							result.put("saveNum", saveNum + "");
							result.put("extendInfo", extendInfo);
							QQPayment.this.callback.onSuccess(result);
						}
					};
			    });
			};
	};

	Handler handler = new Handler(){
		public void handleMessage(Message msg){
		}
	};
}
