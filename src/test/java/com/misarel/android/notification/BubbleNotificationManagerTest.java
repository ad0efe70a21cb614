/*
 * Checks that constructing a BubbleNotificationManager makes it the instance returned by
 * getInstance(), and how it schedules notifications. A notification whose time falls before the
 * morning window is moved to 8:30 the same day. One that falls late in the evening is moved to
 * 8:30 the next day. One already in the past is dropped. The test also covers removal and
 * clearing. Wall-clock targets are turned into second delays, so the asserts can compare absolute
 * times.
 */
package com.misarel.android.notification;

import static org.junit.Assert.*;

import com.misarel.BubbleTestRunner;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(BubbleTestRunner.class)
public class BubbleNotificationManagerTest {
    /** The time of day in days from today, at hour:minute. */
    private static long at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static int delayTo(long when) {
        // Integer division truncates toward zero, so the stored time can land up to a second
        // before the target; that is why the noon check below allows 1000 ms.
        return (int) ((when - System.currentTimeMillis()) / 1000);
    }

    @Test
    public void schedulesWithinTheDayAndKeepsOnlyFutureNotifications() {
        BubbleNotificationManager manager = new BubbleNotificationManager();
        assertSame(manager, BubbleNotificationManager.getInstance());
        long noon = at(1, 12, 0);
        manager.addNotification(1, "t1", "k1", "c1", delayTo(noon));
        manager.addNotification(2, "t2", "k2", "c2", delayTo(at(1, 5, 0)));
        manager.addNotification(3, "t3", "k3", "c3", delayTo(at(1, 23, 30)));
        // Minus two days in seconds (-172800) puts the time in the past, so this notification is
        // expected to be dropped.
        manager.addNotification(4, "t4", "k4", "c4", -2 * 24 * 3600);

        assertEquals(noon, manager.getNotification(1).getWhen(), 1000);
        assertEquals("c1", manager.getNotification(1).getContent());
        // 5:00 lies before the window and is moved to 8:30 the same day; since at() zeroes
        // seconds, the equality is exact with no tolerance.
        assertEquals(at(1, 8, 30), manager.getNotification(2).getWhen());
        assertEquals(at(2, 8, 30), manager.getNotification(3).getWhen());

        assertEquals(3, manager.getUsefulNotifications().size());
        assertNull(manager.getNotification(4));

        manager.removeNotification(2);
        assertNull(manager.getNotification(2));
        assertEquals(2, manager.getUsefulNotifications().size());
        manager.clearAll();
        assertTrue(manager.getUsefulNotifications().isEmpty());
    }
}
