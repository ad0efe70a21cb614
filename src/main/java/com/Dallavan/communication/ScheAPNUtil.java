package com.Dallavan.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.EvvaNo.EvvaNo;

/**
 * Tells the current access point from the active network, and its proxy. Access points have two
 * numberings: the one this class tells (1 to 12, below) and the scheduling server's JCE one, which
 * keys the ip lists and where 1 is the white list that serves any access point.
 */
public class ScheAPNUtil {
	public static final int APN_TYPE_UNKNOWN = 1;
	public static final int APN_TYPE_WIFI = 2;
	public static final int APN_TYPE_CMNET = 3;
	public static final int APN_TYPE_CMWAP = 4;
	public static final int APN_TYPE_UNINET = 5;
	public static final int APN_TYPE_UNIWAP = 6;
	public static final int APN_TYPE_3GNET = 7;
	public static final int APN_TYPE_3GWAP = 8;
	public static final int APN_TYPE_CTNET = 9;
	public static final int APN_TYPE_CTWAP = 10;
	public static final int APN_TYPE_CDMA = 11;
	public static final int APN_TYPE_CTLTE = 12;

	/** mobile APN names, at index type - APN_TYPE_CMNET */
	private static final String[] APN_NAMES = { "cmnet", "cmwap", "uninet", "uniwap", "3gnet",
			"3gwap", "ctnet", "ctwap", "#777", "ctlte" };

	/** JCE type of each type above, at index type - 1: unknown is the white list, wifi the last */
	private static final int[] JCE_TYPES = { 1, 12, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

	/**
	 * @return the current access point's JCE type
	 */
	public static int getJceApnType() {
		return NormalapnTypeTojceApnType(getApnType());
	}

	/**
	 * @return the JCE type of an access point type (1 to 12); 1 for any other
	 */
	public static int NormalapnTypeTojceApnType(int apnType) {
		if (apnType < 1 || apnType > JCE_TYPES.length) {
			return 1;
		}
		return JCE_TYPES[apnType - 1];
	}

	/**
	 * @return the access point type of the active network: wifi, or the mobile APN's name
	 */
	public static int getApnType() {
		Context context = EvvaNo.getContext();
		ConnectivityManager cm = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return APN_TYPE_UNKNOWN;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return APN_TYPE_WIFI;
		}
		String apn = info.getExtraInfo();
		if (apn != null) {
			apn = apn.toLowerCase();
			for (int i = 0; i < APN_NAMES.length; i++) {
				if (apn.startsWith(APN_NAMES[i])) {
					return APN_TYPE_CMNET + i;
				}
			}
		}
		return APN_TYPE_UNKNOWN;
	}

	public static boolean hasProxy() {
		return getApnProxy() != null && getApnPortInt() > 0;
	}

	/**
	 * @return the system proxy's host, or null
	 */
	public static String getApnProxy() {
		return Proxy.getDefaultHost();
	}

	/**
	 * @return the system proxy's port, or -1
	 */
	public static int getApnPortInt() {
		return Proxy.getDefaultPort();
	}
}
