/*
 * Collects a report for the category passed in the launching intent, validates it and uploads it
 * in the background. The report holds a description plus an optional phone number, e-mail, device
 * location, camera photo and diagnostics block. onSendClick packs these into one pipe-delimited
 * string and hands it to the TaskRunner as an Upload_Report task with this activity as the
 * listener. callback_onTaskFinished appends any report returned for resending to a file and closes
 * the screen. The static resendReports later reads that file back and queues one upload per line.
 * The photo bytes, their orientation and the checkbox states survive recreation through the
 * saved-instance Bundle.
 */
package com.aldeno.ostrzegator;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

public class Activity_Report extends Activity implements TaskRunner.TaskFinishedListener<String> {
    /**
     * Request code for Activity_Camera; onActivityResult handles only results that carry this
     * code.
     */
    private static final int ACTIVITY_RESULT_CAMERA = 1;
    private ReportCategory reportCategory;
    private final TaskRunner<String> taskRunner = new TaskRunner<>();
    /**
     * Camera image bytes as returned by Activity_Camera; null means no photo is attached, which
     * both isFilled and onSendClick rely on.
     */
    private byte[] imageData = null;
    /**
     * Rotation in degrees reported by the camera; setImage adds 90 to it before rotating the
     * preview.
     */
    int imageOrientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tools.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        String reportCategoryStr = getIntent().getStringExtra("reportCategory");
        reportCategory = new ReportCategory();
        // The category arrives as one pipe-separated string; split takes a regex, so the pipe must
        // be escaped or every character would become its own element.
        reportCategory.parse(this, reportCategoryStr.split("\\|"), false);

        Tools.setTextOrGone(findViewById(R.id.Report_Body), reportCategory.body);
        // The phone, e-mail and photo widgets start hidden; the saved-state block below re-shows
        // them through the same click handlers the user triggers.
        findViewById(R.id.Report_AppendPhone_Input).setVisibility(View.GONE);
        findViewById(R.id.Report_AppendEmail_Input).setVisibility(View.GONE);
        findViewById(R.id.Report_AppendPhoto_Image).setVisibility(View.GONE);
        findViewById(R.id.Report_HeaderPhoneIcon).setVisibility(reportCategory.phone.length() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.Report_PhoneInfo).setVisibility(reportCategory.phone.length() > 0 ? View.VISIBLE : View.GONE);
        if (reportCategory.reportCategoryId != Const.O_REPORT_CATEGORY_ID/*Inne*/)
            findViewById(R.id.Report_AppendDiagLayout).setVisibility(View.GONE); //Diag info only for "other" category
        else
            findViewById(R.id.Report_AppendPhoto_Layout).setVisibility(View.GONE); //No image for "other" category
        findViewById(R.id.Report_Sending).setVisibility(View.GONE);

        showHideYesNo(false);
        showHideImagePreview(false);

        // On recreation the photo and checkbox states come back from the keys written in
        // onSaveInstanceState. onPhoneClick and onEmailClick are replayed so their inputs become
        // visible again. The photo checkbox is only restored, not replayed, because onPhotoClick
        // would open the camera again.
        if (savedInstanceState != null) {
            imageData = savedInstanceState.getByteArray("imageData");
            imageOrientation = savedInstanceState.getInt("imageOrientation");
            if (imageData != null)
                setImage();
            CheckBox cb_phone = findViewById(R.id.Report_AppendPhone_CheckBox);
            cb_phone.setChecked(savedInstanceState.getBoolean("phoneCheckbox"));
            onPhoneClick(cb_phone);
            CheckBox cb_email = findViewById(R.id.Report_AppendEmail_CheckBox);
            cb_email.setChecked(savedInstanceState.getBoolean("emailCheckbox"));
            onEmailClick(cb_email);
            CheckBox cb_photo = findViewById(R.id.Report_AppendPhoto_CheckBox);
            cb_photo.setChecked(savedInstanceState.getBoolean("photoCheckbox"));
        }

