/*
 * Keeps pending bubble notifications in memory, at most one per integer type, and moves each fire
 * time out of night hours. addNotification gets the time from calcNotifyTime and replaces any
 * entry of the same type. getUsefulNotifications returns the entries still in the future and
 * removes the rest from the map. The constructor also publishes the object as the static instance,
 * so getInstance returns null until one has been built.
 */
package com.misarel.android.notification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BubbleNotificationManager {
    public static final String NOTIFICATION_TAG = "bubble";
    public static final int NOTIFICATION_ID = 1;
    private HashMap<Integer, BubbleNotification> notificationByType;
    private static BubbleNotificationManager instance;

    private static final long HOUR_MILLIS = 60L * 60L * 1000L; //一小时毫秒数
    private static final long DAY_MILLIS = 24L * HOUR_MILLIS; //一天毫秒数

    //定义起始时间和结束时间
    private static final long DELAY_BEFORE = 8L * HOUR_MILLIS; //8点
    private static final long DELAY_AFTER = 23L * HOUR_MILLIS; //23点
    private static final long DELAY_TIME_MILLIS = DELAY_BEFORE + 30*60*1000;//本地推送延期到8点30分

    public BubbleNotificationManager() {
        notificationByType = new HashMap<Integer, BubbleNotification>();
        // The most recently constructed manager becomes the shared instance.
        instance = this;
    }


    public void addNotification(int type, String title, String ticker, String content, int delaySec) {
        // Multiplying by 1000L widens delaySec to long, so large delays don't overflow int.
        long when = calcNotifyTime(System.currentTimeMillis() + delaySec * 1000L);
        notificationByType.put(type, BubbleNotification.valueOf(type, title, ticker, content, when));
    }

    /**
     * Measures the target against midnight of its own local day. A 06:00 target becomes 08:30 the
     * same day, and a 23:30 target becomes 08:30 the next day. A target at exactly 08:00 or 23:00
     * stays unchanged because both comparisons are strict.
     */
    private long calcNotifyTime(long when){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(when); //目标时间

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long zero = calendar.getTimeInMillis();
        if( when - zero < DELAY_BEFORE ){
            //8点之前
            when = zero + DELAY_TIME_MILLIS;
        }else if( when - zero > DELAY_AFTER ){
            //23点之后
            when = zero + DAY_MILLIS + DELAY_TIME_MILLIS;
        }

        return when;
    }

    public void removeNotification(int type) {
        notificationByType.remove(type);
    }

    public BubbleNotification getNotification(int type) {
        return notificationByType.get(type);
    }

    /**
     * An entry whose fire time is not after now is removed through the iterator while looping,
     * which avoids a ConcurrentModificationException, so calling this method also prunes the map.
     */
    public List<BubbleNotification> getUsefulNotifications() {
        List<BubbleNotification> newList = new ArrayList<BubbleNotification>();
        if (!notificationByType.isEmpty()) {
            Iterator<BubbleNotification> it = notificationByType.values().iterator();
            while (it.hasNext()) {
                BubbleNotification n = it.next();
                if (n.getWhen() > System.currentTimeMillis()) {
                    newList.add(n);
                } else {
                    it.remove();
                }

            }
        }
        return newList;
    }

    public static BubbleNotificationManager getInstance() {
        return instance;
    }

    public void clearAll() {
        notificationByType.clear();
    }
}
