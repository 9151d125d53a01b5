/*
 * Drives the place list and the single-place editor through the intents and results they pass to
 * each other, and checks both the screens and the config/places file they share. Each record in
 * that file is name|lat×10000|lng×10000|zoom|. Tests seed the file with savedPlaces and open the
 * editor with open. They then type a name, tap the map, and save or delete. The editor's result
 * goes back to the list through returnTo before rows reads the cards. Address search goes through
 * geocoderOf, which sends the editor's blocking Geocoder lookups to Robolectric's ShadowGeocoder.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.ILocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Activity_PlaceList and Activity_Place, opened as the program opens them. */
public class PlacesTest extends AppTest {

    /**
     * Replaces the whole file (append flag false) with one record per argument, each followed by a
     * newline.
     */
    private void savedPlaces(String... lines) {
        Tools.saveStringToFile(app, "config/places", String.join("\n", lines) + "\n", false);
    }

    /** The place screen; its search timer runs until it pauses after the test. */
    private Activity_Place open(Intent intent) {
        Activity_Place place = startScreen(Activity_Place.class, intent);
        // Idles after start so work posted during creation has run before the test reads views or
        // the map.
        idle();
        return place;
    }

    private static GoogleMap mapOf(Activity_Place p) {
        return mapOf(p, R.id.Place_Map);
    }

    private static void name(Activity_Place p, String name) {
        ((EditText) p.findViewById(R.id.Place_Name)).setText(name);
    }

