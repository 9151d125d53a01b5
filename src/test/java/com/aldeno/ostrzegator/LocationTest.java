/*
 * Feeds location fixes to Receiver_Location in the broadcast form the fused provider uses and
 * checks the stored device location, the check file and notifications. config/devLocation holds
 * the accepted location as latitude and longitude in degrees times 10 000 plus a millisecond time.
 * config/devCheckLocation receives a nearby fix that did not replace it. The last test switches
 * power and screen state and reads back the listening mode.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;

import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import server.FeedServer;

/** Fixes delivered to Receiver_Location as the fused provider's PendingIntent does, and the listening modes. */
public class LocationTest extends AppTest {

    /**
     * Wraps one 5 m-accurate fix in a LocationResult, addresses the broadcast to the receiver
     * explicitly, and idles so its work is done before the files are read.
     */
    private void fix(double lat, double lng) {
        Location loc = new Location("fused");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(5);
        app.sendBroadcast(new Intent("com.aldeno.ostrzegator.LOCATION_ACTION")
                .setComponent(new ComponentName(app, Receiver_Location.class))
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(List.of(loc))));
        idle();
    }

    /**
     * The sticky battery broadcast goes first, so anything reading the plug state from
     * ACTION_BATTERY_CHANGED sees the new value when the power action arrives.
     */
    private void power(int plugged, String action) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendStickyBroadcast(battery);
        app.sendBroadcast(new Intent(action));
        idle();
    }

    @Test
    public void fixStoresDeviceLocationAndNotifiesMessagesActiveThere() {
        Message m = activeMessage(9, 1, 600, "Zalana ulica", 4);
        m.body = "Objazd";
        inRange(m, 522397, 210122, 500);
        installed(record(m));
        Settings.setBool(app, 3, true);
        Settings.saveSettings(app);
        // Stored five minutes ago at 52.2297, 21.0122.
        String before = "522297|210122|" + (System.currentTimeMillis() - 300_000L) + "|";
        Tools.saveStringToFile(app, "config/devLocation", before, false);
        ShadowNotificationManager notifications = notifications();

        // Neither a fix at the stored point nor one about 50 km north replaces it.
        fix(52.2297, 21.0122);
        fix(52.6797, 21.0122);
        assertEquals(before, Tools.loadOneLineFromFile(app, "config/devLocation"));

        // A fix about 45 m away leaves the stored location alone and is written to
        // devCheckLocation, with no notification yet.
        fix(52.2301, 21.0122);
        assertEquals(before, Tools.loadOneLineFromFile(app, "config/devLocation"));
        assertTrue(Tools.loadStringFromFile(app, "config/devCheckLocation").startsWith("522301|210122|"));
        assertNull(notifications.getNotification(9));

        // About 1.1 km north, on the message's area centre: the location is replaced, the check
        // file emptied, and message 9 notified and marked located.
        fix(52.2397, 21.0122);
        String after = Tools.loadOneLineFromFile(app, "config/devLocation");
        assertTrue(after.startsWith("522397|210122|"));
        assertEquals("", Tools.loadOneLineFromFile(app, "config/devCheckLocation"));
        assertNotNull(notifications.getNotification(9));
        assertTrue(new IdSet(app, "messagesLocated", true).contains(9));

        // Repeating the same fix leaves even the stored time unchanged.
        fix(52.2397, 21.0122);
        assertEquals(after, Tools.loadOneLineFromFile(app, "config/devLocation"));
    }

    @Test
    public void messageNotifiedByFeedIsNotNotifiedAgainAtNextFix() throws Exception {
        FeedServer srv = feedServer("c|1|1|pl|Pogoda|Ostrzeżenia|en|Weather|Warnings|\n");
        installed();
        srv.addMessage("en", message(8, 1, 60, "Burza", 3));
        Settings.setBool(app, 3, true);
        Settings.saveSettings(app);
        Tools.saveStringToFile(app, "config/devLocation", "522297|210122|" + (System.currentTimeMillis() - 300_000L) + "|", false);
        String[] result = new String[1];
        // Downloads the feed and waits for the callback's result; by then the download has posted
        // notification 8.
        Repository.feedDownload(app, true, new TaskRunner<>(), (task, r, e) -> result[0] = r);
        until(() -> result[0] != null);
        assertNotNull(notifications().getNotification(8));

        // the user swipes it away
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(8);
        // A move to a new location updates the stored point but does not bring the dismissed
        // notification back.
        fix(52.2397, 21.0122);

        assertTrue(Tools.loadOneLineFromFile(app, "config/devLocation").startsWith("522397|210122|"));
        assertNull(notifications().getNotification(8));
    }

    @Test
    public void screensAndPowerSwitchListeningMode() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        installed();

        ActivityController<Activity_MessageList> list = Robolectric.buildActivity(Activity_MessageList.class).setup();
        // Modes seen here: list visible gives 0 unplugged and 1 on power, list paused gives 2 and
        // 3, and option 5 gives -1.
        assertEquals(0, Receiver_Location.getLocationMode(app));
        power(BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
        assertEquals(1, Receiver_Location.getLocationMode(app));
        power(0, Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(0, Receiver_Location.getLocationMode(app));

        list.pause();
        assertEquals(2, Receiver_Location.getLocationMode(app));

        power(BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
        assertEquals(3, Receiver_Location.getLocationMode(app));
        power(0, Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(2, Receiver_Location.getLocationMode(app));

        // option 5: only the user's places count, so the list needs no device location
        Settings.setBool(app, 5, true);
        list.resume();
        // The mode is also written to config/locationMode as text.
        assertEquals(-1, Receiver_Location.getLocationMode(app));
        assertEquals("-1", Tools.loadOneLineFromFile(app, "config/locationMode"));
    }
}
