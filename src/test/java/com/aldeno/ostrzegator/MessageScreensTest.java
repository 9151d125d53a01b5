/*
 * Drives the message detail screen and its map screen end to end under Robolectric. Each test
 * installs messages through AppTest helpers, starts the message list, taps a row and builds
 * Activity_Message from the intent the list started for a result, so the screen gets exactly the
 * extras the list supplies. From there the tests call the screen's click handlers directly and
 * inspect its views, its result intent, the intents it starts and the fake GoogleMap of the map
 * screen. The fields list and shown are set by openFromList, so it must run before a test feeds a
 * result back to the list or compares extras with the shown intent.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Activity_Message and Activity_MessageMap, opened from the list as the program opens them. */
public class MessageScreensTest extends AppTest {

    /** A storm warning for Kraków: two contacts, a 20 km range round the city and a three-point event area. */
    private String storm() {
        Message m = activeMessage(7, 1, 600, "Burza z gradem", 3);
        // The expiry is set later than the start so the screen has an expiry to show, which the
        // first test checks is visible and non-empty.
        m.timeExpires = m.timeStart + 86400;
        m.subtitle = "Ostrzeżenie 2. stopnia";
        m.body = "Możliwe opady gradu.";
        m.advice = "Zostań w domu.";
        m.signature = "IMGW";
        m.placeName = "Kraków";
        m.address = "Małopolska";
        m.contacts = new MessageContact[]{new MessageContact(), new MessageContact()};
        m.contacts[0].typ = "tel";
        m.contacts[0].contact = "+48 123 456 789";
        m.contacts[1].typ = "email";
        m.contacts[1].contact = "biuro@imgw.example.pl";
        // The count is kept apart from the array; with two entries the screen fills the first two
        // contact views and hides the third.
        m.contactsCnt = 2;
        inRange(m, 500614, 199366, 20000);
        // Points are degrees times 10,000, as the map test shows when GeoPoint(501000, 199000)
        // comes back as 50.1, 19.9; these corners give the centre and camera bounds that the map
        // test checks.
        m.placeEvent = new GeoPoint[]{new GeoPoint(500000, 199000), new GeoPoint(501000, 199000), new GeoPoint(500500, 200000)};
        m.placeEventCnt = 3;
        return record(m);
    }

    /** The storm installed, the user's places (one in its range, one far off) and the device standing in Kraków. */
    private void installedStorm() {
        installed(storm());
        Places places = new Places();
        // Dom lies under 1 km north of the range centre, well inside 20 km, while Praca sits in
        // Warszawa far outside it; the detail screen lists only Dom, and the map colours the two
        // markers differently.
        places.addPlace("Dom", 500700, 199400, 12f);
        places.addPlace("Praca", 522297, 210122, 12f);
        places.saveToFile(app);
        GeoTimePoint here = new GeoTimePoint();
        here.lat = 500614;
        here.lng = 199366;
        here.time = System.currentTimeMillis();
        // Putting the last fix at the range centre makes the screen add its own entry for the
        // user's current place ahead of Dom in the detected places.
        Receiver_Location.lastLocation = here;
    }

    /**
     * Kept so a test can hand Activity_Message's result back to this same list.
     */
    private Activity_MessageList list;
    /**
     * The intent the list sent, kept to deliver results against it and to compare its extras with
     * later intents.
     */
    private Intent shown;

