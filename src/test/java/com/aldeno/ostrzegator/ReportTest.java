/*
 * Checks which report categories the category list offers for the device's position, and how the
 * report screen builds its form from one category record. Records are written straight to
 * repository/reportCategories in the field layout given above the constants, then opened with
 * report(…). The tests cover the location filter and periodic refresh, and the optional phone,
 * e-mail, location, diagnostics and photo inputs. They also cover each category's own
 * requirements, the camera round trip, dialling, leaving with unsaved text, and a send received by
 * a local FeedServer.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import server.FeedServer;

/** The report categories available here, and the report screen: its inputs, requirements, photo, call and send. */
public class ReportTest extends AppTest {
    // id|active|title|body|lang_country|lang_iso2|phone|radius|cnt|[lat|lng]*cnt|location|contact|photo|
    static final String OTHER = "13|1|Problem z aplikacją|Zgłoś błąd aplikacji.|PL|pl||0|0|0|0|0|";
    /**
     * WATER has phone 994 and radius 12000. Its one point, 511079,170385, is 51.1079, 17.0385
     * scaled by 10000. It requires location and photo but not contact.
     */
    static final String WATER = "21|1|Awaria wodociągowa|Zgłoś brak wody.|PL|pl|994|12000|1|511079|170385|1|0|1|";
    /**
     * ROADS has no phone and four points spanning 52–53° N and 20–21° E, and no requirements.
     */
    static final String ROADS = "22|1|Drogi|Dziura w jezdni.|PL|pl||0|4|520000|200000|520000|210000|530000|210000|530000|200000|0|0|0|";
    /**
     * CLOSED has active flag 0 and is otherwise placed like WATER.
     */
    static final String CLOSED = "23|0|Zamknięta|Nieczynna.|PL|pl||12000|1|511079|170385|0|0|0|";
    /**
     * ALL_REQUIRED has no phone and no points, and requires location, contact and photo.
     */
    static final String ALL_REQUIRED = "30|1|Zgłoszenie|Opis.|PL|pl||0|0|1|1|1|";

    private void reportCategories(String... records) {
        // Replaces the category file with one record per line and stamps repository/updateTime
        // with the current time in milliseconds.
        Tools.saveStringToFile(app, "repository/reportCategories", String.join("\n", records) + "\n", false);
        Tools.saveStringToFile(app, "repository/updateTime", "" + System.currentTimeMillis(), false);
    }

    private static List<String> names(Activity list) {
        return texts(laidOut(list, R.id.ReportCategoryList_RecyclerView), R.id.ReportCategoryListCard_Name);
    }

    /**
     * Returns the extras the camera screen answers with: a JPEG of a size × (size + 10) bitmap,
     * marked present, with orientation 0.
     */
    private static Intent photo(int size) {
        Bitmap b = Bitmap.createBitmap(size, size + 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
        return new Intent().putExtra("returnImagePresent", true).putExtra("returnImage", jpeg.toByteArray()).putExtra("returnImageOrientation", 0);
    }

    @Test
    public void listMenuOpensCategoriesAvailableHereAndTapOpensReport() {
        installed();
        reportCategories(WATER, ROADS, CLOSED, OTHER);
        // The device sits on WATER's point, outside ROADS's area.
        deviceAt(51.1079, 17.0385);
        Activity_MessageList messages = startList();
        messages.onMenuClick(null);
        messages.onReportClick(null);
        Intent opened = shadowOf(messages).getNextStartedActivity();
        assertEquals(Activity_ReportCategoryList.class.getName(), opened.getComponent().getClassName());

        ActivityController<Activity_ReportCategoryList> c = Robolectric.buildActivity(Activity_ReportCategoryList.class, opened).setup();
        Activity_ReportCategoryList list = c.get();

        // CLOSED is inactive and ROADS does not cover the device, so OTHER (which has no points)
        // and WATER remain.
        assertEquals(List.of("Problem z aplikacją", "Awaria wodociągowa"), names(list));
        assertEquals(html(R.string.Liczba_kategorii_zgłoszeń, 2, app.getString(R.string.kategoria2)), text(list, R.id.ReportCategoryList_HeaderSubtitle));

        ((RecyclerView) list.findViewById(R.id.ReportCategoryList_RecyclerView)).getChildAt(1).performClick();
        // Row 1 is WATER; tapping it starts the report screen for that category.
        Intent report = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_Report.class.getName(), report.getComponent().getClassName());
        Activity_Report screen = Robolectric.buildActivity(Activity_Report.class, report).setup().get();
        assertEquals("Awaria wodociągowa", text(screen, R.id.Report_HeaderSubtitle));
        assertEquals("Zgłoś brak wody.", text(screen, R.id.Report_Body));
        c.pause();
    }

