/*
 * Stand-in for the Unipay plugin's IUnipayServiceCallBack: the binder callback its service
 * answers a purchase through.
 */
package com.tencent.unipay.plugsdk;

import android.os.Binder;
import android.os.RemoteException;

public interface IUnipayServiceCallBack {
	void UnipayNeedLogin() throws RemoteException;

	void UnipayCallBack(int resultCode, int payChannel, int payState, int providerState, int saveNum,
			String resultMsg, String extendInfo) throws RemoteException;

	public static abstract class Stub extends Binder implements IUnipayServiceCallBack {
	}
}
