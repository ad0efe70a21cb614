/*
 * Sets up start-up configuration, logging, metadata and the DcSender reporter for the process, and
 * sends first_open on a new install. It also resets the MainActivityHolder flags that
 * AndroidBubbleActivity.onCreate checks.
 */
package com.misarel.androidbubble;

import android.app.Application;
import android.content.Context;

import com.misarel.android.utils.DcSender;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.LogUtils;
import com.misarel.poseidon.MetaInfo;

public class MainApplication extends Application{

    public static Context context = null;

    @Override
    public void onCreate(){

        context = this.getApplicationContext();

        StartupConfig.init(this);
        LogUtils.setEnabled(StartupConfig.isLogEnabled());
        LogUtils.log("StartupConfig init...");
        MetaInfo.init(this);
        LogUtils.log("MetaInfo init...");

        DcSender.init(StartupConfig.getDcUrl(), StartupConfig.getDcUniqueKey(), StartupConfig.getDcPlatform());
        LogUtils.log("DcSender init...");

        if(MetaInfo.isNewInstalled()) {
            DcSender.sendInstallInfo("first_open", null);
        }

        LogUtils.log("ExternalLib::MainApplication::onCreate:");

        // isMainActivityCreated starts true so the first activity creation proceeds.
        // isExternalLibLoaded starts false, which sends that activity to SplashActivity unless it
        // is true by then.
        MainActivityHolder.isExternalLibLoaded = false;
        MainActivityHolder.isMainActivityCreated = true;

        super.onCreate();
    }
}
