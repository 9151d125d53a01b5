/*
 * Exercises the older version's screens and its v9 feed parser, which keep their state in static
 * fields of OstrzegatorApplication and OstrzegatorData and in the old preferences file.
 * freshOldState resets those statics through reflection and puts the last fix in Warszawa before
 * each test, and stored() writes categories, alerts and reports in the older line format for the
 * screens and parser to read. Most tests build a screen with Robolectric, read its views or the
 * fake GoogleMap, and follow the intents it starts into the next screen. Pushes go straight into
 * the messaging service, and tests that save a place join the application's checking thread before
 * reading what it produces.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The older version's screens and its v9 feed parser, as its own code loads them. */
public class OldVersionTest extends AppTest {
    /**
     * Seconds since the epoch, taken once for each test instance; stored and fed records give
     * their times relative to it, such as 600 s and 300 s ago.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private SharedPreferences prefs;

    @Before
    public void freshOldState() throws Exception {
        // Clearing these statics makes each screen start as on a fresh launch; without it a test
        // would inherit the previous test's initialised state and the entries left in the
        // activities array.
        field(OstrzegatorApplication.class, "initialized").set(null, false);
        field(OstrzegatorApplication.class, "activity_state").set(null, "");
        field(OstrzegatorApplication.class, "immunity").set(null, "");
        Arrays.fill((Object[]) field(OstrzegatorApplication.class, "activities").get(null), null);
        prefs = app.getSharedPreferences("com.aldeno.ostrzegator.PREFS", 0);
        // the device's last fix is in Warszawa, about 150 m from alert 101's and report 201's point
        Receiver_Location.lastLocation = new GeoTimePoint();
        // The fix uses the same pipe form as the stores, with coordinates as degrees times 10,000
        // and the time in milliseconds.
        Receiver_Location.lastLocation.parse("522300|210100|" + System.currentTimeMillis() + "|");
    }

    /** The older version's stores: a category of each kind, an alert and a report near the device and one of each in Kraków. */
    private void stored() {
        // Each store starts with the header line '8|-' and then holds one record per line; the
        // Warszawa alert and report share the point 522297, 210122, the Kraków pair share 500647,
        // 199450, and all have a 5000 m range, so only the Warszawa pair is close enough to the
        // device to show.
        prefs.edit()
            .putString("komunikatyCategoriesData", "8|-\n"
                + "5|0|pl|Burze|Ostrzeżenia przed burzami|en|Storms|Storm warnings|\n"
                + "7|1|pl|Drogi|Utrudnienia w ruchu|en|Roads|Road works|")
            .putString("komunikatyAlertsData", "8|-\n"
                + "101|5|1|" + (now - 600) + "|0|Burza nad Warszawą|Front burzowy|Burze z gradem|Treść ostrzeżenia|0|Zostań w domu|IMGW|Warszawa|ul. Marszałkowska|5000.0|0.0|3||1|Telefon|112|1|522297|210122|0|\n"
                + "102|5|1|" + (now - 300) + "|0|Burza nad Krakowem|||Treść|0||IMGW|Kraków||5000.0|0.0|3||0|1|500647|199450|0|")
            .putString("komunikatyReportsData", "8|-\n"
                + "201|1|Dziura w drodze|Zgłoś dziurę|Urząd Miasta|ul. Prosta|123456789|5000.0|1|522297|210122|\n"
                + "202|1|Zniszczony znak|Zgłoś znak|Urząd Gminy|Rynek|987654321|5000.0|1|500647|199450|")
            .commit();
    }

    /**
     * Idles before reading the map so the screen's queued map setup has run.
     */
    private static GoogleMap map(AppCompatActivity a, int fragmentId) {
        idle();
        return mapOf(a, fragmentId);
    }

