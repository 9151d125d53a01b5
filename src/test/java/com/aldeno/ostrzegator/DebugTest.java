/*
 * Tests the developer screens reached from the message list's menu once option 16 is on.
 * developer() turns the option on and saves it. Activity_Debug shows the log file entry by entry,
 * with its size, and can copy, clear and reload it; copying prefixes device details and keeps only
 * the end of a long log. Activity_DebugMap draws the recorded locations as one polyline and can
 * clear and reload them. at() builds expected points with the same float rounding the map
 * receives.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

/** The developer screens: the log and the location track, reached from the list's menu with option 16 on. */
public class DebugTest extends AppTest {

    private void developer() {
        Settings.setBool(app, 16, true);
        Settings.saveSettings(app);
    }

    /** A track point as the map is given it: 1/10000 degree in float. */
    private static LatLng at(int lat, int lng) {
        // Multiplying in float and widening to double reproduces the rounded value, so 511079
        // gives the float nearest 51.1079 rather than the double literal, and List.equals matches
        // the polyline.
        return new LatLng(lat * 0.0001f, lng * 0.0001f);
    }

    private Activity_Debug debug() {
        Activity_Debug d = Robolectric.buildActivity(Activity_Debug.class).setup().get();
        // Lets work the screen posts during setup run before its views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        return d;
    }

    private String clip() {
        // Text of the clipboard's first item; fails if nothing was copied.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void developerMenuOnlyWithOption16() {
        installed();
        Activity_MessageList list = startList();
        list.onMenuClick(null);
        // Without option 16 the developer entry stays hidden; the curtain click closes the menu.
        assertEquals(View.GONE, list.findViewById(R.id.MessageList_MenuDeveloper).getVisibility());
        list.onMenuCurtainClick(null);

        developer();
        list.onMenuClick(null);
        // The option is read when the menu opens, with no need to recreate the list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.MessageList_MenuDeveloper).getVisibility());
        list.onDebugClick(null);
        assertEquals(Activity_Debug.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onMenuClick(null);
        list.onDebugMapClick(null);
        assertEquals(Activity_DebugMap.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logShownClearedReloadedAndCopied() {
        developer();
        Tools.LOG(app, "T", "pierwszy");
        Tools.LOG(app, "T", "drugi");
        Activity_Debug d = debug();
        LongTextView text = d.findViewById(R.id.Debug_Text);
        String log = Tools.loadStringFromFile(app, "logs/log");
        // Each LOG call is one item, and an item holds tag::text.
        assertEquals(2, text.getCount());
        assertTrue(text.getItemAtPosition(1).toString().contains("T::drugi"));
        assertEquals(html(R.string.Rozmiar_dziennika, Tools.l2sNice(log.length())), text(d, R.id.Debug_HeaderSubtitle));

        d.onCopyClick(null);
        String clip = clip();
        assertTrue(clip.startsWith("Manufacturer: "));
        // The clip is device details, then a line of three dashes, then the whole log unchanged.
        assertTrue(clip.endsWith("\n---\n" + log));
        assertEquals(app.getString(R.string.Dziennik_skopiowany_do_schowka), toastText());

        d.onClearClick(null);
        assertTrue(Tools.loadStringFromFile(app, "logs/log").contains("log cleared"));
        // The view keeps the two old items and adds the log cleared entry, making 3.
        assertEquals(3, text.getCount());
        assertTrue(text.getItemAtPosition(2).toString().endsWith("log cleared"));

        Tools.LOG(app, "T", "trzeci");
        d.onReloadClick(null);
        // Reload appends only the newer entry as item 3.
        assertEquals(4, text.getCount());
        assertTrue(text.getItemAtPosition(3).toString().contains("T::trzeci"));
    }

    @Test
    public void copyOfLongLogKeepsItsEnd() {
        StringBuilder big = new StringBuilder();
        while (big.length() < 600000) big.append("wpis dziennika ").append(big.length()).append('\n');
        Tools.saveStringToFile(app, "logs/log", big.toString(), false);
        Activity_Debug d = debug();

        d.onCopyClick(null);
        // Only the last 500000 characters are copied, after a (...) marker, and a different toast
        // says so.
        assertTrue(clip().endsWith("\n---\n(...)\n" + big.substring(big.length() - 500000)));
        assertEquals(html(R.string.Dziennik_skopiowany_do_schowka_końcówka), toastText());
    }

    @Test
    public void testNotificationIsPosted() {
        // The test notification needs no developer option.
        Activity_Debug d = debug();
        d.onNotifyClick(null);
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Kategoria testowa", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Miejsce testowe:\nTytuł testowy", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void locationTrackDrawnAsPolylineClearedAndReloaded() {
        developer();
        deviceAt(51.1079, 17.0385);
        deviceAt(51.1100, 17.0400);
        deviceAt(51.1200, 17.0500);
        Activity_DebugMap m = Robolectric.buildActivity(Activity_DebugMap.class).setup().get();
        idle();
        GoogleMap map = mapOf(m, R.id.DebugMap_Map);

        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        // Points appear in the order they were recorded.
        assertEquals(List.of(at(511079, 170385), at(511100, 170400), at(511200, 170500)), lines.get(0).getPoints());
        TextView subtitle = m.findViewById(R.id.DebugMap_HeaderSubtitle);
        // The subtitle starts with the number of points.
        assertTrue(subtitle.getText().toString().startsWith("3: "));
        assertTrue(map.getLastCameraUpdate() != null);

        m.onClearClick(null);
        // Clear empties the location file as well as the map and subtitle.
        assertEquals("", Tools.loadStringFromFile(app, "logs/loc"));
        assertEquals(0, map.getPolylines().size());
        assertEquals("", subtitle.getText().toString());

        deviceAt(51.1300, 17.0600);
        m.onReloadClick(null);
        assertEquals(1, map.getPolylines().size());
        // After clearing, reload draws only the point recorded since.
        assertEquals(List.of(at(511300, 170600)), map.getPolylines().get(0).getPoints());
        assertTrue(subtitle.getText().toString().startsWith("1: "));
    }
}