    /** Starts the list and taps the row with this title; the list starts Activity_Message for a result. */
    private Activity_Message openFromList(String title) {
        list = startList();
        // The row index comes from the titles the list shows, so the test does not depend on how
        // the list orders messages.
        int row = titlesAfterASecond(list).indexOf(title);
        rows(list).get(row).performClick();
        // Taking the intent from the list, rather than building one, gives the detail screen the
        // same extras the program passes.
        shown = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Activity_Message.class.getName(), shown.getComponent().getClassName());
        // setup() runs the create, start and resume steps, so the views are filled when the
        // activity is returned.
        return Robolectric.buildActivity(Activity_Message.class, shown).setup().get();
    }

    @Test
    public void messageShowsFieldsContactsAndPlacesDetected() {
        installedStorm();

        Activity_Message message = openFromList("Burza z gradem");

        assertEquals("Weather", text(message, R.id.Message_category));
        assertEquals("Burza z gradem", text(message, R.id.Message_title));
        assertEquals("Ostrzeżenie 2. stopnia", text(message, R.id.Message_subtitle));
        assertEquals("Kraków", text(message, R.id.Message_placeName));
        assertEquals("Małopolska", text(message, R.id.Message_address));
        assertEquals("Możliwe opady gradu.", text(message, R.id.Message_body));
        assertEquals("Zostań w domu.", text(message, R.id.Message_advice));
        assertEquals("IMGW", text(message, R.id.Message_signature));
        // The header subtitle carries the message id, 7 here.
        assertTrue(text(message, R.id.Message_HeaderSubtitle).contains("7"));
        assertEquals(app.getString(R.string.data_publikacji_od_), text(message, R.id.Message_timeStartLabel));
        assertEquals(View.VISIBLE, message.findViewById(R.id.Message_timeExpiresLayout).getVisibility());
        assertFalse(text(message, R.id.Message_timeExpires).isEmpty());

        TextView phone = message.findViewById(R.id.Message_contacts0);
        TextView mail = message.findViewById(R.id.Message_contacts1);
        assertEquals(View.VISIBLE, message.findViewById(R.id.Message_contactsLayout).getVisibility());
        // The phone link drops the spaces of the stored number, so '+48 123 456 789' becomes
        // 'tel:+48123456789', while the address keeps its form under mailto:.
        assertEquals("tel:+48123456789", ((Spanned) phone.getText()).getSpans(0, phone.length(), URLSpan.class)[0].getURL());
        assertEquals("mailto:biuro@imgw.example.pl", ((Spanned) mail.getText()).getSpans(0, mail.length(), URLSpan.class)[0].getURL());
        // Only two contacts are set, so the third contact slot stays gone.
        assertEquals(View.GONE, message.findViewById(R.id.Message_contacts2).getVisibility());

        Spanned places = (Spanned) ((TextView) message.findViewById(R.id.Message_placesDetected)).getText();
        // The detected places list the user's current place first and then Dom, joined with '; ';
        // Praca is out of range and left out.
        assertEquals(app.getString(R.string.miejsce_w_którym_jesteś) + "; Dom", places.toString());
        ImageSpan[] icons = places.getSpans(0, places.length(), ImageSpan.class);
        assertEquals(1, icons.length);
        // A single icon span marks the first entry, starting at offset 0.
        assertEquals(0, places.getSpanStart(icons[0]));
    }

    @Test
    public void deleteReturnsMessageDeletedAndListDropsIt() {
        installed(message(1, 1, 3000, "Pierwszy", 2), message(2, 1, 2000, "Drugi", 3));
        Activity_Message message = openFromList("Drugi");

        message.onDelClick(null);

        // Deleting finishes the screen with RESULT_OK and extras naming id 2, and records that id
        // in the persisted deleted set before the list sees any result.
        assertTrue(message.isFinishing());
        Intent result = shadowOf(message).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(message).getResultCode());
        assertTrue(result.getBooleanExtra("messageDeleted", false));
        assertEquals(2, result.getIntExtra("messageId", -1));
        assertTrue(new IdSet(app, "messagesDeleted", true).contains(2));
        assertEquals(app.getString(R.string.Komunikat_usunięty), toastText());

        // Delivering the result through the request the list made is what makes the list drop
        // Drugi, so the check below finds only Pierwszy.
        shadowOf(list).receiveResult(shown, Activity.RESULT_OK, result);

        assertEquals(List.of("Pierwszy"), titlesAfterASecond(list));
    }

    @Test
    public void mapIconOpensMapWithAreasAndPlacesCentred() {
        installedStorm();
        Activity_Message message = openFromList("Burza z gradem");

        message.onMapClick(null);

        // The map screen is started with a plain startActivity, not for a result.
        Intent mapIntent = shadowOf(message).getNextStartedActivity();
        assertEquals(Activity_MessageMap.class.getName(), mapIntent.getComponent().getClassName());
        Activity_MessageMap map = Robolectric.buildActivity(Activity_MessageMap.class, mapIntent).setup().get();
        idle();
        GoogleMap gm = mapOf(map, R.id.MessageMap_Map);

        assertEquals("Burza z gradem", text(map, R.id.MessageMap_title));
        // The first polygon is the 20 km range as a 100-point ring, the second the three-point
        // event area, whose second vertex is GeoPoint(501000, 199000) read as 50.1, 19.9.
        assertEquals(2, gm.getPolygons().size());
        assertEquals(100, gm.getPolygons().get(0).getPoints().size());
        assertEquals(new LatLng(50.1, 19.9), gm.getPolygons().get(1).getPoints().get(1));

        // Markers are keyed by title to read their colour: Dom, inside the range, must be cyan and
        // Praca, outside it, green.
        Map<String, Float> hues = new HashMap<>();
        for (Marker mk : gm.getMarkers())
            hues.put(mk.getTitle(), mk.getIcon().getHue());
        assertEquals(Float.valueOf(BitmapDescriptorFactory.HUE_CYAN), hues.get("Dom"));
        assertEquals(Float.valueOf(BitmapDescriptorFactory.HUE_GREEN), hues.get("Praca"));
        // The first marker is the event area's centre, the mean of its corners: (50.0 + 50.1 +
        // 50.05) / 3 = 50.05 and (19.9 + 19.9 + 20.0) / 3 ≈ 19.9333.
        LatLng centre = gm.getMarkers().get(0).getPosition();
        assertEquals(50.05, centre.latitude, 1e-9);
        assertEquals(19.9333, centre.longitude, 1e-4);

        // The camera is fitted to the event area's extremes, south-west 50.0/19.9 to north-east
        // 50.1/20.0, and with the default settings no map style is set.
        LatLngBounds bounds = gm.getLastCameraUpdate().getBounds();
        assertEquals(new LatLngBounds(new LatLng(50.0, 19.9), new LatLng(50.1, 20.0)), bounds);
        assertNull(gm.getMapStyle());
    }

    @Test
    public void mapTypeButtonSwitchesNormalAndSatellite() {
        installedStorm();
        list = startList();
        // Here the map is reached from the row's own menu in the list, without opening the detail
        // screen.
        rows(list).get(0).findViewById(R.id.MessageListCard_Menu).performClick();
        list.findViewById(R.id.MessageList_MessageMenuMap).performClick();
        Activity_MessageMap map = Robolectric.buildActivity(Activity_MessageMap.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        GoogleMap gm = mapOf(map, R.id.MessageMap_Map);

        // Each press flips the map type, first from normal to satellite and then back.
        map.onMapType(null);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gm.getMapType());
        map.onMapType(null);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, gm.getMapType());
    }

    @Test
    public void darkThemeMapUsesNightStyle() throws Exception {
        installedStorm();
        // The settings are saved before the screens start, so the map screen reads them when it is
        // created.
        Settings.setInt(app, 1, 1);
        Settings.saveSettings(app);
        Activity_Message message = openFromList("Burza z gradem");
        message.onMapClick(null);

        Activity_MessageMap map = Robolectric.buildActivity(Activity_MessageMap.class, shadowOf(message).getNextStartedActivity()).setup().get();
        idle();

        String nightStyle;
        // The expected style is the raw resource itself read as UTF-8, so the map must be handed
        // exactly that JSON.
        try (InputStream in = app.getResources().openRawResource(R.raw.map_night)) {
            nightStyle = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(nightStyle, mapOf(map, R.id.MessageMap_Map).getMapStyle().getJson());
    }

    @Test
    public void ignoreSimilarOpensFilterForTheMessageAndPassesItsChange() {
        installedStorm();
        Activity_Message message = openFromList("Burza z gradem");

        message.onFilterClick(null);

        ShadowActivity.IntentForResult filter = shadowOf(message).getNextStartedActivityForResult();
        assertEquals(Activity_Filter.class.getName(), filter.intent.getComponent().getClassName());
        // The filter screen receives the same message string the list gave the detail screen.
        assertEquals(shown.getStringExtra("message"), filter.intent.getStringExtra("message"));

        // The filter's change flag comes in as a result and reaches the detail screen's own result
        // only once it closes through the back handler.
        shadowOf(message).receiveResult(filter.intent, Activity.RESULT_OK, new Intent().putExtra("filterChanged", true));
        message.onBackClick(null);

        assertTrue(shadowOf(message).getResultIntent().getBooleanExtra("filterChanged", false));
        // Reading with a default of true means the extra must be present and false, not merely
        // missing.
        assertFalse(shadowOf(message).getResultIntent().getBooleanExtra("messageDeleted", true));
    }

    @Test
    public void shareStartsChooserWithShareText() {
        installedStorm();
        Activity_Message message = openFromList("Burza z gradem");

        message.onShareClick(null);

        Intent chooser = shadowOf(message).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.Udostępnij_komunikat), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The share text starts with the share link carrying id 7, then title and subtitle, and
        // further on holds the place line, body, advice, signature and the contacts as 'type:
        // value' lines, ending with the app's closing string.
        assertTrue(text.startsWith("https://www.alerts-share.example/share?id=7\n\nBurza z gradem\nOstrzeżenie 2. stopnia\n\n"));
        assertTrue(text.contains(app.getString(R.string.Komunikat_opublikowano_dla_lokalizacji, "Kraków")));
        assertTrue(text.contains("Możliwe opady gradu.\n\nZostań w domu.\n\nIMGW\n\ntel: +48 123 456 789\nemail: biuro@imgw.example.pl"));
        assertTrue(text.endsWith(app.getString(R.string.Bądź_dobrze_poinformowany)));
    }
}