    @Test
    public void categoryListRefreshesEvery5sWithItsEmptyStates() {
        ActivityController<Activity_ReportCategoryList> c = Robolectric.buildActivity(Activity_ReportCategoryList.class).setup();
        Activity_ReportCategoryList list = c.get();
        // With no category file yet, the screen shows the empty-database text, shows the empty
        // panel and hides the list.
        assertEquals(html(R.string.Brak_kategorii_raportów_pusta_baza), text(list, R.id.ReportCategoryList_EmptyInfo));
        assertEquals(View.VISIBLE, list.findViewById(R.id.ReportCategoryList_EmptyInfoLayout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.ReportCategoryList_RecyclerView).getVisibility());

        reportCategories(ROADS, OTHER);
        // Waits for the periodic refresh to pick up the new file without the screen being
        // reopened.
        until(() -> list.findViewById(R.id.ReportCategoryList_RecyclerView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, list.findViewById(R.id.ReportCategoryList_RecyclerView).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.ReportCategoryList_EmptyInfoLayout).getVisibility());
        // With no device position only OTHER is listed; ROADS needs a position inside its area.
        assertEquals(List.of("Problem z aplikacją"), names(list));

        // 52.5, 20.5 lies inside ROADS's four points, so a later refresh adds it as the second
        // row.
        deviceAt(52.5, 20.5);
        until(() -> names(list).size() == 2);
        assertEquals(List.of("Problem z aplikacją", "Drogi"), names(list));
        assertEquals(html(R.string.Liczba_kategorii_zgłoszeń, 2, app.getString(R.string.kategoria2)), text(list, R.id.ReportCategoryList_HeaderSubtitle));
        c.pause();

        reportCategories(CLOSED);
        ActivityController<Activity_ReportCategoryList> none = Robolectric.buildActivity(Activity_ReportCategoryList.class).setup();
        // With only an inactive category on file, the screen uses the no-categories text rather
        // than the empty-database one.
        assertEquals(html(R.string.Brak_kategorii_raportów), text(none.get(), R.id.ReportCategoryList_EmptyInfo));
        none.pause();
    }

