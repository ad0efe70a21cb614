/*
 * Tests AndroidBubbleActivity's startup guards, its notification handling on foreground and
 * background, and a bundle downloaded from a CI URL. It reuses SplashActivityTest's helpers for
 * the application, logs, zips and asset files. Static flags in MainActivityHolder steer each path:
 * the create counter is reset before each test, and game() marks the external library as loaded.
 * Restarts are observed as the next scheduled alarm whose target is SplashActivity.
 */
package com.misarel.androidbubble;

import static com.misarel.androidbubble.SplashActivityTest.app;
import static com.misarel.androidbubble.SplashActivityTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.misarel.android.bridging.AndroidSystemProxy;
import com.misarel.android.notification.BubbleNotificationCollection;
import com.misarel.android.notification.BubbleNotificationManager;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.androidbubble.notification.BubbleNotificationService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(com.misarel.BubbleTestRunner.class)
public class AndroidBubbleActivityTest {

    /**
     * Resets the static create counter. The test also calls it mid-way to begin each case from
     * zero.
     */
    @Before
    public void newSplash() {
        MainActivityHolder.numAndroidBubbleActivityCreate = 0;
    }

    /**
     * Marks the external library loaded so the activity does not bounce to SplashActivity for lack
     * of it.
     */
    static ActivityController<AndroidBubbleActivity> game(Intent intent) {
        MainActivityHolder.isExternalLibLoaded = true;
        return Robolectric.buildActivity(AndroidBubbleActivity.class, intent);
    }

    /**
     * Reads the component class name of the intent saved in the PendingIntent of the next
     * scheduled alarm.
     */
    static String nextRestart() {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void guardsRestartOrReturnToSplash() {
        // A second activity created after one has been fully set up leaves a restart alarm aimed
        // at SplashActivity.
        game(null).setup();
        game(null).create();
        assertEquals(SplashActivity.class.getName(), nextRestart());

        newSplash();
        game(null).create();
        assertEquals(SplashActivity.class.getName(), nextRestart());

        newSplash();
        // The main activity counts as created but the library is not loaded, so the new activity
        // starts SplashActivity and finishes itself.
        MainActivityHolder.isMainActivityCreated = true;
        MainActivityHolder.isExternalLibLoaded = false;
        AndroidBubbleActivity early = Robolectric.buildActivity(AndroidBubbleActivity.class).create().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(early.isFinishing());
    }

    @Test
    public void foregroundClearsNotificationsAndBackgroundStartsTheService() {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Posts a notification first so its clearing in the foreground can be observed.
        notifications.notify("bubble", 1, new Notification());
        // The URI query "src=push" is expected to be stored as appSrc, and the message extra
        // should produce a noti_open log.
        Intent intent = new Intent(app(), AndroidBubbleActivity.class)
                .setData(Uri.parse("bubble://open?src=push")).putExtra("message", "hello");
        ActivityController<AndroidBubbleActivity> controller = game(intent).setup();
        assertEquals("src=push", ReflectionHelpers.getField(AndroidSystemProxy.getInstance(), "appSrc"));
        assertTrue(logged("DcSender::send noti_open"));
        assertEquals(BubbleNotificationService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification("bubble", 1));

        // A pending notification makes pause start BubbleNotificationService with the collection
        // in EXTRA_NOTIFICATIONS.
        new BubbleNotificationManager().addNotification(3, "title", "ticker", "content", 3600);
        controller.pause();
        BubbleNotificationCollection pending = (BubbleNotificationCollection) shadowOf(app()).getNextStartedService()
                .getSerializableExtra(BubbleNotificationService.EXTRA_NOTIFICATIONS);
        assertEquals("title", pending.getNotificationList().get(0).getTitle());
    }

    @Test
    public void ciBundleFromTheServerLandsInAssets() throws Exception {
        // A zip whose only entry is scripts/main.lua containing "ci".
        byte[] bundle = Files.readAllBytes(SplashActivityTest.zip("scripts/main.lua", "ci").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the whole zip with its exact length.
        server.createContext("/bundle.zip", exchange -> {
            exchange.sendResponseHeaders(200, bundle.length);
            exchange.getResponseBody().write(bundle);
            exchange.close();
        });
        server.start();
        try {
            // These static StartupConfig fields point the CI download at the local server and must
            // be set before setup.
            StartupConfig.ciServiceEnabled = true;
            StartupConfig.ciServiceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/bundle.zip";
            game(null).setup();
            File script = SplashActivityTest.assets("scripts/main.lua");
            // The download finishes off the test thread, so this polls up to 100 times at 50 ms,
            // about 5 seconds, until the file holds the 2 bytes of "ci".
            for (int i = 0; i < 100 && script.length() < 2; i++)
                Thread.sleep(50);
            assertEquals("ci", SplashActivityTest.read(script));
        } finally {
            server.stop(0);
        }
    }
}