    /**
     * Returns "name / location" for each card attached to the RecyclerView, in screen order, so it
     * sees what is laid out rather than the whole adapter.
     */
    private static List<String> rows(Activity_PlaceList list) {
        RecyclerView rv = list.findViewById(R.id.PlaceList_RecyclerView);
        // Without an item animator, a deleted card is detached at once instead of staying a child
        // while it animates out, which would inflate getChildCount.
        rv.setItemAnimator(null);
        // Lays the list out first so freshly bound cards exist as children before they are
        // counted.
        laidOut(rv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            rows.add(text(rv.getChildAt(i), R.id.PlaceListCard_Name) + " / " + text(rv.getChildAt(i), R.id.PlaceListCard_Location));
        return rows;
    }

    /**
     * Robolectric's ShadowGeocoder answers Geocoder's listener lookup only; the blocking lookup the
     * screen makes goes to the system's location service, which here never answers. This puts the
     * host's service in for the screen's Geocoder, answering from its ShadowGeocoder.
     */
    private static Geocoder geocoderOf(Activity_Place p, List<String> asked) {
        // Reads the editor's private geoCoder field, so this must run after open has created the
        // screen.
        Geocoder g = ReflectionHelpers.getField(p, "geoCoder");
        // The proxy stands in for the location service interface: forwardGeocode is handled below,
        // and every other call, void or not, returns null.
        Object service = Proxy.newProxyInstance(ILocationManager.class.getClassLoader(), new Class<?>[]{ILocationManager.class}, (proxy, method, args) -> {
            if (method.getName().equals("forwardGeocode")) {
                ForwardGeocodeRequest request = (ForwardGeocodeRequest) args[0];
                IGeocodeCallback callback = (IGeocodeCallback) args[1];
                // Records each query text so a test can check how many lookups the screen started
                // and with what text.
                asked.add(request.getLocationName());
                // Answers through the same Geocoder's listener form, which ShadowGeocoder serves,
                // and passes the addresses or the error message straight to the screen's callback.
                g.getFromLocationName(request.getLocationName(), request.getMaxResults(), new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> addresses) {
                        // The callback's methods declare a checked exception that the listener
                        // methods cannot throw, so it is rethrown unchecked.
                        try { callback.onResults(addresses); } catch (Exception e) { throw new RuntimeException(e); }
                    }
                    @Override public void onError(String message) {
                        try { callback.onError(message); } catch (Exception e) { throw new RuntimeException(e); }
                    }
                });
            }
            return null;
        });
        // Swapping mService after the screen built its Geocoder makes the screen's blocking
        // lookups reach the proxy instead of the system service.
        ReflectionHelpers.setField(g, "mService", service);
        return g;
    }

    private static Address address(String line, double lat, double lng) {
        Address a = new Address(new Locale("pl", "PL"));
        a.setAddressLine(0, line);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    @Test
    public void addedPlaceIsSavedAndListedWithCoordinates() {
        Activity_PlaceList list = Robolectric.buildActivity(Activity_PlaceList.class).setup().get();
        // With no config/places file yet, the list shows its empty-info panel.
        assertEquals(View.VISIBLE, list.findViewById(R.id.PlaceList_EmptyInfoLayout).getVisibility());

        list.onAddClick(null);
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        // -1 is the index the list sends for a new place, and the editor answers with its add-mode
        // subtitle.
        assertEquals(-1, add.intent.getIntExtra("placeIndex", 0));
        Activity_Place place = open(add.intent);
        assertEquals("Dodanie miejsca", text(place, R.id.Place_HeaderSubtitle));
        name(place, "Dom");
        // Tapping the map places the marker that a save requires.
        mapOf(place).click(new LatLng(52.2297, 21.0122));
        place.onSaveClick(null);

        assertTrue(place.isFinishing());
        assertEquals("Zapisano miejsce Dom.", toastText());
        // Coordinates are stored times 10000, so 52.2297 becomes 522297 and 21.0122 becomes
        // 210122; the zoom field after them is not checked here.
        assertTrue(Tools.loadOneLineFromFile(app, "config/places").startsWith("Dom|522297|210122|"));
        // Hands the editor's result back to the list; the row assertions below depend on this
        // step.
        returnTo(list, add, place);
        // Shown as degrees, minutes and seconds: 0.2297° × 60 = 13.782′, and 0.782′ × 60 = 46.92″,
        // giving 52° 13' 46.92".
        assertEquals(List.of("Dom / 52° 13' 46.92\" N,21° 0' 43.92\" E"), rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.PlaceList_EmptyInfoLayout).getVisibility());
        assertEquals("Twoje miejsca: 1 miejsce", text(list, R.id.PlaceList_HeaderSubtitle));
        list.onBackClick(null);
        // Leaving the list after a change returns placesChanged = true to the screen that opened
        // it.
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("placesChanged", false));
    }

    @Test
    public void nameWithTheRecordSeparatorIsListedAsTyped() {
        Activity_Place place = open(new Intent(app, Activity_Place.class).putExtra("placeIndex", -1));
        // "|" also separates fields in config/places, so this name must be stored in a form that
        // reads back unchanged.
        name(place, "Dom | ogród");
        mapOf(place).click(new LatLng(52.2297, 21.0122));
        place.onSaveClick(null);

        Activity_PlaceList list = Robolectric.buildActivity(Activity_PlaceList.class).setup().get();
        // The list shows the name exactly as typed, so the separator survived the save and the
        // reload.
        assertEquals(List.of("Dom | ogród / 52° 13' 46.92\" N,21° 0' 43.92\" E"), rows(list));
        Activity_Place again = open(new Intent(app, Activity_Place.class).putExtra("placeIndex", -1));
        name(again, "Dom | ogród");
        mapOf(again).click(new LatLng(50.0614, 19.9366));
        again.onSaveClick(null);
        // The taken-name check matches the decoded name, so the same name at a different point is
        // refused.
        assertEquals("Miejsce o tej nazwie jest już zdefiniowane.", toastText());
    }

    @Test
    public void saveChecksNameMarkerAndTakenName() {
        savedPlaces("Dom|522297|210122|12.0|");
        Intent add = new Intent(app, Activity_Place.class).putExtra("placeIndex", -1);
        Activity_Place place = open(add);

        // The checks run in a fixed order: empty name first, then missing marker, then taken name.
        // Each failure only shows a toast.
        place.onSaveClick(null);
        assertEquals("Proszę podać nazwę miejsca.", toastText());
        name(place, "Praca");
        place.onSaveClick(null);
        assertEquals("Proszę wskazać miejsce na mapie.", toastText());
        // Spaces around the name are trimmed before the comparison, so " Dom " collides with the
        // stored "Dom".
        name(place, " Dom ");
        mapOf(place).click(new LatLng(50.0614, 19.9366));
        place.onSaveClick(null);
        assertEquals("Miejsce o tej nazwie jest już zdefiniowane.", toastText());
        // A refused save keeps the screen open and leaves the file as it was, apart from the
        // trailing newline that the assertion trims.
        assertFalse(place.isFinishing());
        assertEquals("Dom|522297|210122|12.0|", Tools.loadStringFromFile(app, "config/places").trim());

        // the edited place's own name is not taken
        Activity_Place edit = open(new Intent(app, Activity_Place.class).putExtra("placeIndex", 0));
        // Saving the loaded place without edits passes the name check, because the place's own
        // record is not counted as taken.
        edit.onSaveClick(null);
        assertTrue(edit.isFinishing());
        assertEquals("Zapisano miejsce Dom.", toastText());
    }

    @Test
    public void tappedPlaceOpensForEditingAndSavesChanges() {
        savedPlaces("Praca|500614|199366|14.0|", "Dom|522297|210122|12.0|");
        Activity_PlaceList list = Robolectric.buildActivity(Activity_PlaceList.class).setup().get();
        // The list shows Dom first although the file stores Praca first. For Praca, 0.0614 × 60 =
        // 3.684′, and 0.684′ × 60 = 41.04″.
        assertEquals(List.of("Dom / 52° 13' 46.92\" N,21° 0' 43.92\" E", "Praca / 50° 3' 41.04\" N,19° 56' 11.76\" E"), rows(list));

        ((RecyclerView) list.findViewById(R.id.PlaceList_RecyclerView)).getChildAt(1).performClick();
        // The card tapped above is row 1, which is Praca; the editor is built from the intent the
        // list started.
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        Activity_Place place = open(edit.intent);
        assertEquals("Praca", text(place, R.id.Place_Name));
        // The marker sits on the stored coordinates, and the camera uses the record's zoom of
        // 14.0.
        LatLng marker = mapOf(place).getMarkers().get(0).getPosition();
        assertEquals(50.0614, marker.latitude, 1e-9);
        assertEquals(19.9366, marker.longitude, 1e-9);
        assertEquals(14f, mapOf(place).getCameraPosition().zoom, 0.001);
        // In edit mode the header shows the delete icon.
        assertEquals(View.VISIBLE, place.findViewById(R.id.Place_HeaderDelIcon).getVisibility());

        name(place, "Biuro");
        mapOf(place).click(new LatLng(50.0700, 19.9400));
        place.onSaveClick(null);

        // The returned index is 0, Praca's position in the file, not its row 1 on screen.
        assertEquals(0, shadowOf(place).getResultIntent().getIntExtra("placeIndex", -1));
        returnTo(list, edit, place);
        // 50.07 gives 0.07 × 60 = 4.2′, and 0.2′ × 60 = 12″, which is shown without decimals as
        // 12".
        assertEquals(List.of("Biuro / 50° 4' 12\" N,19° 56' 24\" E", "Dom / 52° 13' 46.92\" N,21° 0' 43.92\" E"), rows(list));
        // The edit replaced Praca's record at the same position, kept zoom 14.0, and left Dom's
        // record after it.
        assertTrue(Tools.loadStringFromFile(app, "config/places").startsWith("Biuro|500700|199400|14.0|\nDom|522297|210122|12.0|"));
    }

    @Test
    public void addressSearchShowsUpToFiveResultsAndTapMovesMarker() {
        Activity_Place place = open(new Intent(app, Activity_Place.class).putExtra("placeIndex", -1));
        List<String> asked = new ArrayList<>();
        List<Address> found = new ArrayList<>();
        // Six addresses with latitudes 52.221 to 52.226, one more than the five result rows.
        for (int i = 1; i <= 6; i++) found.add(address("Marszałkowska " + i + ", Warszawa", 52.22 + i / 1000.0, 21.01));
        // Must come after open, because geocoderOf reads the Geocoder the screen has already
        // created.
        shadowOf(geocoderOf(place, asked)).setFromLocation(found);

        assertEquals(View.VISIBLE, place.findViewById(R.id.Place_SearchShow).getVisibility());
        place.onSearchShow(null);
        assertEquals(View.VISIBLE, place.findViewById(R.id.Place_SearchLayout).getVisibility());
        ((EditText) place.findViewById(R.id.Place_Search)).setText("Marszałkowska");
        // Typing only schedules the lookup; idling 1.5 s lets the screen's search timer run it.
        idleFor(1500);

        // Exactly one query, with the typed text, reached the service for this input.
        assertEquals(List.of("Marszałkowska"), asked);
        int[] ids = {R.id.Place_Result0, R.id.Place_Result1, R.id.Place_Result2, R.id.Place_Result3, R.id.Place_Result4};
        // The first five addresses fill the five rows in order; the sixth is not shown.
        for (int i = 0; i < 5; i++) {
            TextView row = place.findViewById(ids[i]);
            assertEquals(View.VISIBLE, row.getVisibility());
            assertEquals("Marszałkowska " + (i + 1) + ", Warszawa", row.getText().toString());
        }
        // Result2 is the third address, i = 3, so its latitude is 52.22 + 3/1000 = 52.223.
        place.onResultClick(place.findViewById(R.id.Place_Result2));

        assertEquals(new LatLng(52.223, 21.01), mapOf(place).getMarkers().get(0).getPosition());
        assertEquals(new LatLng(52.223, 21.01), mapOf(place).getCameraPosition().target);
        assertEquals(View.GONE, place.findViewById(R.id.Place_SearchLayout).getVisibility());
        name(place, "Centrum");
        place.onSaveClick(null);
        // 52.223 × 10000 = 522230, and 21.01 × 10000 = 210100.
        assertTrue(Tools.loadOneLineFromFile(app, "config/places").startsWith("Centrum|522230|210100|"));
    }

    @Test
    public void listDeletesOnlyAfterYes() {
        savedPlaces("Dom|522297|210122|12.0|", "Praca|500614|199366|14.0|");
        // Setting 13 is given GESTURE_DELETE; with it, a long press on a card opens the yes/no
        // dialog asserted below.
        Settings.setInt(app, 13, Settings.GESTURE_DELETE);
        // Setting 5 is the only-places mode named in the last assertion; it starts switched on.
        Settings.setBool(app, 5, true);
        Activity_PlaceList list = Robolectric.buildActivity(Activity_PlaceList.class).setup().get();
        View dialog = list.findViewById(R.id.PlaceList_YesNoDialog);
        // Lays out the list so that getChildAt below finds the cards.
        rows(list);

        ((RecyclerView) list.findViewById(R.id.PlaceList_RecyclerView)).getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // No hides the dialog, and both places stay.
        list.onNoClick(null);
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(2, rows(list).size());

        ((RecyclerView) list.findViewById(R.id.PlaceList_RecyclerView)).getChildAt(0).performLongClick();
        // Yes deletes the long-pressed first row, Dom, from both the list and the file.
        list.onYesClick(null);
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(List.of("Praca / 50° 3' 41.04\" N,19° 56' 11.76\" E"), rows(list));
        assertEquals("Praca|500614|199366|14.0|", Tools.loadStringFromFile(app, "config/places").trim());

        ((RecyclerView) list.findViewById(R.id.PlaceList_RecyclerView)).getChildAt(0).performLongClick();
        list.onYesClick(null);
        // Deleting the last place leaves the file empty, brings back the empty panel and switches
        // setting 5 off.
        assertEquals("", Tools.loadStringFromFile(app, "config/places").trim());
        assertEquals(View.VISIBLE, list.findViewById(R.id.PlaceList_EmptyInfoLayout).getVisibility());
        assertFalse("only-places mode is off without places", Settings.getBool(app, 5));
    }

    @Test
    public void placeScreenDeletesOnlyAfterYes() {
        savedPlaces("Dom|522297|210122|12.0|", "Praca|500614|199366|14.0|");
        // Index 1 is Praca, the second record.
        Activity_Place place = open(new Intent(app, Activity_Place.class).putExtra("placeIndex", 1));
        View dialog = place.findViewById(R.id.Place_YesNoDialog);

        // Delete only opens the dialog; nothing is removed until Yes.
        place.onDelClick(null);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals("Czy na pewno chcesz usunąć to miejsce?", text(place, R.id.Place_YesNoText));
        place.onNoClick(null);
        assertEquals(View.GONE, dialog.getVisibility());
        assertFalse(place.isFinishing());

        place.onDelClick(null);
        place.onYesClick(null);
        assertTrue(place.isFinishing());
        assertEquals("Dom|522297|210122|12.0|", Tools.loadStringFromFile(app, "config/places").trim());
        Intent result = shadowOf(place).getResultIntent();
        assertTrue(result.getBooleanExtra("placesChanged", false));
        // Only Dom remains, and the result carries placesChanged and placeIndex -1.
        assertEquals(-1, result.getIntExtra("placeIndex", 0));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        Activity_Place place = open(new Intent(app, Activity_Place.class).putExtra("placeIndex", -1));
        View dialog = place.findViewById(R.id.Place_YesNoDialog);
        // A typed name alone counts as an unsaved change.
        name(place, "Dom");

        place.onBackClick(null);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals("Czy na pewno nie chcesz zapisać miejsca?", text(place, R.id.Place_YesNoText));
        // System back while the dialog is shown closes the dialog, not the screen; a second back
        // opens it again.
        place.onBackPressed();
        assertEquals(View.GONE, dialog.getVisibility());
        assertFalse(place.isFinishing());
        place.onBackPressed();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // Yes here means leaving without saving, so the places file is never created.
        place.onYesClick(null);
        assertTrue(place.isFinishing());
        assertFalse(new java.io.File(app.getFilesDir(), "config/places").exists());

        savedPlaces("Dom|522297|210122|12.0|");
        Activity_Place unchanged = open(new Intent(app, Activity_Place.class).putExtra("placeIndex", 0));
        // With nothing changed, back finishes at once without the dialog.
        unchanged.onBackClick(null);
        assertTrue(unchanged.isFinishing());
        Activity_Place moved = open(new Intent(app, Activity_Place.class).putExtra("placeIndex", 0));
        // Moving the marker alone is enough to make back ask.
        mapOf(moved).click(new LatLng(52.3, 21.0));
        moved.onBackClick(null);
        assertEquals(View.VISIBLE, moved.findViewById(R.id.Place_YesNoDialog).getVisibility());
        assertFalse(moved.isFinishing());
    }

    @Test
    public void messagesForAnAddedPlaceShowInTheList() {
        Message m = activeMessage(5, 1, 600, "Awaria wodociągu", 2);
        m.body = "Brak wody.";
        // The message's area is tied to 522297, 210122, the same scaled point used for Dom in the
        // tests above.
        inRange(m, 522297, 210122, 3000);
        installed(record(m));
        Activity_MessageList list = startList();
        RecyclerView messages = list.findViewById(R.id.MessageList_RecyclerView);
        // The message is not listed while no place has been defined.
        assertEquals(0, messages.getAdapter().getItemCount());

        // Follows the user's path: menu, settings, places, add. Each screen is built from the
        // intent its parent started.
        list.onMenuClick(null);
        list.onSettingsClick(null);
        ShadowActivity.IntentForResult toSettings = shadowOf(list).getNextStartedActivityForResult();
        Activity_Settings settings = Robolectric.buildActivity(Activity_Settings.class, toSettings.intent).setup().get();
        settings.onPlacesClick(null);
        ShadowActivity.IntentForResult toPlaces = shadowOf(settings).getNextStartedActivityForResult();
        Activity_PlaceList places = Robolectric.buildActivity(Activity_PlaceList.class, toPlaces.intent).setup().get();
        places.onAddClick(null);
        ShadowActivity.IntentForResult toPlace = shadowOf(places).getNextStartedActivityForResult();
        Activity_Place place = open(toPlace.intent);
        name(place, "Dom");
        // The new place is set a short way off the message's point.
        mapOf(place).click(new LatLng(52.2400, 21.0200));
        place.onSaveClick(null);
        // Results are handed back from child to parent, so each screen sees its child's result
        // before it is closed itself.
        returnTo(places, toPlace, place);
        places.onBackClick(null);
        returnTo(settings, toPlaces, places);
        settings.onBackClick(null);
        returnTo(list, toSettings, settings);

        // After the chain of results, the message list has reloaded and now lists the message.
        assertEquals(1, messages.getAdapter().getItemCount());
        View card = rows(list).get(0);
        assertEquals("Awaria wodociągu", text(card, R.id.MessageListCard_Title));
        TextView detected = card.findViewById(R.id.MessageListCard_PlacesDetected);
        assertNotNull(detected);
        // The card names the saved place the message was matched to.
        assertEquals("Dom", detected.getText().toString());
    }
}