    /**
     * Sends a down and an up event 50 ms apart through the parent, 10 px inside the child's
     * top-left corner, so the tap reaches the row through touch handling as a finger would, not
     * through performClick.
     */
    private static void tap(View parent, View child) {
        long t = SystemClock.uptimeMillis();
        float x = child.getLeft() + 10, y = child.getTop() + 10;
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mainListShowsStoredAlertsWhereTheDeviceIs() {
        stored();

        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        RecyclerView rv = laidOut(main, R.id.main_RecyclerList);

        // Only alert 101 is near the device, so the list has one row and the listed ids record
        // just '101:'.
        assertEquals(1, rv.getChildCount());
        assertEquals("Burza nad Warszawą", text(rv.getChildAt(0), R.id.alertlistview_textView_Title));
        assertEquals("Burze", text(rv.getChildAt(0), R.id.alertlistview_textView_Category));
        assertEquals("Wszystkie kategorie", main.getSupportActionBar().getTitle().toString());
        assertEquals("1 komunikat (1 nowy)", main.getSupportActionBar().getSubtitle().toString());
        assertEquals("101:", prefs.getString("komunikatyListedIds", ""));
    }

    @Test
    public void tapOpensAlertWhoseMapIsInDegrees() {
        stored();
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        RecyclerView rv = laidOut(main, R.id.main_RecyclerList);

        tap(rv, rv.getChildAt(0));

        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Alert.class.getName(), shown.getComponent().getClassName());
        // Tapping marks the alert viewed in the old store before the alert screen opens.
        assertEquals("101:", prefs.getString("komunikatyViewedIds", ""));
        Activity_Alert alert = Robolectric.buildActivity(Activity_Alert.class, shown).setup().get();
        assertEquals("Burza nad Warszawą", text(alert, R.id.alert_textView_Title));
        assertEquals("Treść ostrzeżenia", text(alert, R.id.alert_textView_Body));
        assertEquals("Telefon: 112\n\n", text(alert, R.id.alert_textView_Contact));
        // Alert 101 has no expiry, so the expiry line is hidden.
        assertEquals(View.GONE, alert.findViewById(R.id.alert_textView_ExpTime).getVisibility());
        // The subtitle joins label and id with a non-breaking space.
        assertEquals("Komunikat nr\u00a0101", alert.getSupportActionBar().getSubtitle().toString());

        shadowOf(alert).clickMenuItem(R.id.alert_map);
        Activity_AlertMap mapScreen = Robolectric.buildActivity(Activity_AlertMap.class, shadowOf(alert).getNextStartedActivity()).setup().get();
        GoogleMap gm = map(mapScreen, R.id.map_map);

        assertEquals("Warszawa", text(mapScreen, R.id.map_textView_Name));
        // the 5 km range circle, starting due north of its centre
        List<LatLng> range = gm.getPolygons().get(0).getPoints();
        // The ring has 50 points; the first lies 5000 m north of 52.2297, which on an Earth radius
        // of 6371000 m is about 0.045° of latitude.
        assertEquals(50, range.size());
        assertEquals(52.2297 + Math.toDegrees(5000 / 6371000.0), range.get(0).latitude, 1e-6);
        assertEquals(21.0122, range.get(0).longitude, 1e-6);
        // The second marker is the device, its 522300 shown as 52.23.
        assertEquals(52.23, gm.getMarkers().get(1).getPosition().latitude, 1e-9);
    }

