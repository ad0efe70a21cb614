package com.misarel.android.utils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Process-wide state of the game activity: the running instance and the start-up flags that
 * MainApplication, SplashActivity and AndroidBubbleActivity share.
 */
public class MainActivityHolder {
    public static Cocos2dxActivity ACTIVITY = null;
    public static int numAndroidBubbleActivityCreate = 0;
    public static boolean isExternalLibLoaded = false;
    public static boolean isMainActivityCreated = false;

    public static void setActivity(Cocos2dxActivity activity) {
        ACTIVITY = activity;
    }
}
