package com.misarel.gsp.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.misarel.poseidon.MetaInfo;

/**
 * The state of the device's network.
 */
public class NetworkUtils {

    @SuppressWarnings("deprecation")
    public static boolean isConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "2g", "3g", "4g" or "5g" for the active network, "none" when offline, "other" for
     * any other kind. Reads it through MetaInfo, which must have been initialised.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType() {
        int type = MetaInfo.getNetworkInfo();
        if (type == -1) {
            return "none";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else if (type != ConnectivityManager.TYPE_MOBILE) {
            return "other";
        }
        switch (MetaInfo.getNetworkSubType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "3g";
        }
    }
}
