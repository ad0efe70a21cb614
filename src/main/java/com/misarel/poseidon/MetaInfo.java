package com.misarel.poseidon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * What the device and this install report. init keeps the application context and the install
 * key; every other value is read from the device when asked.
 */
public class MetaInfo {
    private static final String PREFS_NAME = "meta_info";
    private static final String KEY_INSTALL_KEY = "install_key";

    /**
     * The SIM's operator, told from its MCC+MNC.
     */
    public enum NetOperatorType {
        CHINA_MOBILE, CHINA_UNICOM, CHINA_TELCOM, OTHER, NO_SIM
    }

    private static Context context;
    private static String installKey;
    private static boolean newInstalled;

    /**
     * The first init of an install makes the install key and stores it; later ones, also in later
     * runs, read it back.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        installKey = prefs.getString(KEY_INSTALL_KEY, null);
        newInstalled = installKey == null;
        if (newInstalled) {
            installKey = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_KEY, installKey).commit();
        }
    }

    public static boolean isNewInstalled() {
        return newInstalled;
    }

    public static String getInstallKey() {
        return installKey;
    }

    /**
     * The id this install gives the operator billing: the install key.
     */
    public static String getUuid() {
        return installKey;
    }

    public static NetOperatorType getNetOperatorType() {
        String operator = telephony().getSimOperator();
        if (operator == null || operator.length() < 5) {
            return NetOperatorType.NO_SIM;
        }
        String mccMnc = operator.substring(0, 5);
        if (mccMnc.equals("46000") || mccMnc.equals("46002") || mccMnc.equals("46004")
                || mccMnc.equals("46007") || mccMnc.equals("46008")) {
            return NetOperatorType.CHINA_MOBILE;
        } else if (mccMnc.equals("46001") || mccMnc.equals("46006") || mccMnc.equals("46009")) {
            return NetOperatorType.CHINA_UNICOM;
        } else if (mccMnc.equals("46003") || mccMnc.equals("46005") || mccMnc.equals("46011")) {
            return NetOperatorType.CHINA_TELCOM;
        }
        return NetOperatorType.OTHER;
    }

    public static boolean isSimCardAlready() {
        return telephony().getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isAirPlaneModeOn() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Null when the app may not read the phone state.
     */
    @SuppressWarnings("deprecation")
    public static String getImei() {
        try {
            return telephony().getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getSimCountry() {
        return telephony().getSimCountryIso();
    }

    public static String getNetOperatorName() {
        return telephony().getNetworkOperatorName();
    }

    /**
     * The kind of the active network (ConnectivityManager.TYPE_*), or -1 when offline.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkInfo() {
        NetworkInfo info = activeNetwork();
        return info == null ? -1 : info.getType();
    }

    /**
     * The subtype of the active network (TelephonyManager.NETWORK_TYPE_*), or -1 when offline.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkSubType() {
        NetworkInfo info = activeNetwork();
        return info == null ? -1 : info.getSubtype();
    }

    public static int getWifiState() {
        return wifi().getWifiState();
    }

    @SuppressWarnings("deprecation")
    public static String getIpAddress() {
        int ip = wifi().getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    @SuppressWarnings("deprecation")
    public static String getMacAddress() {
        return wifi().getConnectionInfo().getMacAddress();
    }

    /**
     * Rooted: an su binary is on the system.
     */
    public static boolean isJailbreak() {
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getMachineType() {
        return Build.HARDWARE;
    }

    public static String getCpuAbi() {
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * Bytes of memory the device has.
     */
    public static long getTotalMem() {
        return memoryInfo().totalMem;
    }

    /**
     * Bytes of memory free now.
     */
    public static long getAvailMem() {
        return memoryInfo().availMem;
    }

    /**
     * Bytes this process has allocated: its Java heap in use and its native heap.
     */
    public static long getMyMem() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory() + Debug.getNativeHeapAllocatedSize();
    }

    public static int getResolutionHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getFilesDir() {
        return context.getFilesDir().getAbsolutePath();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiManager wifi() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager().getMemoryInfo(info);
        return info;
    }
}
