/*
 * Checks SysUtils' local notifications with the game launched. A time already past is posted at
 * once, while a later one becomes an RTC_WAKEUP alarm that fires NotificationBroadcastReceiver.
 * Cancelling an id clears both kinds. assertPosted checks the same notification fields whether the
 * game or the receiver posted it.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velvovan.DCPortableGameClient.utility.NotificationBroadcastReceiver;
import com.velvovan.DCPortableGameClient.utility.SysUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private Application app;
    private DCPortableGameClient game;
    private ShadowAlarmManager am;

    @Before
    public void setUp()
    {
        game = LaunchTest.launch().get();
        app = RuntimeEnvironment.getApplication();
        am = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager nm(Context c)
    {
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void post(int id, long when)
    {
        // Only the id and time vary; every other argument is fixed so assertPosted can check the
        // fields against known values.
        SysUtils.postLocalNotification(id, "Title", "Text", when, "Tick", "data", 3, true, false, true);
    }

    /** Checks the fields both branches set, and that a tap opens the game with the user data. */
    private static void assertPosted(Context c, int id, long when)
    {
        Notification n = nm(c).getNotification(id);
        assertEquals("Title", shadowOf(n).getContentTitle().toString());
        assertEquals("Text", shadowOf(n).getContentText().toString());
        assertEquals("Tick", n.tickerText.toString());
        assertEquals(when, n.when);
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
        assertNotEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(R.drawable.icon, n.icon);
        // The tap intent is read back from the PendingIntent and must open the game activity with
        // the user data under NotifyUserData.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DCPortableGameClient.class.getName(), tap.getComponent().getClassName());
        assertEquals("data", tap.getStringExtra("NotifyUserData"));
    }

    @Test
    public void postsNow()
    {
        post(1, 1L);
        assertPosted(game, 1, 1L);
        // A time already past (1 ms after the epoch) is posted now and schedules nothing.
        assertNull(am.getNextScheduledAlarm());
    }

    @Test
    public void schedulesLaterAndReceiverPosts()
    {
        // One hour (3,600,000 ms) ahead, so the notification is scheduled rather than posted.
        long when = System.currentTimeMillis() + 3600000L;
        post(2, when);
        assertEquals(0, nm(game).size());
        ScheduledAlarm alarm = am.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(when, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        // The alarm is fired by hand, with the application as context, and the receiver must post
        // the same notification the direct path would.
        new NotificationBroadcastReceiver().onReceive(app, fired);
        assertPosted(app, 2, when);
    }

    @Test
    public void cancelRemovesPostedAndScheduled()
    {
        post(4, 1L);
        // One id both shown and scheduled, so a single cancel has to clear both.
        post(4, System.currentTimeMillis() + 3600000L);
        SysUtils.cancelLocalNotification(4);
        assertNull(nm(game).getNotification(4));
        assertTrue(am.getScheduledAlarms().isEmpty());
    }
}
