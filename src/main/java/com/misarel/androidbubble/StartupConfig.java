/*
 * Holds start-up settings in static fields that init fills from the app's resources. The getters
 * only return those fields, so they give false or null until init has run with a context.
 */
package com.misarel.androidbubble;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's start-up settings, read once from the bool and string resources of the same names.
 */
public class StartupConfig {
    /**
     * These fields are package-private, so other classes in this package can read or set them
     * without going through init or the getters.
     */
    static boolean logEnabled;
    static boolean ciServiceEnabled;
    static boolean externalLibLoaderEnabled;
    static String dcUrl;
    static String dcUniqueKey;
    static String dcPlatform;
    static String ciServiceUrl;
    static String platformForSharePayment;

    /**
     * Each call reads all eight resources again and overwrites every field. A missing resource
     * makes getBoolean or getString throw Resources.NotFoundException, which leaves set only the
     * fields read before it.
     */
    public static void init(Context context) {
        Resources res = context.getResources();
        logEnabled = res.getBoolean(R.bool.LogEnabled);
        ciServiceEnabled = res.getBoolean(R.bool.CIServiceEnabled);
        externalLibLoaderEnabled = res.getBoolean(R.bool.ExternalLibLoaderEnabled);
        dcUrl = res.getString(R.string.DcUrl);
        dcUniqueKey = res.getString(R.string.DcUniqueKey);
        dcPlatform = res.getString(R.string.DcPlatform);
        ciServiceUrl = res.getString(R.string.CIServiceUrl);
        platformForSharePayment = res.getString(R.string.PlatformForSharePayment);
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static boolean isCIServiceEnabled() {
        return ciServiceEnabled;
    }

    public static boolean isExternalLibLoaderEnabled() {
        return externalLibLoaderEnabled;
    }

    public static String getDcUrl() {
        return dcUrl;
    }

    public static String getDcUniqueKey() {
        return dcUniqueKey;
    }

    public static String getDcPlatform() {
        return dcPlatform;
    }

    public static String getCIServiceUrl() {
        return ciServiceUrl;
    }

    public static String getPlatformForSharePayment() {
        return platformForSharePayment;
    }
}
