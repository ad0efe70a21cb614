/*
 * Stand-in for the Unipay plugin's UnipayPlugAPI; billing is not rebuilt and its service is not
 * bound. SaveGoods answers later, on a thread of its own as a binder call would: UnipayNeedLogin
 * when it has no user key, else an unpaid result (resultCode, payChannel, payState and
 * providerState -1, saveNum 0, extendInfo the call's token url). With logging on it logs each
 * purchase under the tag "UnipayPlugAPI": user, zone, token url and the kind of image data.
 */
package com.tencent.unipay.plugsdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public class UnipayPlugAPI {
	private IUnipayServiceCallBack callBack;
	private boolean logEnable;

	public UnipayPlugAPI(Context context) {
	}

	public void setCallBack(IUnipayServiceCallBack callBack) {
		this.callBack = callBack;
	}

	public void bindUnipayService() {
	}

	public void setEnv(String env) {
	}

	public void setOfferId(String offerId) {
	}

	public void setLogEnable(boolean logEnable) {
		this.logEnable = logEnable;
	}

	public void SaveGoods(String userId, String userKey, String sessionId, String sessionType, String zoneId,
			String pf, String pfKey, final String tokenUrl, byte[] resData, String remark) throws RemoteException {
		if (logEnable) {
			boolean png = resData != null && resData.length > 8 && resData[0] == (byte) 0x89 && resData[1] == 'P'
					&& resData[2] == 'N' && resData[3] == 'G';
			Log.i("UnipayPlugAPI", "SaveGoods user=" + userId + " zone=" + zoneId + " tokenUrl=" + tokenUrl
					+ " resData=" + (png ? "png" : "other"));
		}
		final IUnipayServiceCallBack answer = callBack;
		final boolean needLogin = userKey == null || userKey.length() == 0;
		new Thread(new Runnable() {
			public void run() {
				try {
					if (needLogin)
						answer.UnipayNeedLogin();
					else
						answer.UnipayCallBack(-1, -1, -1, -1, 0, "unpaid", tokenUrl);
				} catch (RemoteException e) {
					Log.e("UnipayPlugAPI", "callback failed", e);
				}
			}
		}, "UnipayPlugAPI").start();
	}
}