    @Test
    public void reportsListShowsReportWhereTheDeviceIsAndOpensIt() {
        stored();
        // Location permission and the GPS provider are set up before the main screen starts, so
        // the reports list has a working location source.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.main_menu_reports);
        Activity_ReportsList list = Robolectric.buildActivity(Activity_ReportsList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = list.findViewById(R.id.reportslist_listView);

        // Only report 201 is within range of the device, hence one row and the subtitle '1
        // zgłoszenie'.
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Dziura w drodze", text(row, R.id.reportlist_textView_Name));
        assertEquals("1 zgłoszenie", list.getSupportActionBar().getSubtitle().toString());

        lv.performItemClick(row, 0, 0);
        Activity_Report report = Robolectric.buildActivity(Activity_Report.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Zgłoś dziurę", text(report, R.id.Report_Body));
    }

    @Test
    public void categoriesListTogglesAHideableCategory() {
        stored();
        Robolectric.buildActivity(Activity_Main.class).setup();

        Activity_CategoriesList list = Robolectric.buildActivity(Activity_CategoriesList.class).setup().get();
        ListView lv = list.findViewById(R.id.categorieslist_listView);
        // Rows are built straight from the adapter: row 0 is category 5 and row 1 category 7.
        View fixed = lv.getAdapter().getView(0, null, lv);
        View roads = lv.getAdapter().getView(1, null, lv);

        assertEquals("2 dostępne kategorie", list.getSupportActionBar().getSubtitle().toString());
        assertEquals("Burze", text(fixed, R.id.categoriesList_textView_Name));
        // Each row's checkbox has its category id as its view id; category 5 comes out checked and
        // cannot be changed.
        CheckBox fixedBox = fixed.findViewById(5);
        assertTrue(fixedBox.isChecked() && !fixedBox.isEnabled());
        assertEquals("Utrudnienia w ruchu", text(roads, R.id.categoriesList_textView_Desc));

        // Ticking category 7 adds it after 5 in the stored selection.
        list.checkbox_onClick(roads.findViewById(7));

        assertEquals("5:7:", prefs.getString("komunikatyCategories", ""));
    }

    @Test
    public void placeListOpensPlaceEditorWhoseSaveNotifiesNewAlerts() throws Exception {
        stored();
        // One place in the older degree form, written before the main screen reads the stores.
        prefs.edit().putString("komunikatyGeoplaces", "Dom|52.2297|21.0122|12.0").commit();
        Robolectric.buildActivity(Activity_Main.class).setup();

        Activity_GeoplaceList list = Robolectric.buildActivity(Activity_GeoplaceList.class).setup().get();
        ListView lv = list.findViewById(R.id.geoplaceslist_listView);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Dom", text(row, R.id.geoplacelist_textView_Name));
        // 52.2297° is shown as degrees and minutes: 0.2297 × 60 = 13.78, so the text starts with
        // 13'.
        assertTrue(text(row, R.id.geoplacelist_textView_XY).startsWith("Szerokość: 52° 13'"));
        assertEquals("1 miejsce", list.getSupportActionBar().getSubtitle().toString());

        lv.performItemClick(row, 0, 0);
        Activity_Geoplace place = Robolectric.buildActivity(Activity_Geoplace.class, shadowOf(list).getNextStartedActivity()).setup().get();
        GoogleMap gm = map(place, R.id.geoplace_map);
        EditText name = place.findViewById(R.id.geoplace_editText_Name);
        assertEquals("Dom", name.getText().toString());
        assertEquals(new LatLng(52.2297, 21.0122), gm.getMarkers().get(0).getPosition());
        assertEquals(View.VISIBLE, place.findViewById(R.id.geoplace_editText_Search).getVisibility());

        name.setText("Dom rodzinny");
        // Saving writes the renamed place in the same line form, shows the change toast, finishes
        // the editor and refreshes the list's adapter.
        place.button_onOk(place.findViewById(R.id.geoplace_button_Save));

        assertEquals("Dom rodzinny|52.2297|21.0122|12.0", prefs.getString("komunikatyGeoplaces", ""));
        assertEquals("Zmieniono miejsce", ShadowToast.getTextOfLatestToast());
        assertTrue(place.isFinishing());
        assertEquals("Dom rodzinny", text(lv.getAdapter().getView(0, null, lv), R.id.geoplacelist_textView_Name));
        // Joining the checking thread makes sure the summary notification with id 1 exists before
        // it is read; its one line names alert 101, whose point is the same as Dom's.
        OstrzegatorApplication.checkingThread.join();
        Notification summary = notifications().getNotification(1);
        assertEquals("1 nowy komunikat", shadowOf(summary).getContentTitle().toString());
        assertEquals("\u2022 Burza nad Warszawą", shadowOf(summary).getContentText().toString());
    }

    @Test
    public void myLocationShowsTheDevicePosition() {
        Activity_MyLocation screen = Robolectric.buildActivity(Activity_MyLocation.class).setup().get();
        GoogleMap gm = map(screen, R.id.mylocation_map);

        // The marker sits at the last fix set in freshOldState, 522300/210100 read as 52.23/21.01,
        // and the info text carries that latitude on a new line.
        assertEquals(52.23, gm.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(21.01, gm.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertTrue(text(screen, R.id.mylocation_info).contains("\n52.23"));
        assertEquals(11, ((SeekBar) screen.findViewById(R.id.mylocation_seekBar)).getProgress());
    }

    @Test
    public void parseFeedReadsV9FeedIntoItsSets() {
        // init loads the application's statics; the language is then set to Polish so the feed's
        // 'lpl' line is accepted.
        OstrzegatorApplication.init(app);
        OstrzegatorApplication.optLang = OstrzegatorApplication.lang_pl;
        // Each record is a run of lines keyed by their first letter and closed by 'e'; 'x' ends
        // the feed.
        String feed = "v9\nlpl\n2\n"
            + "i7\nnDrogi\ndUtrudnienia\nNRoads\nDRoad works\nh1\ne\n"
            + "i5\nnBurze\ndOstrzeżenia\nNStorms\nDStorm warnings\nh0\ne\n"
            + "3\n1\n"
            + "i101\nc5\nt" + (now - 600) + "\nu0\ndWarszawa\nf5000\nm3\nhBurza\noUwaga   na THENEWLINEHERE burze\nnTelefon|112\np1\n522297|210122\ne\n"
            + "i102\nc7\nt" + (now - 300) + "\nu" + (now + 3600) + "\nhRoboty drogowe\ne\n"
            + "i201\na1\nhDziura w drodze\noZgłoś dziurę\nf5000\np1\n522297|210122\ne\n"
            + "x\n";

        assertEquals(0, OstrzegatorApplication.parseFeed(feed, app));

        // The feed lists category 7 before 5, yet the set holds 5 at index 1 and 7 at index 2.
        assertEquals(5, OstrzegatorData.categorySet.get(1).categoryId);
        assertEquals(7, OstrzegatorData.categorySet.get(2).categoryId);
        Alert storm = OstrzegatorData.alertSet.get(1);
        // Alerts come out with the newer 102 (300 s old) ahead of 101 (600 s old).
        assertEquals(102, OstrzegatorData.alertSet.get(0).id);
        assertEquals(101, storm.id);
        // category_index is the position of category 5 in the set, not its id.
        assertEquals(1, storm.category_index);
        // The run of spaces shrinks to one and the THENEWLINEHERE marker becomes a line break, so
        // 'Uwaga   na THENEWLINEHERE burze' reads 'Uwaga na \n burze'.
        assertEquals("Uwaga na \n burze", storm.body);
        assertEquals("112", storm.contact_values.get(0));
        assertEquals(522297, storm.place_geopoints[0].lat);
        assertTrue(storm.toRepositoryString().endsWith("|1|522297|210122|0|"));
        // Record 201 carries an 'a' line and lands in the report set instead of the alert set.
        assertEquals(201, OstrzegatorData.reportSet.get(0).id);
        // Categories are written back to the old store, with Burze's h0 kept as 0.
        assertTrue(prefs.getString("komunikatyCategoriesData", "").contains("\n5|0|pl|Burze|"));
        // the save is queued 5 s ahead, in the scheduler's milliseconds
        assertEquals((now + 5) * 1000.0, Receiver_Scheduler.loadNextAlarmTime(app), 1000.0);
    }

    @Test
    public void parseFeedRejectsOtherVersionOrLanguage() {
        OstrzegatorApplication.init(app);
        OstrzegatorApplication.optLang = OstrzegatorApplication.lang_pl;

        // Each rejection has its own code: -2 for a version other than v9, -5 for a language other
        // than the selected one and -1 for empty input, and none of them fills the alert set.
        assertEquals(-2, OstrzegatorApplication.parseFeed("v12\nlpl\n0\n0\n0\nx\n", app));
        assertEquals(-5, OstrzegatorApplication.parseFeed("v9\nlen\n0\n0\n0\nx\n", app));
        assertEquals(-1, OstrzegatorApplication.parseFeed("", app));
        assertEquals(0, OstrzegatorData.alertSet.size());
    }

    /** A report push, as Firebase hands it to the older version's service. */
    private static void oldPush(String report) {
        // The topic under 'from' and the report under 'r' mimic a Firebase push; the service is
        // created and its handler called directly.
        Bundle data = new Bundle();
        data.putString("from", "/topics/ostrzegator-pl-1");
        data.putString("r", report);
        Robolectric.setupService(Service_FCMListener.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void reportTappedAfterAPushOpensTheReportShownInItsRow() {
        stored();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(Activity_Main.class).setup();
        Activity_ReportsList list = Robolectric.buildActivity(Activity_ReportsList.class).setup().get();
        ListView lv = list.findViewById(R.id.reportslist_listView);
        assertEquals(1, lv.getAdapter().getCount());
        // The row view is built before the push, so it still shows report 201.
        View row = lv.getAdapter().getView(0, null, lv);

        // a pushed report in Kraków sorts first, before the list is rebuilt
        oldPush("*A1|203|1|Wyciek gazu|Zgłoś wyciek|Gazownia|ul. Gazowa|992|5000.0|1|500647|199450");
        // After the push the pushed report holds position 0, yet the started screen must get
        // report 201, the one the tapped row shows.
        lv.performItemClick(row, 0, 0);

        Intent started = shadowOf(list).getNextStartedActivity();
        // The report id travels in the MESSAGE.2 extra.
        assertEquals(201, started.getIntExtra("com.aldeno.ostrzegator.MESSAGE.2", -1));
        assertEquals("Zgłoś dziurę", text(Robolectric.buildActivity(Activity_Report.class, started).setup().get(), R.id.Report_Body));
    }

    @Test
    public void reportsDeletedDownToNoneStayDeletedWhenSaved() {
        stored();
        // The two delete pushes remove both stored reports, leaving the set empty before the save.
        oldPush("*D1|201");
        oldPush("*D1|202");

        // Saving the empty set must overwrite the old data: the stored text loses Dziura and a
        // reload finds no reports.
        OstrzegatorData.saveAlertsAndReportsToRepository(app);

        assertFalse(prefs.getString("komunikatyReportsData", "").contains("Dziura"));
        // reset() clears the in-memory set so the count reflects only what the reload reads.
        OstrzegatorData.reportSet.reset();
        OstrzegatorData.loadReportsFromRepository();
        assertEquals(0, OstrzegatorData.reportSet.size());
    }

    @Test
    public void placeNameWithAPipeReadsBack() {
        OstrzegatorApplication.init(app);
        Geoplace g = new Geoplace();
        // The name holds '|', which also separates fields in the stored line, and must still read
        // back as one place with its name and longitude intact.
        g.name = "Dom|działka";
        g.lat = 52.2297;
        g.lon = 21.0122;
        g.zoom = 12;
        OstrzegatorApplication.geoplaceSet.add(g);
        OstrzegatorApplication.saveGeoplacesToRepository();

        OstrzegatorApplication.geoplaceSet.fromString(prefs.getString("komunikatyGeoplaces", ""));

        assertEquals(1, OstrzegatorApplication.geoplaceSet.size());
        assertEquals("Dom|działka", OstrzegatorApplication.geoplaceSet.get(0).name);
        assertEquals(21.0122, OstrzegatorApplication.geoplaceSet.get(0).lon, 1e-9);
    }

    @Test
    public void placeEditorKeepsItsMapAfterAPause() throws Exception {
        ActivityController<Activity_Geoplace> screen = Robolectric.buildActivity(Activity_Geoplace.class).setup();
        Activity_Geoplace place = screen.get();
        GoogleMap gm = map(place, R.id.geoplace_map);

        // The pause and resume fall between map setup and its use; the map must still take the
        // click, and the save uses the clicked point.
        screen.pause().resume();
        idle();
        gm.click(new LatLng(52.2297, 21.0122));
        ((EditText) place.findViewById(R.id.geoplace_editText_Name)).setText("Dom");
        place.button_onOk(place.findViewById(R.id.geoplace_button_Save));

        // The saved line carries the clicked point and a zoom of 5.0.
        assertEquals("Dom|52.2297|21.0122|5.0", prefs.getString("komunikatyGeoplaces", ""));
        assertTrue(place.isFinishing());
        // Joining the checking thread lets the work started by the save end before the next test
        // resets the statics.
        OstrzegatorApplication.checkingThread.join();
    }

    /**
     * Finds live threads whose current stack holds a frame of Activity_Main's ClockUpdaterThread,
     * so a test can pick out the clock thread without a handle to it.
     */
    private static Set<Thread> clocks() {
        Set<Thread> clocks = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement e : t.getValue())
                if (e.getClassName().endsWith("Activity_Main$ClockUpdaterThread")) clocks.add(t.getKey());
        return clocks;
    }

    @Test
    public void mainScreensClockEndsWithIt() throws Exception {
        Set<Thread> before = clocks();
        ActivityController<Activity_Main> main = Robolectric.buildActivity(Activity_Main.class).setup();
        Thread clock = null;
        // Polls up to 100 times, 20 ms apart (about 2 s in all), for a clock thread that was not
        // running before the screen started.
        for (int i = 0; i < 100 && clock == null; i++) {
            Set<Thread> now = clocks();
            now.removeAll(before);
            if (!now.isEmpty()) clock = now.iterator().next();
            else Thread.sleep(20);
        }
        assertNotNull(clock);

        // Destroying the screen must end the clock; the join waits up to 2 s and the thread must
        // then be dead.
        main.pause().stop().destroy();

        clock.join(2000);
        assertFalse(clock.isAlive());
    }
}
