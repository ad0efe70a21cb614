/*
 * Runs as the main activity on top of Cocos2dxActivity. onCreate lets only the first creation in a
 * process go ahead, and hands off to SplashActivity when the external library is flagged as not
 * loaded. Otherwise it initializes services, registers the activity and adds a desktop shortcut
 * once. While the activity is paused, a notification service carries pending bubble notifications.
 * Resuming stops that service, clears its notification and records the launch source and any
 * notification launch.
 */
package com.misarel.androidbubble;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.misarel.android.PlatformConnection;
import com.misarel.android.bridging.AndroidSystemProxy;
import com.misarel.android.notification.BubbleNotification;
import com.misarel.android.notification.BubbleNotificationCollection;
import com.misarel.android.notification.BubbleNotificationManager;
import com.misarel.android.operatorpayment.OPPaymentClient;
import com.misarel.android.utils.DcSender;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.androidbubble.notification.BubbleNotificationService;
import com.misarel.poseidon.CIServiceHelper;
import com.misarel.poseidon.LogUtils;
import com.tencent.cloudsdk.tsocket.GlobalContext;
import com.tencent.stat.StatService;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidBubbleActivity extends Cocos2dxActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        MainActivityHolder.numAndroidBubbleActivityCreate = MainActivityHolder.numAndroidBubbleActivityCreate + 1;
        boolean isExternalLibLoaded = MainActivityHolder.isExternalLibLoaded;
        boolean isMainActivityCreated = MainActivityHolder.isMainActivityCreated;
        LogUtils.log("ExternalLib::AndroidBubbleActivity::onCreate:" + isExternalLibLoaded + "/" + MainActivityHolder.numAndroidBubbleActivityCreate + "  ExternalLib::isMainActivityCreated:" + isMainActivityCreated);

        // MainApplication sets isMainActivityCreated true in each new process, and the end of this
        // method sets it false. The first creation has count 1 and the flag true, so it continues.
        // Any later one has a count of 2 or more and the flag false, so the app restarts and the
        // rest of onCreate is skipped.
        if(MainActivityHolder.numAndroidBubbleActivityCreate > 1 || (!isMainActivityCreated)) {
            AndroidSystemProxy.getInstance().restart();
            return;
        }

        //补救方案：如果外部库没有加载，又没有开启过MainActivity，则启动SplashActivity
        if(!isExternalLibLoaded) {
            Intent intent = new Intent(AndroidBubbleActivity.this, SplashActivity.class);
            startActivity(intent);
            AndroidBubbleActivity.this.finish();
            return;
        }

        init();

        // A failure to start the CI service is only logged, and startup continues.
        if(StartupConfig.isCIServiceEnabled()){
            try{
                CIServiceHelper helper = CIServiceHelper.init(this, StartupConfig.getCIServiceUrl());
                helper.startService();
            }catch(Exception ex){
                LogUtils.e("Unable to initialize bundle helper", ex);
            }
        }

        MainActivityHolder.setActivity(this);
        AndroidSystemProxy.getInstance().setActivity(this);

        String platForm = StartupConfig.getPlatformForSharePayment();
        // As with the CI service, a payment init failure is only logged.
        try {
            OPPaymentClient.init(this, platForm);
        }
        catch (Exception ex) {
            LogUtils.e("Unable to initialize paymentClient", ex);
        }

        // The shortcut is broadcast only while the stored flag is not 1. Writing 1 with commit,
        // which saves synchronously, keeps later launches from adding it again.
        boolean is_shortcut_install = isShortcutInstalled();
        if(!is_shortcut_install) {
            addShortcutToDesktop();
            SharedPreferences prefs = AndroidSystemProxy.getInstance().getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("is_shortcut_install", 1);
            editor.commit();
        }


        StatService.trackCustomEvent(this, "onCreate", "");

        // 设置当前Activity为Context
        com.tencent.cloudsdk.tsocket.GlobalContext.setContext(this);

        //标记重复创建Main的时候，执行AndroidSystemProxy.getInstance().restart()
        MainActivityHolder.isMainActivityCreated = false;
    }


    /**
     * Every result, whatever its request code, goes to both PlatformConnection and OPPaymentClient
     * after the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlatformConnection.getInstance().onActivityResult(this, requestCode, resultCode, data);
        OPPaymentClient.onActivityResult(this, requestCode,resultCode, data);
    }

    /**
     * Pairs with onPause: the service started there is stopped here, and the notification with
     * BubbleNotificationManager's tag and id is cancelled. The launch source and notification
     * count are read from getIntent before super.onResume.
     */
    @Override
    public void onResume() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        countDAU(uri);
        countNoti();
        super.onResume();
        stopService(new Intent(this, BubbleNotificationService.class));
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(BubbleNotificationManager.NOTIFICATION_TAG, BubbleNotificationManager.NOTIFICATION_ID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        startNotificationService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OPPaymentClient.onDestroy();
    }

    /**
     * No service starts when BubbleNotificationManager has no instance or no useful notifications;
     * otherwise the whole list goes to the service in one extra.
     */
    private void startNotificationService(){
        BubbleNotificationManager notificationManager = BubbleNotificationManager.getInstance();
        if(notificationManager != null) {
            List<BubbleNotification> notifications = notificationManager.getUsefulNotifications();

            if(notifications.size() > 0) {
                BubbleNotificationCollection notificationCollection =
                        new BubbleNotificationCollection(notifications);

                Intent intent = new Intent(this, BubbleNotificationService.class);
                intent.putExtra("bubble_notifications", notificationCollection);
                startService(intent);
            }
        }
    }

    /**
     * Reports only when the intent carries a non-blank "message" extra, which is then removed so
     * later resumes do not report the same launch again.
     */
    private void countNoti(){
        String message = getIntent().getStringExtra("message");
        if (message == null || message.trim().length() == 0){
            return;
        }
        DcSender.sendNotiInfo();
        getIntent().removeExtra("message");
    }

    private void countDAU(Uri uri){
        String appSrc = "home";
        if(uri != null){
            appSrc = uri.getQuery();
        }
        AndroidSystemProxy.getInstance().setAppSrc(appSrc);
    }

    /**
     * Asks the launcher, through its install-shortcut broadcast, for a non-duplicate shortcut with
     * the app name and icon that starts this activity's class as a MAIN, LAUNCHER intent.
     */
    private void addShortcutToDesktop() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
        Intent shortcutIntent = new Intent(this, getClass());
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        sendBroadcast(shortcut);
    }

    /**
     * A missing key reads as 0, so this returns false before the first write.
     */
    public boolean isShortcutInstalled(){
        boolean isInstalled = AndroidSystemProxy.getInstance().getSharedPreferences().getInt("is_shortcut_install", 0) == 1;

        return isInstalled;
    }
}
