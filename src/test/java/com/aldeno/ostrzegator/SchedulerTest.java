/*
 * Checks, through Robolectric's shadow AlarmManager, how Receiver_Scheduler arms and handles its
 * own alarm. A pushed message whose start lies a few seconds ahead arms an alarm at exactly that
 * start. Firing the alarm posts that message's notification and removes the one for message 2 once
 * 2 has left categoriesSelected. It then re-arms about twenty minutes out and sends a feed request
 * because the stored last feed is over a day old. A boot broadcast replaces a next-alarm time that
 * already lies in the past with an alarm about a minute ahead.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import server.FeedServer;

/** The alarm Receiver_Scheduler arms for itself, as AlarmManager fires it, and its re-arming after a boot. */
public class SchedulerTest extends AppTest {

    /**
     * Fetched again before each test, because each test runs against its own app instance.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void alarmOfThisProcess() {
        // The shadow lets the tests read the alarms the app scheduled and fire them by hand, since
        // nothing fires on its own under Robolectric.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The record with its start (unix seconds) set. */
    static String starting(String record, long timeStart) {
        // The limit of -1 keeps trailing empty fields, so a record ending in "|" joins back with
        // the same field count. For example, "a|b|c|" splits into a, b, c and "" and rejoins as
        // "a|b|c|".
        String[] f = record.split("\\|", -1);
        f[2] = "" + timeStart;
        return String.join("|", f);
    }

    @Test
    public void alarmNotifiesDueMessageHidesInactiveOneArmsAgainAndTriesDailyFeed() throws Exception {
        // The server answers with one category line and records every request, which the end of
        // the test polls.
        FeedServer srv = feedServer("c|1|1|pl|Pogoda|Ostrzeżenia|en|Weather|Warnings|\n");
        installed(message(1, 1, 3000, "Stary", 2));
        // 25 hours back in milliseconds, which is more than a day, so the alarm's run treats the
        // feed as due.
        Tools.saveStringToFile(app, "config/lastFeed", "" + (System.currentTimeMillis() - 25 * 3600_000L), false);
        Settings.setBool(app, 3, true);
        Settings.saveSettings(app);
        ShadowNotificationManager notifications = notifications();
        push("m", "*A|" + message(2, 2, 60, "Inna kategoria", 3));
        // The record holds unix seconds, so this start is two whole seconds ahead, enough for the
        // push to be treated as not yet due.
        long start = System.currentTimeMillis() / 1000L + 2;
        push("m", "*A|" + starting(message(3, 1, 60, "Odroczony", 4), start));

        assertNotNull(notifications.getNotification(2));
        assertNull(notifications.getNotification(3));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm time is in milliseconds, so it must equal the deferred message's start times
        // 1000.
        assertEquals(start * 1000L, alarm.triggerAtTime);
        assertEquals(Receiver_Scheduler.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // the user drops the category in the category list
        IdSet.remove_atomic(app, "categoriesSelected", 2);

        while (System.currentTimeMillis() / 1000L < start) Thread.sleep(50);
        // The loop above sleeps until real time reaches start, because the receiver compares
        // message starts with the current clock, not with the shadow's alarm time.
        alarms.fireAlarm(alarm);
        // Runs the main-looper work that the receiver posted, so the notifications are settled
        // before the asserts.
        idle();

        assertNotNull(notifications.getNotification(3));
        assertNull(notifications.getNotification(2));
        // A message that has been shown must leave messagesFuture, or a later alarm would show it
        // again.
        assertFalse(new IdSet(app, "messagesFuture", true).contains(3));
        long next = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // The lower bound of 19 minutes leaves room for the time the test itself took since the
        // re-arm.
        assertTrue("" + next, next > 19 * 60_000L && next <= 20 * 60_000L);
        // The feed request is made off the main thread, so this polls up to 100 times 50 ms, about
        // 5 seconds, before the assert.
        for (int i = 0; i < 100 && srv.requests().isEmpty(); i++) idleFor(50);
        assertTrue(srv.requests().get(0).startsWith("feed?"));
    }

    @Test
    public void bootArmsAlarmAgain() {
        installed();
        // A stored next alarm an hour in the past; the boot path must not arm at that stale time.
        Tools.saveStringToFile(app, "config/nextAlarm", "" + (System.currentTimeMillis() - 3600_000L), false);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, Receiver_AfterBoot.class)));
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        long in = alarm.triggerAtTime - System.currentTimeMillis();
        // The new alarm lies 50 to 60 seconds ahead, not at the stored past time.
        assertTrue("" + in, in > 50_000L && in <= 60_000L);
        // RTC_WAKEUP means the alarm fires on wall-clock time even while the device sleeps.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(Receiver_Scheduler.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
