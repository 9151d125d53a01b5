/*
 * Opens the warnings, about and privacy-notice screens as the app does and checks their contents
 * and the intents they start. A fresh warnings screen is built after each change to permissions,
 * options 3 and 5 or the places file, and each new one reflects the change. The longer test walks
 * list, warnings, place list and place editor, handing each result back with returnTo. It checks
 * that adding a place clears the last warning, closes the warnings screen and hides the list's
 * warning icon.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/** Activity_Warnings from the list's warning icon, Activity_About from its menu and Activity_Rodo from About. */
public class InfoScreensTest extends AppTest {

    /**
     * Joins the visible warnings into one string in fixed order, so a single assertEquals checks
     * both what is shown and what is hidden.
     */
    private static String shown(Activity_Warnings w) {
        return (w.findViewById(R.id.Warnings_location).getVisibility() == View.VISIBLE ? "location " : "")
                + (w.findViewById(R.id.Warnings_backgroundLocation).getVisibility() == View.VISIBLE ? "background " : "")
                + (w.findViewById(R.id.Warnings_noPlaces).getVisibility() == View.VISIBLE ? "noPlaces" : "");
    }

    private Activity_Warnings warnings() {
        return Robolectric.buildActivity(Activity_Warnings.class, new Intent(app, Activity_Warnings.class)).setup().get();
    }

    @Test
    public void warningsShowWhatAppliesAndCloseWhenNothingDoes() {
        // With option 3 on and no location permission granted, both the location and the no-places
        // warnings show.
        Settings.setBool(app, 3, true);
        Activity_Warnings w = warnings();
        assertEquals("location noPlaces", shown(w));
        assertTrue(text(w, R.id.Warnings_locationInfo).length() > 0);
        assertFalse(w.isFinishing());

        // Fine location alone is not enough: the background-location warning replaces the location
        // one, together with the button to system settings.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        w = warnings();
        assertEquals("background ", shown(w));
        assertEquals(View.VISIBLE, w.findViewById(R.id.Warnings_showSettings).getVisibility());

        Settings.setBool(app, 5, true);
        w = warnings();
        assertEquals("only places are watched, so the device's background location does not matter", "noPlaces", shown(w));
        assertTrue(text(w, R.id.Warnings_noPlacesInfo).length() > 0);

        // One stored place removes the last warning, so the screen finishes as soon as it is set
        // up and reports that places did not change.
        Tools.saveStringToFile(app, "config/places", "Dom|522297|210122|12.0|\n", false);
        w = warnings();
        assertTrue(w.isFinishing());
        assertFalse(shadowOf(w).getResultIntent().getBooleanExtra("placesChanged", true));
    }

    @Test
    public void warningIconOpensWarningsWhoseButtonsLeadToSystemSettingsAndPlaces() {
        installed();
        // Both location permissions plus option 5 leave only the no-places warning, so the icon is
        // shown.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.setBool(app, 5, true);
        ActivityController<Activity_MessageList> listController = Robolectric.buildActivity(Activity_MessageList.class).setup();
        Activity_MessageList list = listController.get();
        View icon = list.findViewById(R.id.MessageList_HeaderWarningIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());

        icon.performClick();
        ShadowActivity.IntentForResult toWarnings = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Activity_Warnings.class.getName(), toWarnings.intent.getComponent().getClassName());
        ActivityController<Activity_Warnings> wc = Robolectric.buildActivity(Activity_Warnings.class, toWarnings.intent).setup();
        Activity_Warnings w = wc.get();

        // The intent opens the system's app details page for this package.
        w.onShowSettings(null);
        Intent system = shadowOf(w).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals(Uri.parse("package:com.aldeno.ostrzegator"), system.getData());

        w.onShowPlaces(null);
        ShadowActivity.IntentForResult toPlaces = shadowOf(w).getNextStartedActivityForResult();
        Activity_PlaceList places = Robolectric.buildActivity(Activity_PlaceList.class, toPlaces.intent).setup().get();
        places.onAddClick(null);
        ShadowActivity.IntentForResult toPlace = shadowOf(places).getNextStartedActivityForResult();
        ActivityController<Activity_Place> pc = Robolectric.buildActivity(Activity_Place.class, toPlace.intent).setup();
        idle();
        Activity_Place place = pc.get();
        ((EditText) place.findViewById(R.id.Place_Name)).setText("Dom");
        // A click on the map picks the place's position before it is saved.
        mapOf(place, R.id.Place_Map).click(new LatLng(52.2297, 21.0122));
        place.onSaveClick(null);
        // Each screen is paused before its child's result is returned and resumed after, as when
        // the user comes back; the warnings screen is found finishing only after this resume.
        pc.pause();
        returnTo(places, toPlace, place);
        places.onBackClick(null);
        wc.pause();
        returnTo(w, toPlaces, places);
        wc.resume();

        assertTrue("no warning is left", w.isFinishing());
        assertTrue(shadowOf(w).getResultIntent().getBooleanExtra("placesChanged", false));
        returnTo(list, toWarnings, w);
        // Pausing and resuming the list is what the icon check follows, after the warnings result
        // has been returned.
        listController.pause().resume();
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void aboutFromMenuShowsVersionContactsAndOpensPrivacyNoticeAndShare() {
        installed();
        Activity_MessageList list = startList();
        list.onMenuClick(null);
        list.onAboutClick(null);
        Intent toAbout = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_About.class.getName(), toAbout.getComponent().getClassName());
        Activity_About about = Robolectric.buildActivity(Activity_About.class, toAbout).setup().get();

        assertEquals("Wersja: 4.0.4.2", text(about, R.id.About_version));
        assertEquals("Android: " + Build.VERSION.RELEASE, text(about, R.id.About_android));
        TextView mail = about.findViewById(R.id.About_contact);
        TextView phone = about.findViewById(R.id.About_contactPhone);
        // Contact lines carry URL spans and a LinkMovementMethod, so tapping them opens the link.
        assertEquals("mailto:kontakt@mail.example", ((Spanned) mail.getText()).getSpans(0, mail.length(), URLSpan.class)[0].getURL());
        assertEquals("tel:+48555010000", ((Spanned) phone.getText()).getSpans(0, phone.length(), URLSpan.class)[0].getURL());
        assertTrue(mail.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(phone.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(text(about, R.id.About_copyright).contains("© " + Calendar.getInstance().get(Calendar.YEAR) + " Aldeno"));

        // The handler is given its own view, as a real click would pass it.
        about.onRodoClick(about.findViewById(R.id.About_rodoLocal));
        Intent toRodo = shadowOf(about).getNextStartedActivity();
        assertEquals(Activity_Rodo.class.getName(), toRodo.getComponent().getClassName());
        Activity_Rodo rodo = Robolectric.buildActivity(Activity_Rodo.class, toRodo).setup().get();
        TextView notice = rodo.findViewById(R.id.Rodo_Text);
        assertTrue(notice.getText().toString().startsWith("Ochrona danych osobowych"));
        assertTrue(notice.getMovementMethod() instanceof LinkMovementMethod);
        rodo.onBackClick(null);
        assertTrue(rodo.isFinishing());

        // Sharing goes through a chooser wrapping a plain-text ACTION_SEND with its own subject
        // and text.
        about.onRecommendClick(about.findViewById(R.id.About_recommend));
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Poleć aplikację znajomym", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.Polecenie_aplikacji), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Aplikacja Ostrzegator", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
