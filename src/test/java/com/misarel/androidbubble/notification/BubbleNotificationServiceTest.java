/*
 * Tests BubbleNotificationService started with a BubbleNotificationCollection in
 * EXTRA_NOTIFICATIONS. Items already due are posted at once under tag "bubble" and id 1, with a
 * content intent that opens SplashActivity. Future items are posted when the wall clock reaches
 * their time, and the service stops itself after the last one. A later start that brings a sooner
 * item gets it posted at its own time.
 */
package com.misarel.androidbubble.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.misarel.android.notification.BubbleNotification;
import com.misarel.android.notification.BubbleNotificationCollection;
import com.misarel.androidbubble.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(com.misarel.BubbleTestRunner.class)
public class BubbleNotificationServiceTest {

    @Test
    public void postsDueNotificationsWaitsForTheNextAndStops() throws Exception {
        // One item 1 second in the past and one 500 ms ahead of the wall clock.
        long now = System.currentTimeMillis();
        BubbleNotificationCollection collection = new BubbleNotificationCollection(new ArrayList<>(Arrays.asList(
                BubbleNotification.valueOf(1, "due", "ticker", "content", now - 1000),
                BubbleNotification.valueOf(2, "later", "ticker", "content", now + 500))));
        Intent intent = new Intent().putExtra(BubbleNotificationService.EXTRA_NOTIFICATIONS, collection);
        BubbleNotificationService service = Robolectric.buildService(BubbleNotificationService.class, intent)
                .create().startCommand(0, 1).get();
        // Runs the immediate posting of the item that is already due.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification("bubble", 1);
        assertEquals("due", shadowOf(posted).getContentTitle());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The service times its notifications by the wall clock, so real time has to pass too.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            // Up to 100 rounds of 20 ms, about 2 seconds, enough for the 500 ms item and the stop
            // that follows it.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The later item, despite its own id 2, replaces the first under tag "bubble" and id 1.
        assertEquals("later", shadowOf(shadowOf(manager).getNotification("bubble", 1)).getContentTitle());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aLaterStartWithASoonerItemPostsItAtItsTime() {
        long now = System.currentTimeMillis();
        ServiceController<BubbleNotificationService> controller = Robolectric.buildService(BubbleNotificationService.class,
                intent(BubbleNotification.valueOf(1, "far", "ticker", "content", now + 3600000))).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A second start, with startId 2, delivers an item that is already due.
        controller.withIntent(intent(BubbleNotification.valueOf(2, "soon", "ticker", "content", now - 1000))).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The sooner item appears at once, ahead of the far one queued earlier.
        assertEquals("soon", shadowOf(shadowOf(manager).getNotification("bubble", 1)).getContentTitle());
    }

    /**
     * Wraps one notification in a mutable list inside a collection extra.
     */
    private static Intent intent(BubbleNotification n) {
        return new Intent().putExtra(BubbleNotificationService.EXTRA_NOTIFICATIONS,
                new BubbleNotificationCollection(new ArrayList<>(Arrays.asList(n))));
    }
}
