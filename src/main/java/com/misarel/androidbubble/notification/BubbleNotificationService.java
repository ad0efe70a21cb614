/*
 * Posts scheduled bubble notifications from a started service. Each start command carries a
 * serializable collection whose list replaces the pending one, and a single Runnable on the
 * instance's Handler processes it. On each run, every item whose time has passed is shown and the
 * rest are kept. The task is then reposted for the earliest remaining time, or the service stops
 * itself when none remain. START_REDELIVER_INTENT lets the system restart the service with the
 * last intent.
 */
package com.misarel.androidbubble.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.misarel.android.notification.BubbleNotification;
import com.misarel.android.notification.BubbleNotificationCollection;
import com.misarel.android.notification.BubbleNotificationManager;
import com.misarel.androidbubble.R;
import com.misarel.androidbubble.SplashActivity;

import java.util.ArrayList;
import java.util.List;

public class BubbleNotificationService extends Service {

    /**
     * Intent extra key; the value must be a BubbleNotificationCollection, since getNotifications
     * casts it to that type.
     */
    public static final String EXTRA_NOTIFICATIONS = "bubble_notifications";

    /**
     * Static, so each start command replaces the whole pending list, and the task reads the
     * newest one.
     */
    private static List<BubbleNotification> notifications;
    private static final String TAG = "BubbleNotificationService";
    /**
     * Created when the service object is built, so it binds to that thread's looper (the main
     * thread for services) and every run of task happens there.
     */
    Handler handler = new Handler();

    private final Runnable task = new Runnable() {

        @Override
        public void run() {
            handleNotification();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "start service");
        notifications = getNotifications(intent);
        // Only one task is pending per service instance. A later start drops the scheduled run and
        // runs at once, so the new list's earliest item sets the next time.
        handler.removeCallbacks(task);
        handler.post(task);
        // If the process is killed, the system restarts the service with this same intent, and the
        // list is rebuilt from it.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * A missing extra or a null inner list gives an empty list, so the first run finds nothing and
     * the service stops at once.
     */
    private List<BubbleNotification> getNotifications(Intent intent) {
        BubbleNotificationCollection notis = (BubbleNotificationCollection) intent
                .getSerializableExtra(EXTRA_NOTIFICATIONS);
        return notis == null || notis.getNotificationList() == null ? new ArrayList<BubbleNotification>()
                : notis.getNotificationList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy service");
        handler.removeCallbacks(task);
        handler = null;
    }

    private void handleNotification() {
        // Zero means no future item has been found yet; it works as a marker because any when of 0
        // or less is already due and never reaches the comparison.
        long nextTime = 0;
        long curTime = System.currentTimeMillis();
        final NotificationManager notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final List<BubbleNotification> newList = new ArrayList<BubbleNotification>();
        for (BubbleNotification n : notifications) {
            if (n.getWhen() <= curTime) {
                // All items share one tag and id, so several due items in one pass replace each
                // other and only the last one stays visible.
                notiMgr.notify(BubbleNotificationManager.NOTIFICATION_TAG, BubbleNotificationManager.NOTIFICATION_ID, createNotification(n));
                Log.d(TAG, "handleNotification success: when=" + n.getWhen());
            } else {
                // Keeps the smallest future time. Example: curTime 1000 with whens 500, 3000 and
                // 2000 shows the first, keeps two, and ends with nextTime 2000, so the task reruns
                // after 1000 ms.
                if (nextTime == 0 || nextTime > n.getWhen()) {
                    nextTime = n.getWhen();
                }
                newList.add(n);
            }
        }
        if (nextTime > 0) {
            // have more notifications, execute next
            notifications = newList;
            handler.postDelayed(task, nextTime - curTime);
            Log.d(TAG, String.format("next notification after %dms,left %d notifications", nextTime
                    - curTime, notifications.size()));
        } else {
            // all task finished
            Log.d(TAG, System.currentTimeMillis() + ": no more notifications,stop service.");
            stopSelf();
        }
    }

    private Notification createNotification(BubbleNotification bubbleNotification) {
        Intent resultIntent = new Intent(this, SplashActivity.class);
        // Builds the back stack declared as SplashActivity's parents, so pressing back from the
        // opened activity follows that hierarchy.
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        builder.addParentStack(SplashActivity.class);
        builder.addNextIntent(resultIntent);
        // Request code 1 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, updated to the newest intent.
        PendingIntent intent = builder
                .getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
        // Decoded again on every call; the same drawable serves as both the small and the large
        // icon.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        Notification noti = new NotificationCompat.Builder(this)
                .setContentTitle(bubbleNotification.getTitle())
                .setContentText(bubbleNotification.getContent())
                .setTicker(bubbleNotification.getTicker()).setSmallIcon(R.drawable.icon)
                .setLargeIcon(largeIcon).setContentIntent(intent).setAutoCancel(true)
                .setWhen(bubbleNotification.getWhen()).build();
        return noti;
    }
}