    @Test
    public void phoneAndEmailInputsAppearWhenTickedAndAreValidated() {
        Activity_Report r = report(OTHER);
        CheckBox phone = r.findViewById(R.id.Report_AppendPhone_CheckBox);
        CheckBox email = r.findViewById(R.id.Report_AppendEmail_CheckBox);
        // For OTHER the diagnostics option is shown, while the photo option and the requirements
        // line are hidden.
        assertEquals(View.VISIBLE, r.findViewById(R.id.Report_AppendDiagLayout).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.Report_AppendPhoto_Layout).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.Report_Requires).getVisibility());

        ((View) phone.getParent()).performClick();
        // Tapping the checkbox's parent row ticks it, shows the phone input and switches the label
        // to its colon form.
        assertTrue(phone.isChecked());
        assertEquals(View.VISIBLE, r.findViewById(R.id.Report_AppendPhone_Input).getVisibility());
        assertEquals(app.getString(R.string.numer_telefonu_), text(r, R.id.Report_AppendPhone_Label));

        // Errors are collected rather than stopping at the first: the missing description and the
        // missing phone appear together, separated by a blank line.
        r.onSendClick(null);
        assertEquals(app.getString(R.string.Proszę_wpisać_opis_zgłoszenia) + "\n\n" + app.getString(R.string.Proszę_wpisać_numer_telefonu), toastText().trim());

        email.performClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.Report_AppendEmail_Input).getVisibility());
        ((EditText) r.findViewById(R.id.Report_Input)).setText("Aplikacja się zamyka.");
        ((EditText) r.findViewById(R.id.Report_AppendPhone_Input)).setText("600100200");
        r.onSendClick(null);
        // With description and phone filled in, only the e-mail error is left, and the sending
        // overlay stays hidden.
        assertEquals(app.getString(R.string.Proszę_wpisać_adres_email), toastText().trim());
        assertEquals(View.GONE, r.findViewById(R.id.Report_Sending).getVisibility());

        // Unticking hides the input again and restores the plain label.
        phone.performClick();
        assertEquals(View.GONE, r.findViewById(R.id.Report_AppendPhone_Input).getVisibility());
        assertEquals(app.getString(R.string.numer_telefonu), text(r, R.id.Report_AppendPhone_Label));
    }

    @Test
    public void categoryRequirementsAreListedAndEnforced() {
        Activity_Report r = report(ALL_REQUIRED);
        // Each requirement appears on its own line, indented by one space, inside the requirements
        // string.
        assertEquals(app.getString(R.string.wymagania_obsługującego_zgłoszenie, "\n " + app.getString(R.string.wymagania_zdjęcie)
                + "\n " + app.getString(R.string.wymagania_lokalizacja) + "\n " + app.getString(R.string.wymagania_kontakt)), text(r, R.id.Report_Requires));

        ((EditText) r.findViewById(R.id.Report_Input)).setText("Opis zdarzenia");
        r.onSendClick(null);
        // With the description filled in, all three unmet requirements are listed after the
        // wymagania_ heading.
        assertEquals(app.getString(R.string.wymagania_) + "\n" + app.getString(R.string.wymagania_brak_zdjęcia) + "\n"
                + app.getString(R.string.wymagania_brak_lokalizacji) + "\n" + app.getString(R.string.wymagania_brak_kontaktu), toastText().trim());

        ((CheckBox) r.findViewById(R.id.Report_AppendLocation_CheckBox)).performClick();
        ((CheckBox) r.findViewById(R.id.Report_AppendEmail_CheckBox)).performClick();
        r.onSendClick(null);
        // Ticking location and e-mail meets those two requirements, but the empty e-mail field
        // adds its own error ahead of the photo requirement.
        assertEquals(app.getString(R.string.Proszę_wpisać_adres_email) + "\n" + app.getString(R.string.wymagania_) + "\n"
                + app.getString(R.string.wymagania_brak_zdjęcia), toastText().trim());
        ((EditText) r.findViewById(R.id.Report_AppendEmail_Input)).setText("jan@example.com");
        r.onSendClick(null);
        // The photo is the only unmet requirement left, so no send starts.
        assertEquals(app.getString(R.string.wymagania_) + "\n" + app.getString(R.string.wymagania_brak_zdjęcia), toastText().trim());
        assertEquals(View.GONE, r.findViewById(R.id.Report_Sending).getVisibility());
    }

    @Test
    public void photoThroughCameraWithThumbnailPreviewDeleteAndRetake() {
        Activity_Report r = report(WATER);
        ShadowActivity sr = shadowOf(r);
        CheckBox cb = r.findViewById(R.id.Report_AppendPhoto_CheckBox);
        ImageView thumb = r.findViewById(R.id.Report_AppendPhoto_Image);

        cb.performClick();
        // The first tick asks for CAMERA; the denial passed back below unticks the box again.
        assertEquals(Manifest.permission.CAMERA, sr.getLastRequestedPermission().requestedPermissions[0]);
        r.onRequestPermissionsResult(103, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(cb.isChecked());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cb.performClick();
        // With the permission granted, a tick opens Activity_Camera for a result.
        Intent camera = sr.getNextStartedActivityForResult().intent;
        assertEquals(Activity_Camera.class.getName(), camera.getComponent().getClassName());
        // A result without an image leaves the box unticked and the thumbnail hidden.
        sr.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("returnImagePresent", false));
        assertFalse(cb.isChecked());
        assertEquals(View.GONE, thumb.getVisibility());

        cb.performClick();
        sr.receiveResult(sr.getNextStartedActivityForResult().intent, Activity.RESULT_OK, photo(40));
        assertTrue(cb.isChecked());
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // A 40 × 50 photo gives a thumbnail 50 wide; the 60 × 70 retake below gives 70.
        assertEquals(50, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        thumb.performClick();
        // Tapping the thumbnail opens the full preview, swaps the subtitle and hides the send
        // icon.
        assertEquals(View.VISIBLE, r.findViewById(R.id.Report_ImageFull).getVisibility());
        assertEquals(app.getString(R.string.podgląd_zdjęcia), text(r, R.id.Report_HeaderSubtitle));
        assertEquals(View.GONE, r.findViewById(R.id.Report_HeaderSendIcon).getVisibility());
        // Retaking closes the preview, restores the category title and starts the camera again.
        r.onPhotoAgainClick(null);
        assertEquals(View.GONE, r.findViewById(R.id.Report_ImageFull).getVisibility());
        assertEquals("Awaria wodociągowa", text(r, R.id.Report_HeaderSubtitle));
        sr.receiveResult(sr.getNextStartedActivityForResult().intent, Activity.RESULT_OK, photo(60));
        assertEquals(70, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        r.onBackPressed();
        // With a photo attached, back asks before leaving.
        assertEquals(View.VISIBLE, r.findViewById(R.id.Report_YesNoDialog).getVisibility());
        r.onNoClick(null);

        thumb.performClick();
        // Deleting from the preview unticks the box and hides the thumbnail; with nothing entered,
        // back then finishes at once.
        r.onPhotoDelClick(null);
        assertEquals(View.GONE, r.findViewById(R.id.Report_ImageFull).getVisibility());
        assertFalse(cb.isChecked());
        assertEquals(View.GONE, thumb.getVisibility());
        r.onBackPressed();
        assertTrue(r.isFinishing());
    }

    @Test
    public void callButtonDialsTheCategoryPhone() {
        Activity_Report r = report(WATER);
        // WATER has a phone, so the phone info is shown, and its diagnostics option is hidden.
        assertEquals(View.VISIBLE, r.findViewById(R.id.Report_PhoneInfo).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.Report_AppendDiagLayout).getVisibility());
        r.findViewById(R.id.Report_HeaderPhoneIcon).performClick();
        Intent dial = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The intent only opens the dialer, using WATER's phone field, 994.
        assertEquals("tel:994", dial.getDataString());

        // OTHER's empty phone field hides the call icon.
        assertEquals(View.GONE, report(OTHER).findViewById(R.id.Report_HeaderPhoneIcon).getVisibility());
    }

    @Test
    public void leavingWithTextAsksFirst() {
        Activity_Report brief = report(OTHER);
        ((EditText) brief.findViewById(R.id.Report_Input)).setText("abc");
        brief.onBackPressed();
        // A three-character text is abandoned without the dialog.
        assertTrue(brief.isFinishing());

        Activity_Report r = report(OTHER);
        EditText body = r.findViewById(R.id.Report_Input);
        body.setText("Nie działa lista");
        r.onBackPressed();
        assertEquals(View.VISIBLE, r.findViewById(R.id.Report_YesNoDialog).getVisibility());
        // While the dialog is shown the text field is disabled; No re-enables it.
        assertFalse(body.isEnabled());
        assertFalse(r.isFinishing());
        r.onNoClick(null);
        assertEquals(View.GONE, r.findViewById(R.id.Report_YesNoDialog).getVisibility());
        assertTrue(body.isEnabled());
        // The header back button asks the same way that system back does.
        r.onBackClick(null);
        assertEquals(View.VISIBLE, r.findViewById(R.id.Report_YesNoDialog).getVisibility());
        r.onYesClick(null);
        assertTrue(r.isFinishing());
    }

    @Test
    public void sendShowsOverlayAndUploadsWithLocationAndDiagnostics() throws Exception {
        FeedServer srv = feedServer();
        deviceAt(51.1079, 17.0385);
        Activity_Report r = report(OTHER);
        ((EditText) r.findViewById(R.id.Report_Input)).setText("Lista sie nie odswieza");
        ((CheckBox) r.findViewById(R.id.Report_AppendLocation_CheckBox)).performClick();
        ((CheckBox) r.findViewById(R.id.Report_AppendDiag_CheckBox)).performClick();

        // Sending shows the overlay at once; the wait below lasts until the finished upload closes
        // the screen.
        r.findViewById(R.id.Report_HeaderSendIcon).performClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.Report_Sending).getVisibility());
        until(r::isFinishing);

        assertTrue(r.isFinishing());
        assertEquals(1, srv.reports().size());
        // A split limit of -1 keeps trailing empty fields, so every index stays in place.
        String[] f = srv.reports().get(0).split("\\|", -1);
        // Field 0 holds the category id, field 3 the text, fields 6 and 7 the position to six
        // decimals, and field 10 the Base64 diagnostics.
        assertEquals("13", f[0]);
        assertEquals("Lista sie nie odswieza", f[3]);
        assertEquals("51.107900", f[6]);
        assertEquals("17.038500", f[7]);
        // The decoded diagnostics contain the location as a maps link with five decimals.
        assertTrue(new String(Base64.decode(f[10], Base64.DEFAULT), StandardCharsets.UTF_8).contains("location=(https://www.google.pl/maps/place/51.10790,17.03850)"));
        // No repository/reportError file exists after this successful send.
        assertFalse(new File(app.getFilesDir(), "repository/reportError").exists());
    }
}