        TextView requirements = findViewById(R.id.Report_Requires);
        if (reportCategory.location_required || reportCategory.contact_required || reportCategory.photo_required) {
            // Builds one line for each requirement the category sets, in the order photo,
            // location, contact, each prefixed by a newline, and passes the result as the format
            // argument of the header string.
            requirements.setText(getString(R.string.wymagania_obsługującego_zgłoszenie,
                                 (reportCategory.photo_required ? "\n " + getString(R.string.wymagania_zdjęcie) : "") +
                                 (reportCategory.location_required ? "\n " + getString(R.string.wymagania_lokalizacja) : "") +
                                 (reportCategory.contact_required ? "\n " + getString(R.string.wymagania_kontakt) : "")));
            requirements.setVisibility(View.VISIBLE);
        } else
            requirements.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The image is stored as raw bytes, so a large photo makes the saved Bundle
        // correspondingly large.
        state.putByteArray("imageData", imageData);
        state.putBoolean("emailCheckbox", ((CheckBox)findViewById(R.id.Report_AppendEmail_CheckBox)).isChecked());
        state.putBoolean("phoneCheckbox", ((CheckBox)findViewById(R.id.Report_AppendPhone_CheckBox)).isChecked());
        state.putBoolean("photoCheckbox", ((CheckBox)findViewById(R.id.Report_AppendPhoto_CheckBox)).isChecked());
        state.putInt("imageOrientation", imageOrientation);
        super.onSaveInstanceState(state);
    }

    /**
     * Back handling in three steps: an open photo preview is closed first, then a filled-in form
     * asks for confirmation, and only an empty form finishes straight away; onBackPressed follows
     * the same order for the hardware key.
     */
    public void onBackClick(View v) {
        if (findViewById(R.id.Report_ImageFull).getVisibility() == View.VISIBLE) //Image preview visible?
                showHideImagePreview(false);
        else if (isFilled())
            showHideYesNo(true);
        else
            finish();
    }

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.Report_ImageFull).getVisibility() == View.VISIBLE) //Image preview visible?
            showHideImagePreview(false);
        else if (isFilled())
            showHideYesNo(true);
        else
            super.onBackPressed();
    }

    /**
     * Returns lowercase hex, two characters per byte. Masking with 0xFF stops a negative byte from
     * sign-extending: byte -89 gives v=167, 167>>>4=10 gives 'a' and 167&0x0F=7 gives '7', so the
     * result is "a7". Without the mask the shift would index outside the 16-entry table. An empty
     * array yields "".
     */
    private String encodeImg (byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars); //chars to utf-16
    }

    /**
     * Collects every validation problem before returning, so a single toast lists them all.
     * Keyboard focus goes to the first empty required field, in the order description, phone,
     * e-mail.
     */
    public void onSendClick(View v) {
        String errors = "";
        boolean setFocus = false;
        EditText ed_body = findViewById(R.id.Report_Input);
        String body_str = ed_body.getText().toString().trim();
        if (body_str.length() == 0) {
            errors += getString(R.string.Proszę_wpisać_opis_zgłoszenia) + "<br/><br/>";
            ed_body.requestFocus();
            setFocus = true;
        }

        String phone_str, email_str, location_str, requirements = "";
        CheckBox cb_photo = findViewById(R.id.Report_AppendPhoto_CheckBox);
        if (reportCategory.photo_required && !cb_photo.isChecked())
            requirements += getString(R.string.wymagania_brak_zdjęcia) + "<br/>";

        GeoPoint geoPoint = null;
        final CheckBox cb_location = findViewById(R.id.Report_AppendLocation_CheckBox);
        // The location is read once here, and the same GeoPoint is reused by the diagnostics
        // block. Both coordinates are divided by 10000.0 and printed with six decimals, so a
        // stored 522297 becomes "52.229700". When unchecked, the two fields become "0|0".
        if (cb_location.isChecked()) {
            geoPoint = new GeoPoint();
            Receiver_Location.getDevLocation(this, geoPoint);
            location_str = String.format(Locale.ENGLISH, "%f|%f", geoPoint.lat/10000.0, geoPoint.lng/10000.0);
        } else
            location_str = "0|0";

        if (reportCategory.location_required && !cb_location.isChecked())
            requirements += getString(R.string.wymagania_brak_lokalizacji) + "<br/>";

        CheckBox cb_phone = findViewById(R.id.Report_AppendPhone_CheckBox);
        EditText ed_phone = findViewById(R.id.Report_AppendPhone_Input);
        if (cb_phone.isChecked()) {
            phone_str = ed_phone.getText().toString().trim();
            if (phone_str.length() == 0) {
                errors += getString(R.string.Proszę_wpisać_numer_telefonu) + "<br/>";
                if (!setFocus) {
                    ed_phone.requestFocus();
                    setFocus = true;
                }
            }
        } else
            phone_str = "";

        CheckBox cb_email = findViewById(R.id.Report_AppendEmail_CheckBox);
        EditText ed_email = findViewById(R.id.Report_AppendEmail_Input);
        if (cb_email.isChecked()) {
            email_str = ed_email.getText().toString().trim();
            if (email_str.length() == 0) {
                errors += getString(R.string.Proszę_wpisać_adres_email) + "<br/>";
                if (!setFocus)
                    ed_email.requestFocus();
            }
        } else
            email_str = "";

        if (reportCategory.contact_required && !cb_phone.isChecked() && !cb_email.isChecked())
            requirements += getString(R.string.wymagania_brak_kontaktu) + "<br/>";

        // Unmet category requirements are listed under their own heading after the plain input
        // errors; they block sending just as empty fields do.
        if (requirements.length()>0)
            errors += getString(R.string.wymagania_) + "<br/>" + requirements;

        if (errors.length() > 0) {
            Tools.toast(this, errors.trim(), Toast.LENGTH_LONG);
            return;
        }

        CheckBox cb_diag = findViewById(R.id.Report_AppendDiag_CheckBox);
        // NO_WRAP keeps the Base64 text free of line breaks. This matters because a report that
        // fails is stored as one line of a file, and resendReports splits that file on newlines.
        String diagnosticsEncoded = cb_diag.isChecked() ? Base64.encodeToString(getDiagnosticsInfo(geoPoint).getBytes(), Base64.NO_WRAP) : "";
        // The photo field always begins with "H|", followed by the hex bytes or nothing, so it
        // occupies two pipe-separated slots either way.
        String image_str = "H|" + (imageData != null ? encodeImg(imageData) : "");

        Tools.hideKeyboard (this);
        findViewById(R.id.Report_Sending).setVisibility(View.VISIBLE);
        // Field order: category id, Unix time in seconds, the URL parameter, the escaped
        // description, phone and e-mail, two location slots, two image slots, and the escaped
        // diagnostics, each ending with a pipe. Location and image text are added without
        // escaping.
        String reportBody = reportCategory.reportCategoryId + "|" +
                            System.currentTimeMillis() / 1000 + "|" +
                            Tools.getUrlXParam(this) + "|" +
                            Tools.escapeFcmStr(body_str) + "|" +
                            Tools.escapeFcmStr(phone_str) + "|" +
                            Tools.escapeFcmStr(email_str) + "|" +
                            location_str + "|" +
                            image_str + "|" +
                            Tools.escapeFcmStr(diagnosticsEncoded) + "|";
        // The upload runs on the TaskRunner with this activity as listener, and the Sending
        // overlay stays visible until callback_onTaskFinished finishes the activity.
        taskRunner.executeAsync(Const.TASK_UPLOAD_REPORT, new Upload_Report(this, true, true, reportBody), this/*callback*/, 0);
    }

    @Override
    public void callback_onTaskFinished(int taskNumber, String reportToResend, Exception exception) {
        if (reportToResend != null) {
            Tools.saveStringToFile(this, "repository/reportError", reportToResend + "\n", true); //needed for resending...
        }
        finish();
    }

    /**
     * Appends one name=value pair followed by a pipe, escaping the value; the boolean variant
     * writes 1 or 0 instead.
     */
    private static void dbgSettingsStr(StringBuilder sb, String valueName, String value) {
        sb.append(valueName).append("=").append(Tools.escapeFcmStr(value)).append('|');
    }

    private static void dbgSettingsBoo(StringBuilder sb, String valueName, boolean value) {
        sb.append(valueName).append("=").append(value?'1':'0').append('|');
    }

    /**
     * Builds the diagnostics block as a string of name=value| pairs. If the widget count cannot be
     * read, the exception text is stored as that value. Any other exception replaces the whole
     * block with a single exception= entry, so sending never fails because of diagnostics.
     */
    private String getDiagnosticsInfo(GeoPoint geoPoint) {
        try {
            StringBuilder sb = new StringBuilder();
            dbgSettingsStr(sb, "android", Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            dbgSettingsStr(sb, "appVersion", Const.APP_VERSION);
            dbgSettingsStr(sb, "device", Build.MANUFACTURER + ", " + Build.MODEL);
            dbgSettingsStr(sb, "density", getResources().getDisplayMetrics().densityDpi + " (" + getResources().getDisplayMetrics().xdpi + " x " + getResources().getDisplayMetrics().ydpi + ") (" +  Tools.getDensityName(getResources().getDisplayMetrics().density) + ")");
            // The location entry is added only when the location checkbox was on, because
            // onSendClick passes null otherwise.
            if (geoPoint != null)
                dbgSettingsStr(sb, "location", "(https://www.google.pl/maps/place/" + String.format(Locale.ENGLISH, "%.5f", geoPoint.lat/10000.0) + "," + String.format(Locale.ENGLISH, "%.5f", geoPoint.lng/10000.0) + ")"); //google maps url
            long lastFullDataDownload = Tools.s2l(Tools.loadOneLineFromFile(this, "config/lastFeed").trim(), 1);
            dbgSettingsStr(sb, "time", Tools.t2s(System.currentTimeMillis()));
            dbgSettingsStr(sb, "lastFullDataDownload", Tools.t2s(lastFullDataDownload));
            Settings.dumpSettings(this, sb);
            dbgSettingsStr(sb, "Locale.getLanguage", Locale.getDefault().getLanguage());
            try {
                dbgSettingsStr(sb, "Widgets on screen", "" + AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, Receiver_Widget.class)).length);
            } catch (Exception ex) {
                dbgSettingsStr(sb, "Widgets on screen", ex.toString());
            }

            dbgSettingsBoo(sb, "permission.CAMERA", Tools.checkPermission(this, Manifest.permission.CAMERA));
            dbgSettingsBoo(sb, "permission.ACCESS_COARSE_LOCATION", Tools.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION));
            dbgSettingsBoo(sb, "permission.ACCESS_FINE_LOCATION", Tools.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));
            dbgSettingsBoo(sb, "permission.ACCESS_BACKGROUND_LOCATION", Tools.checkPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION));

            dbgSettingsStr(sb, "categories", IdSet.getAsStringAndClear_atomic(this, "categoriesSelected", false, false));
            dbgSettingsStr(sb, "places", new Places(this).asString());

            dbgSettingsStr(sb, "filters", new Filters(this).asString());
            return sb.toString();
        } catch (Exception e) {
            return "exception=" + e.toString();
        }
    }

    public void onCheckBoxLayoutClick(View v) {
        Tools.onCheckBoxLayoutClick(v);
    }

    /**
     * Keeps the phone input's visibility and label in step with the checkbox; onCreate calls it
     * after restoring state as well.
     */
    public void onPhoneClick(View v) {
        CheckBox cb_phone = findViewById(R.id.Report_AppendPhone_CheckBox);
        TextView tv_label = findViewById(R.id.Report_AppendPhone_Label);
        if (cb_phone.isChecked()) {
            tv_label.setText(R.string.numer_telefonu_);
            findViewById(R.id.Report_AppendPhone_Input).setVisibility(View.VISIBLE);
        } else {
            tv_label.setText(R.string.numer_telefonu);
            findViewById(R.id.Report_AppendPhone_Input).setVisibility(View.GONE);
        }
    }

    public void onEmailClick(View v) {
        CheckBox cb_email = findViewById(R.id.Report_AppendEmail_CheckBox);
        TextView tv_label = findViewById(R.id.Report_AppendEmail_Label);
        if (cb_email.isChecked()) {
            tv_label.setText(R.string.adres_e_mail_);
            findViewById(R.id.Report_AppendEmail_Input).setVisibility(View.VISIBLE);
        } else {
            tv_label.setText(R.string.adres_e_mail);
            findViewById(R.id.Report_AppendEmail_Input).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the stored text is empty. Otherwise the file is deleted before the uploads
     * are queued. With a listener such as callback_onTaskFinished, reports that fail again are
     * appended to a new file rather than duplicating the lines that were just read.
     */
    static void resendReports(Context context, TaskRunner.TaskFinishedListener<String> callback, TaskRunner<String> taskRunner) {
        String oldVal = Tools.loadStringFromFile(context, "repository/reportError");
        if (oldVal.length() == 0)
            return;

        Tools.removeFile(context, "repository/reportError");
        String[] lines = oldVal.split("\\n");
        for (String line:lines) {
            taskRunner.executeAsync(Const.TASK_UPLOAD_REPORT, new Upload_Report(context, true, true, line), callback, 0);
        }
    }

    /**
     * Unchecking discards the photo. Checking either asks for the camera permission (API 23 and
     * later, when not yet granted) or opens Activity_Camera directly; the permission path resumes
     * in onRequestPermissionsResult.
     */
    public void onPhotoClick(View v) {
        CheckBox cb_photo = findViewById(R.id.Report_AppendPhoto_CheckBox);
        if (!cb_photo.isChecked()) {
            findViewById(R.id.Report_AppendPhoto_Image).setVisibility(View.GONE);
            imageData = null;
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Tools.checkPermission(this, Manifest.permission.CAMERA))
            requestPermissions(new String[] { Manifest.permission.CAMERA }, Const.PERM_REQUEST_CAMERA);
        else
            startActivityForResult(new Intent(this, Activity_Camera.class), ACTIVITY_RESULT_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permsRequestCode == Const.PERM_REQUEST_CAMERA) {
            // A denied or cancelled request arrives with no grant, and the photo checkbox is
            // unchecked so it never shows as ticked without an image.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startActivityForResult(new Intent(this, Activity_Camera.class), ACTIVITY_RESULT_CAMERA);
            else {
                CheckBox cb = findViewById(R.id.Report_AppendPhoto_CheckBox);
                cb.setChecked(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (requestCode == ACTIVITY_RESULT_CAMERA && resultCode == RESULT_OK) {
            // When the camera returns no image, the form is reset to the unchecked, image-less
            // state; a cancelled result with a code other than RESULT_OK is ignored entirely.
            if (!returnIntent.getBooleanExtra("returnImagePresent", false)) {
                runOnUiThread(() -> {
                    CheckBox cb_photo = findViewById(R.id.Report_AppendPhoto_CheckBox);
                    cb_photo.setChecked(false);
                    findViewById(R.id.Report_AppendPhoto_Image).setVisibility(View.GONE);
                    imageData = null;
                });
            } else {
                imageData = returnIntent.getByteArrayExtra("returnImage");
                imageOrientation = returnIntent.getIntExtra("returnImageOrientation", 0);
                setImage();
            }
        }
    }

    /**
     * Decodes imageData and rotates it by the orientation plus 90, modulo 360: an orientation of 0
     * turns 90 degrees, and 270 gives 0, so no turn. The same bitmap fills both the thumbnail and
     * the full preview. Callers must ensure imageData is not null.
     */
    private void setImage() {
        runOnUiThread(() -> {
            Matrix matrix = new Matrix();
            matrix.postRotate((imageOrientation + 90) % 360);
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            Bitmap rotateBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
            ImageView image = findViewById(R.id.Report_AppendPhoto_Image);
            image.setImageBitmap(rotateBitmap);
            image.setVisibility(View.VISIBLE);
            image = findViewById(R.id.Report_ImageFull_Image);
            image.setImageBitmap(rotateBitmap);
        });
    }

    public void onImageClick(View v) {
        showHideImagePreview(true);
    }

    public void onImageFullClick(View v) {
        showHideImagePreview(false);
    }

    /**
     * While the preview is open, the header actions are hidden and the subtitle changes. The phone
     * icon is restored only for categories that have a phone number, so it stays hidden for the
     * rest.
     */
    private void showHideImagePreview(boolean show) {
        View dialog = findViewById(R.id.Report_ImageFull);
        View dialogImageFull = findViewById(R.id.Report_ImageFull);
        dialogImageFull.setVisibility (show ? View.VISIBLE : View.GONE);
        findViewById(R.id.Report_HeaderSendIcon).setVisibility(show ? View.GONE : View.VISIBLE);
        if (reportCategory.phone.length() > 0)
            findViewById(R.id.Report_HeaderPhoneIcon).setVisibility(show ? View.GONE : View.VISIBLE);

        if (show) {
            TextView tvHeader = findViewById(R.id.Report_HeaderSubtitle);
            tvHeader.setText(R.string.podgląd_zdjęcia);
            dialog.announceForAccessibility(getString(R.string.Pokazano_podgląd_zdjęcia_TB));
        } else {
            TextView tvHeader = findViewById(R.id.Report_HeaderSubtitle);
            tvHeader.setText(reportCategory.title);
            dialog.announceForAccessibility (getString(R.string.Schowano_podgląd_zdjęcia_TB));
        }
    }

    /**
     * Clears the photo through onPhotoClick's unchecked branch; onPhotoAgainClick checks the box
     * so the same call opens the camera again.
     */
    public void onPhotoDelClick(View v) {
        showHideImagePreview(false);
        CheckBox cb_photo = findViewById(R.id.Report_AppendPhoto_CheckBox);
        cb_photo.setChecked (false);
        onPhotoClick(cb_photo);
    }

    public void onPhotoAgainClick(View v) {
        showHideImagePreview(false);
        CheckBox cb_photo = findViewById(R.id.Report_AppendPhoto_CheckBox);
        cb_photo.setChecked (true);
        onPhotoClick(cb_photo);
    }

    public void onSendingClick(View v) {
        //block click on background
    }

    public void onCallClick(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + reportCategory.phone));
        startActivity(intent);
    }

    /**
     * Treats the form as worth confirming when any of the three text fields holds more than 3
     * characters after trimming ("abc" does not count, "abcd" does), or when a photo is attached.
     */
    private boolean isFilled() {
        String text;
        EditText ed = findViewById(R.id.Report_Input);
        text = ed.getText().toString().trim();
        if (text.length() > 3)
            return true;

        ed = findViewById(R.id.Report_AppendPhone_Input);
        text = ed.getText().toString().trim();
        if (text.length() > 3)
            return true;

        ed = findViewById(R.id.Report_AppendEmail_Input);
        text = ed.getText().toString().trim();
        if (text.length() > 3)
            return true;

        return imageData != null;
    }

    /**
     * Disables the text inputs while the curtain is up so they cannot be edited underneath it. The
     * announcement is made only on a change from hidden to shown, so repeated show calls and the
     * initial hide in onCreate stay silent.
     */
    private void showHideYesNo(boolean show) {
        ConstraintLayout dialogYesNoCurtain = findViewById(R.id.Report_YesNoDialog);
        boolean dialogShowing = dialogYesNoCurtain.getVisibility() == View.VISIBLE;
        dialogYesNoCurtain.setVisibility (show ? View.VISIBLE : View.GONE);
        ((EditText)findViewById(R.id.Report_Input)).setEnabled (!show);
        ((EditText)findViewById(R.id.Report_AppendPhone_Input)).setEnabled (!show);
        ((EditText)findViewById(R.id.Report_AppendEmail_Input)).setEnabled (!show);
        findViewById(R.id.Report_HeaderSendIcon).setVisibility (show ? View.GONE : View.VISIBLE);
        if (reportCategory.phone.length() > 0)
            findViewById(R.id.Report_HeaderPhoneIcon).setVisibility (show ? View.GONE : View.VISIBLE);

        if (!dialogShowing && show)
            dialogYesNoCurtain.announceForAccessibility(getString(R.string.Czy_chcesz_zrezygnować_z_wysłania_zgłoszenia));
    }

    public void onDialogYesNoCurtainClick(View v) {
        //dummy - capture all clicks
    }

    public void onNoClick(View v) {
        showHideYesNo(false);
    }

    /**
     * Leaves without sending; nothing entered is kept.
     */
    public void onYesClick(View v) {
        finish();
    }
}
