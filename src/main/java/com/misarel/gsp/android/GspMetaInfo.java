package com.misarel.gsp.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.misarel.poseidon.MetaInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the data collection agent reports about the device and the app. The values that MetaInfo
 * also reports come from it; MetaInfo.init must have run.
 */
public class GspMetaInfo {

    public static String getInstallKey() {
        return MetaInfo.getInstallKey();
    }

    /**
     * The device's id (IMEI), or null when the app may not read it.
     */
    public static String getUdid() {
        return MetaInfo.getImei();
    }

    public static String getDeviceModel() {
        return MetaInfo.getDeviceModel();
    }

    public static String getOsVersion() {
        return MetaInfo.getOsVersion();
    }

    public static String getIpAddress() {
        return MetaInfo.getIpAddress();
    }

    public static String getMacAddress() {
        return MetaInfo.getMacAddress();
    }

    public static boolean isJailbreak() {
        return MetaInfo.isJailbreak();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The device's offset from UTC now, in whole hours.
     */
    public static int getTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    /**
     * Now in Beijing time (UTC+8), as yyyy-MM-dd HH:mm:ss.
     */
    public static String getBeijingTimeStr() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date());
    }

    public static String getApkVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? null : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getApkVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
