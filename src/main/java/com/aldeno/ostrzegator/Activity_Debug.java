/*
 * Shows a debug screen with the text log kept in "logs/log", device and build details, and the
 * last known device location. It also offers buttons to reload, clear or copy the log and to raise
 * a test notification. loadLog fills the shared log field, and onCopyClick reads that field, so
 * copying does nothing until the first load has run. Coordinates come back as integers scaled by
 * 10000 and are divided back into degrees for display.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Activity_Debug extends Activity {

  /**
   * Text last read from the log file; it is null until loadLog first runs.
   */
  private String log;

  // Called when the activity is first created.
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    Tools.setTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_debug);
    getWindow().setBackgroundDrawableResource(R.drawable.bg_window);

    // The log is read 100 ms after creation, on the main thread, so the device and location text
    // below is set before the log file is read.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      loadLog();
    }, 100);
    ((TextView) findViewById(R.id.Debug_PhoneInfo)).setText(getDeviceInfo(false));
    ((TextView) findViewById(R.id.Debug_LocationInfo)).setText(getDeviceLocation());

  }   // onCreate()


  private void loadLog () {
    log = Tools.loadStringFromFile(this, "logs/log");
    ((LongTextView) findViewById(R.id.Debug_Text)).setText(log);
    ((TextView) findViewById(R.id.Debug_HeaderSubtitle)).setText(Tools.fromHtml(getString(R.string.Rozmiar_dziennika,
        Tools.l2sNice(log.length()))));
    // Scrolling comes after setText so the end of the file, where the newest lines are, is in
    // view.
    scrollDown();
  }   // loadLog()



  public void onBackClick (View v) {
    finish();
  }    // onBackClick()



  public void onClearClick (View v) {
    // The append flag is false, so the whole log is replaced by one cleared marker line stamped by
    // Tools.t2s(0); the screen is then reloaded from the file.
    Tools.saveStringToFile(this, "logs/log", "\n\n" + Tools.t2s(0) + " \u25CB log cleared\n", false);
    Tools.lastLog = System.currentTimeMillis();
    loadLog();
  }  // onClearClick()



  public void onReloadClick (View v) {
    loadLog();
    ((TextView) findViewById(R.id.Debug_PhoneInfo)).setText(getDeviceInfo(false));
    ((TextView) findViewById(R.id.Debug_LocationInfo)).setText(getDeviceLocation());
  }  // onReloadClick()



  public void onCopyClick (View v) {

    if (log != null) {

      ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      ClipData clip;
      // Logs of 500000 characters or more are cut to their last 500000 characters with a "(...)"
      // prefix. For example, a 600000-character log is copied from offset 100000, and a different
      // toast says that only the tail was copied.
      if (log.length() < 500000) {
        clip = ClipData.newPlainText("debug", getDeviceInfo(true) + "\n" + "---" +
            "\n" + log);
        Tools.toast(this, getString(R.string.Dziennik_skopiowany_do_schowka), Toast.LENGTH_SHORT);
      } else {
        clip = ClipData.newPlainText("debug", getDeviceInfo(true) + "\n" + "---" +
            "\n" + "(...)" + "\n" + log.substring(log.length() - 500000));
        Tools.toast(this, getString(R.string.Dziennik_skopiowany_do_schowka_końcówka), Toast.LENGTH_SHORT);
      }
      clipboard.setPrimaryClip(clip);
    }
  }  // onCopyClick()



  private void scrollDown () {

    ListView list = findViewById(R.id.Debug_Text);
    // post waits until the list has processed the new content; selecting position getCount(), one
    // past the last index, shows the end of the list.
    list.post(() -> {
      list.setSelection(list.getCount());
    });

  }  // scrollDown()



  /**
   * addLocation is true only for the clipboard text, because the screen shows the location
   * separately as a map link.
   */
  private String getDeviceInfo(boolean addLocation) {

    GeoPoint geoPoint = new GeoPoint();
    Receiver_Location.getDevLocation(this, geoPoint);

    // Coordinates are integers in ten-thousandths of a degree, for example lat 521234 gives
    // 52.1234.
    return "Manufacturer: " + Build.MANUFACTURER +
        "\nBrand: " + Build.BRAND +
        "\nModel: " + Build.MODEL +
        "\nHardware: " + Build.HARDWARE +
        "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")" +
        "\nApp: " + Const.APP_VERSION +
        "\nAppUUID: " + Tools.getAppUUID(this) +
        "\nBase: " + "/topics/ostrzegator-" +
        "\nScreen density: " + getResources().getDisplayMetrics().densityDpi + " (" +
        getResources().getDisplayMetrics().xdpi + " x " + getResources().getDisplayMetrics().ydpi + ")" + " (" +
        Tools.getDensityName(getResources().getDisplayMetrics ().density) + ")" +
        "\nServer: " + "www.server.example" +
        (addLocation ? "\nLocation: " + ((double) geoPoint.lat / 10000) + "," + ((double)geoPoint.lng / 10000) : "");

  }  // getDeviceInfo()



  private String getDeviceLocation () {

    GeoPoint geoPoint = new GeoPoint();
    Receiver_Location.getDevLocation(this, geoPoint);

    // The same scaling as in getDeviceInfo, written as a maps query link.
    return "Location: https://maps.google.com/?q=" + ((double)geoPoint.lat / 10000) + "," + ((double)geoPoint.lng/ 10000) ;

  }  // getDeviceLocation()



  public void onNotifyClick (View v) {

    Message testMsg = new Message();
    // The id is the current milliseconds mod 10000 (0 to 9999), and the level is id % 5 + 1 (1 to
    // 5); for example, id 1237 gives level 3. Times are in seconds: the start is 1000 s ago and
    // the expiry is one hour ahead.
    testMsg.messageId = (int)(System.currentTimeMillis()%10000);
    testMsg.title = "Tytuł testowy";
    testMsg.placeName = "Miejsce testowe";
    testMsg.timeStart = System.currentTimeMillis()/1000 -1000;
    testMsg.timeExpires = System.currentTimeMillis()/1000 + 3600;
    testMsg.level = (testMsg.messageId % 5) + 1;
    Tools.showNotification(this, testMsg, "Kategoria testowa");

  }  // onNotifyClick()




}   // class Activity_Debug ()
