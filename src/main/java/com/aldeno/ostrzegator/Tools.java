/*
 * Collects static helpers used across the app: developer-only logging into files, text file reads
 * and writes, number, time, coordinate and plural-word formatting, push payload decoding,
 * notification building, theme and font setup, and a test of whether a point lies in a circle or
 * polygon. Every file path is resolved against the app's files directory. The read and write
 * helpers take a whole-file lock through lockFile, shared for reads and exclusive for writes, so
 * readers and writers of the same file wait for each other. makeAppDirectories has to create the
 * subdirectories before paths such as "logs/log" or "notifications/<id>" can be written.
 */
package com.aldeno.ostrzegator;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

class Tools
{
  /**
   * Tag passed as the "where" part when this class reports its own errors through ERR.
   */
  private static final String whereLog = "T";
  /**
   * Time of the previous LOG call, starting at class load, so each log line can show the
   * milliseconds since the one before.
   */
  static long lastLog = System.currentTimeMillis();
  
  /**
   * Appends one pipe-separated line to logs/loc, only when the developer option is on: epoch
   * seconds, the two coordinate values, provider and accuracy, with a trailing pipe.
   */
  static void LocLOG(Context context, long latD, long lonD, String provider, float acc)
  {
    if(Settings.getBool(context, Settings.OPT_DEVELOPER_ON)) saveStringToFile(context, "logs/loc", (System.currentTimeMillis()/1000) + "|"
      + latD + "|" + lonD + "|" + provider + "|" + acc + "|\n", true);
  }
  
  /**
   * Writes "where::what (+N)" to logs/log, where N is the milliseconds since the previous LOG
   * call. t2s(0) stamps the line with the current time.
   */
  static void LOG(Context context, String where, String what)
  {
    if(Settings.getBool(context, Settings.OPT_DEVELOPER_ON))
    {
      long newTime = System.currentTimeMillis();
      String w = where + "::" + what + " (+" + (newTime - lastLog) + ")";
      
      lastLog = newTime;
      
      DBG("\u25cb " + w);
      saveStringToFile(context, "logs/log",
        t2s(0) + " \u25cb " +
        w + "\n",
        true);
    }
  }
  
  /**
   * Logs an error line in the same format as LOG but with a filled marker. A non-null exception
   * adds its text in braces and then its stack frames as further lines.
   */
  static void ERR(Context context, String where, String what, Exception e)
  {
    if(Settings.getBool(context, Settings.OPT_DEVELOPER_ON))
    {
      String w = where + "::" + what + (e == null ? "" : "{" + e.toString() + "}");
      
      DBG("\u25cf " + w);
      saveStringToFile(context, "logs/log",
        t2s(0) + " \u25cf " +
        w + "\n", true);
      
      // errorStackToLog calls back into ERR with a null exception, so this branch is not
      // re-entered for the frames.
      if(e != null)
      {
        errorStackToLog(context, where, e);
      }
    }
  }
  
  /**
   * Logs stack frames from the throw point outwards, up to and including the outermost frame whose
   * text contains the app package. Example: 10 frames with app frames at indexes 2 to 5: the
   * search from the end stops at 5, i becomes 4, and frames 0 to 5 are logged. With no app frame,
   * i ends at -1 and only frame 0 is logged.
   */
  static void errorStackToLog(Context context, String where, Exception e)
  {
    try
    {
      int i = -1;
      for(i = e.getStackTrace().length - 1; i >= 0; --i)
      {
        if(e.getStackTrace()[i].toString().contains("com.aldeno.ostrzegator"))
        {
          --i;
          break;
        }
      }
      for(int j=0; j<=i+1; j++)
      {
        ERR(context, where, e.getStackTrace()[j].toString(), null);
      }
    }
    catch(Exception ex)
    {
      // Any failure here, such as an empty stack trace making index 0 invalid, is swallowed so
      // that logging never throws.
      ;
    }
  }
  
  /**
   * Frame 0 of a new Throwable's trace is this method, so level 1 gives the caller's "file:line"
   * and "???" if the stack is too shallow. Level 0 or below returns every frame as "[file:line]"
   * pieces.
   */
  static String __PLACE__(int level)
  {
    StackTraceElement[] arrStackTraceElement = (new Throwable()).getStackTrace();
    
    if(level > 0)
    {
      return (arrStackTraceElement.length > level) ?
        arrStackTraceElement[level].getFileName() + ":" + arrStackTraceElement[level].getLineNumber() : "???";
    }

    StringBuilder sb = new StringBuilder();

    for (StackTraceElement element : arrStackTraceElement)
    {
      sb.append('[');
      sb.append(element.getFileName());
      sb.append(":");
      sb.append(element.getLineNumber());
      sb.append(']');
    }
    
    return sb.toString();
  }
  
  /**
   * Formats millis with the default locale's short date plus the time in the device's 12 or 24
   * hour style, e.g. a date, a comma, then the time.
   */
  static String t2sUser(Context context, long millis)
  {
    Date timePlain = new Date();
    timePlain.setTime(millis);

    return DateFormat.getDateInstance(DateFormat.SHORT).format(timePlain)
        + ", " + DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
  }
  
  /**
   * A value of 0 or below leaves the Date at the current time, which is how LOG and ERR stamp
   * their lines. A new SimpleDateFormat is built on each call.
   */
  static String t2s(long millis)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date timePlain = new Date();
    if(millis > 0)
      timePlain.setTime(millis);
    return format.format(timePlain);
  }
  
  /**
   * The current time in seconds since the epoch, the unit of the older version's classes.
   */
  static long getTime()
  {
    return System.currentTimeMillis() / 1000;
  }
  
  /**
   * A time in seconds later than any event; still fits a long after multiplying by 1000.
   */
  static long never()
  {
    return 922337203685477L;
  }
  
  /**
   * Shows only the units from the largest non-zero one down. Example: 90061001 ms gives 1 ms and
   * 90061 s, which splits into 1 s, 1501 min, then 1 min, 25 h, then 1 h and 1 d, so the result is
   * "1d 1h 1m 1s". Under one second gives milliseconds, so 0 gives "0ms". Negative values are
   * wrapped as "-(...)".
   */
  static String t2diff(long milliseconds)
  {
    if(milliseconds < 0) return "-(" + t2diff(-milliseconds) + ")";
    
    long ms = milliseconds % 1000;
    milliseconds /= 1000;
    long s = milliseconds % 60; milliseconds /= 60;
    long m = milliseconds % 60; milliseconds /= 60;
    long h = milliseconds % 24;
    long d = milliseconds / 24;
    
    return (d > 0)
      ? d + "d " + h + "h " + m + "m " + s + "s"
      : ((h > 0)
        ? h + "h " + m + "m " + s + "s"
        : ((m > 0) ? m + "m " + s + "s": ((s > 0) ? "" + s + "s": "" + ms + "ms")));
  }
  
  /**
   * Below API 23, permissions are granted at install time, so they are reported as held.
   */
  static boolean checkPermission(Context context, String permission)
  {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      ? true
      : context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
  
  /**
   * Writes content in the platform default charset under an exclusive lock. If the lock cannot be
   * taken, the method returns without writing, since lockFile has already logged the failure.
   */
  static void saveStringToFile(Context context, String fName, String content, boolean append)
  {
    try
    {
      File	  file    = new File(context.getFilesDir() + "/" + fName);
      // Opened for appending in any case; a rewrite empties the file only once the lock is held.
      FileOutputStream fos     = new FileOutputStream(file, true);
      FileLock		 lock = lockFile(context, fName, fos.getChannel(), false);
  
      if(lock == null)
      {
        fos.close();
        return;
      }

      try
      {
        // Truncating only after the lock is held keeps another holder of the lock from seeing the
        // file emptied mid-write.
        if(!append) fos.getChannel().truncate(0);
        fos.write(content.getBytes());
      }
      finally
      {
        lock.release();
        fos.close();
      }
    }
    catch (Exception e)
    {
      // A failure while writing the log file itself goes to DBG instead of ERR, because ERR would
      // try to write to that same file again.
      if(!fName.equals("logs/log"))
        ERR(context, whereLog, "saveStringToFile() - Cannot write to file [" + fName + "]", e);
      else
      {
        DBG("T::saveStringToFile() - Cannot write to file [" + fName + "] " + e.toString());
      }
    }
  }
  
  /**
   * Reads the whole file under a shared lock. A missing file, a lock failure or a read error all
   * give "", so callers cannot tell them apart from an empty file. Every line, the last one
   * included, ends with '\n' in the result, and CR-LF endings come back as '\n'.
   */
  static String loadStringFromFile(Context context, String fName)
  {
    try
    {
      File fl = new File(context.getFilesDir() + "/" + fName);
      if(!fl.exists())
      {
        return "";
      }
      
      FileInputStream	fin = new FileInputStream(fl);
      FileLock		 lock = lockFile(context, fName, fin.getChannel(), true);
      
      if(lock == null)
      {
        fin.close();
        return "";
      }
      
      StringBuilder text = new StringBuilder();

      try
      {
        BufferedReader br = new BufferedReader(new InputStreamReader(fin));
        String line;

        while((line = br.readLine()) != null)
        {
          text.append(line);
          text.append('\n');
        }

        // The lock is released and nulled before closing the reader, so the finally block does not
        // release it a second time.
        lock.release();
        lock = null;

        br.close();
      }
      finally
      {
        if(lock != null) lock.release();
        fin.close();
      }

      return text.toString();
    }
    catch(Exception e)
    {
      ERR(context, whereLog, "loadStringFromFile() - Cannot read from file [" + fName + "]", e);

      return "";
    }
  }
  
  /**
   * Like loadStringFromFile but returns only the first line, without its line terminator, or ""
   * for a missing or empty file.
   */
  static String loadOneLineFromFile(Context context, String fName)
  {
    try
    {
      File fl = new File(context.getFilesDir() + "/" + fName);
      if(!fl.exists())
      {
        return "";
      }

      FileInputStream	fin = new FileInputStream(fl);
      FileLock		 lock = lockFile(context, fName, fin.getChannel(), true);

      if(lock == null)
      {
        fin.close();
        return "";
      }

      try
      {
        BufferedReader br = new BufferedReader(new InputStreamReader(fin));
        String line = br.readLine();
        line = (line == null) ? "" : line;

        lock.release();
        lock = null;

        br.close();

        return line;
      }
      finally
      {
        if(lock != null) lock.release();
        fin.close();
      }
    }
    catch(Exception e)
    {
      ERR(context, whereLog, "loadOneLineFromFile() - Cannot read from file [" + fName + "]", e);

      return "";
    }
  }
  
  /**
   * Appending an empty array does nothing, and the file is not even created. Lines are written as
   * given, so callers must include their own line breaks. Unlike saveStringToFile, a lock failure
   * here is thrown to the caller rather than ignored.
   */
  static void saveStringArrayToFile(Context context, String[] lines, String fName, boolean append) throws Exception
  {
    if(!append || lines.length > 0)
    {
      File fl = new File(context.getFilesDir() + "/" + fName);
  
      FileOutputStream fos = new FileOutputStream(fl, true);
  
      FileLock lock = lockFile(context, fName, fos.getChannel(), false);
  
      if(lock == null)
      {
        fos.close();
        throw new Exception("Cannot lock file [" + fName + "]");
      }
  
      try
      {
        if(!append) fos.getChannel().truncate(0);
        for(String line : lines)
        {
          fos.write(line.getBytes());
        }
      }
      finally
      {
        lock.release();
        fos.close();
      }
    }
  }
  
  /**
   * A null string becomes an empty span. From API 24 the legacy mode flag is passed explicitly,
   * which matches the behaviour of the older one-argument call.
   */
  public static Spanned fromHtml(String str)
  {
    return (str == null) ?
    new SpannableString("")
    : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
      Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
      : Html.fromHtml(str));
  }
  
  /**
   * Wraps s for fromHtml in the colour's RGB part, e.g. 0xFF0000FF gives <font color="#0000FF">.
   */
  static String htmlColor(int color, String s)
  {
    return String.format("<font color=\"#%06X\">%s</font>", color & 0xFFFFFF, s);
  }
  
  /**
   * An empty message gives "". A leading '*' marks plain text, which is returned without that
   * character. Anything else is read as Base64 (DEFAULT flags) of gzip data and decoded as UTF-8.
   * Any failure is logged and gives "".
   */
  static String decompressFCM(Context context, String msg)
  {
    if(msg.length() == 0) return "";
    if(msg.charAt(0) == '*') return msg.substring(1);

    try
    {
      byte[] bytesIn = Base64.decode(msg, 0);

      GZIPInputStream	gzipIn = new GZIPInputStream(new ByteArrayInputStream(bytesIn));

      ByteArrayOutputStream byteout = new ByteArrayOutputStream();

      int res = 0;

      // Copies the decompressed stream one byte at a time until read() reports end of stream with
      // -1.
      while(res >= 0)
      {
        res = gzipIn.read();
        if(res >= 0)
        {
          byteout.write(res);
        }
      }

      gzipIn.close();

      byteout.close();

      byte[] bytesOut = byteout.toByteArray();

      return new String(bytesOut, StandardCharsets.UTF_8);
    }
    catch(Exception e)
    {
      ERR(context, whereLog, "decompressFCM() - Decompress error", e);

      return "";
    }
  }
  
  /**
   * Unparsable, out-of-range or null input gives defaultValue, e.g. s2i("12a", 5) returns 5.
   */
  static int s2i(String str, int defaultValue)
  {
    try
    {
      return Integer.parseInt(str);
    }
    catch(Exception ex)
    {
      return defaultValue;
    }
  }
  
  static long s2l(String str, long defaultValue)
  {
    try
    {
      return Long.parseLong(str);
    }
    catch(Exception ex)
    {
      return defaultValue;
    }
  }
  
  static double s2d(String str, double defaultValue)
  {
    try
    {
      return Double.parseDouble(str);
    }
    catch(Exception ex)
    {
      return defaultValue;
    }
  }
  
  /**
   * Reverses escapeFcmStr, except that every line break comes back as '\n'. For example, "a\r\nb"
   * escapes to a, char 2, b and unescapes to "a\nb".
   */
  static String unescapeFcmStr(String s)
  {
    return s.replace((char)1, '|').replace((char)2, '\n');
  }
  
  static String escapeFcmStr(String s)
  {
    // Hides the pipe and line breaks, presumably because the pipe works as a field separator in
    // these strings, by swapping in control chars 1 and 2. "\r\n" is replaced first so that it
    // becomes a single char 2 rather than two.
    return s.replace('|', (char)1).replace("\r\n", "" + (char)2).replace('\r', (char)2).replace('\n', (char)2);
  }
  
  /**
   * Tries to lock the whole file, shared or exclusive, sleeping LOCK_RETRY_SLEEP after each
   * failure. After MAX_FILE_LOCK_RETRIES + 1 failed attempts it logs the error and returns null,
   * which blocks the calling thread for that long. Within one process, FileChannel.lock throws on
   * a lock range that is already held, which is what the retry loop absorbs.
   */
  static FileLock	lockFile(Context context, String fName, FileChannel lockerFileCh, boolean shared)
  {
    int cnt = 0;
  
    while(true)
    {
      try
      {
        return lockerFileCh.lock(0, Long.MAX_VALUE, shared);
      }
      catch(Exception e)
      {
        sleep(Const.LOCK_RETRY_SLEEP);
        
        if(++cnt > Const.MAX_FILE_LOCK_RETRIES)
        {
          ERR(context, whereLog, "lockFile() - Cannot lock file [" + fName + "][" + (shared ? "shared" : "exclusive") + "]", e);
          return null;
        }
      }
    }
  }
  
  /**
   * An interrupt only ends the sleep early. Catching InterruptedException clears the thread's
   * interrupt flag.
   */
  static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch(InterruptedException e)
    { ; }
  }
  
  /**
   * An id of 0 cancels every notification of the app; any other value cancels just that id.
   */
  static void hideNotifications(Context context, int notifId)
  {
    NotificationManager   mNotifyMgr =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
    if(mNotifyMgr != null)
    {
      if(notifId == 0)
      {
        mNotifyMgr.cancelAll();
      }
      else
      {
        mNotifyMgr.cancel(notifId);
      }
    }
  }
  
  /**
   * Returns a mutable copy tinted by a LightingColorFilter. Each RGB channel is scaled by the
   * matching channel of color divided by 255, and 1 is added. The source bitmap is not drawn on.
   */
  public static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color)
  {
    Bitmap resultBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
    Paint paint = new Paint();
    paint.setColorFilter(new LightingColorFilter(color, 1));
    Canvas canvas = new Canvas(resultBitmap);
    canvas.drawBitmap(resultBitmap, 0, 0, paint);
    
    return resultBitmap;
  }
  
  /**
   * Shows one notification per message, using messageId as the notification id. The message is
   * recorded and saved to notifications/<id> before the on-top check, so it is not announced later
   * even while the list activity is open. The level colours the large icon, and before API 26 the
   * night-quiet window controls the sound.
   */
  static void showNotification(Context context, Message msg, String source)
  {
    if(!IdSet.add_atomic(context, "messagesNotified", msg.messageId)) return; // already shown
    
    IdSet.add_atomic(context, "currentNotifications", msg.messageId);
    
    StringBuilder sb = new StringBuilder();
    msg.appendToStringBuilder(sb);
    saveStringToFile(context, "notifications/" + msg.messageId, sb.toString(), false);
    
    if(ApplicationState.isActivityOnTop("Activity_MessageList")) return;
    
    Intent intent = new Intent(context, Activity_NotificationFake.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("fromNotification", true);
    
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    Resources res = context.getApplicationContext().getResources();
    Bitmap originalBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_level4_white);
  
    int color = 0x808080;
    int[] colors = { R.color.colorLevel1_Red, R.color.colorLevel2_Red, R.color.colorLevel3_Red, R.color.colorLevel4_Red, R.color.colorLevel5_Red};
    
    // Levels 1 to 5 select colors[level - 1]. Context.getColor exists only from API 23, so older
    // devices and other levels keep the grey default.
    if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (msg.level >= 1) && (msg.level <= 5))
    {
      color = context.getColor(colors[msg.level - 1]);
    }
  
    Bitmap converedBitmap = changeBitmapColor(originalBitmap, color);
    
    NotificationCompat.Builder mBuilder =
      new NotificationCompat.Builder(context, "komunikaty")
        .setContentIntent(pendingIntent)
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(0xD00000)
        .setLargeIcon(converedBitmap)
        .setContentTitle(source)
        .setContentText(msg.placeName + ":\n" + msg.title)
        .setStyle(new NotificationCompat.BigTextStyle()
          .bigText(msg.placeName + ":\n" + msg.title))
        .setOnlyAlertOnce(false)
        .setLights(0xFFFF8000, 500, 2000)
        .setChannelId("komunikaty")
        .setDefaults(0);
    
    // From API 26 the channel's importance decides the sound, so these per-notification sound
    // settings are applied only on older systems.
    if((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && Settings.getBool(context, Settings.OPT_NOTIFICATION_USE_SOUND))
    {
      if(Settings.getBool(context, Settings.OPT_NIGHT_QUIET))
      {
        // Times are encoded as 100 * hour + minute, e.g. 22:30 is 2230.
        int timeStart = Settings.getInt(context, Settings.OPT_NIGHT_FROM);
        int timeEnd = Settings.getInt(context, Settings.OPT_NIGHT_TO);
        
        Calendar cal = new GregorianCalendar();
        int timeNow = 100 * cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE);
        
        // A start later than the end means the quiet window crosses midnight. With 2200 to 0600,
        // sound is set only when 0600 <= now <= 2200.
        if(timeStart > timeEnd)
        {
          if((timeNow <= timeStart) && (timeNow >= timeEnd))
          {
            setNotificationSound(context, mBuilder);
          }
        }
        else  // timeStart <= timeEnd
        {
          // With start <= end, e.g. 0100 to 0500, sound is set when now <= 0100 or now >= 0500.
          if((timeNow <= timeStart) || (timeNow >= timeEnd))
          {
            setNotificationSound(context, mBuilder);
          }
        }
      }
      else
      {
        setNotificationSound(context, mBuilder);
      }
    }
    
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // timeExpires is in seconds and is scaled to milliseconds, so the notification is removed
      // when the message expires.
      mBuilder.setTimeoutAfter(msg.timeExpires * 1000L - System.currentTimeMillis());
    }
    
    // Gets an instance of the NotificationManager service
    NotificationManager mNotifyMgr =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
    // Creating a channel with an id that already exists does not change its importance, so calling
    // this on every notification is harmless.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("komunikaty",
        "komunikaty",
        NotificationManager.IMPORTANCE_HIGH);
      
      if (mNotifyMgr != null) {
        mNotifyMgr.createNotificationChannel(channel);
      }
    }
    
    if(mNotifyMgr != null)
    {
      mNotifyMgr.notify(msg.messageId, mBuilder.build());
    }
  }
  
  /**
   * The older version's summary of new messages: one notification with id 1, replaced on every
   * call. Sound and vibration follow its stored option.
   */
  static void showNotification(Context context, SharedPreferences settings, String title, String text)
  {
    // Every call replaces the same summary notification rather than adding a new one.
    Intent intent = new Intent(context, Activity_NotificationFake.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("fromNotification", true);
    
    NotificationCompat.Builder mBuilder =
      new NotificationCompat.Builder(context, "komunikaty")
        .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setDefaults(settings.getBoolean("komunikatyOptionsUseSoundVibr", true) ? Notification.DEFAULT_ALL : 0);
    
    NotificationManager mNotifyMgr =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
    if(mNotifyMgr != null)
    {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        mNotifyMgr.createNotificationChannel(new NotificationChannel("komunikaty", "komunikaty", NotificationManager.IMPORTANCE_HIGH));
      }
      mNotifyMgr.notify(Consts.NOTIFICATION_ID, mBuilder.build());
    }
  }
  
  /**
   * The stored value "unset" selects the system sound and vibration. An empty value gives
   * vibration only. Anything else is parsed as a sound URI and paired with a fixed pattern: 100 ms
   * wait, 1000 ms on, 500 ms off, 1000 ms on.
   */
  private static void setNotificationSound(Context context, NotificationCompat.Builder mBuilder)
  {
    String soundUri = Settings.getString(context, Settings.OPT_NOTIFICATION_SOUND);
    
    if(soundUri.equals("unset"))
    {
      mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    }
    else
    {
      mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
      if(soundUri.length() != 0)
      {
        mBuilder.setSound(Uri.parse(soundUri));
      }
      mBuilder.setVibrate(new long[] { 100, 1000, 500, 1000 });
    }
  }
  
  /**
   * Creates a single directory level under the files directory. The result is ignored, so an
   * existing directory is not an error.
   */
  static void mkdir(Context context, String name)
  {
    File dir = new File(context.getFilesDir() + "/" + name);
    
    dir.mkdir();
  }
  
  static void removeFile(Context context, String name)
  {
    new File(context.getFilesDir() + "/" + name).delete();
  }
  
  /**
   * Has an empty body, so the console echo in LOG, ERR and saveStringToFile produces no output.
   */
  static void DBG(String str)
  {
  }
  
  /**
   * Resolves a theme attribute, following references, and returns the raw data, which is the ARGB
   * value for colour attributes.
   */
  static int getAttrColor(Context context, int attr)
  {
    Resources.Theme th = context.getTheme();
    TypedValue resID = new TypedValue();
    th.resolveAttribute(attr, resID, true);
    
    return resID.data;
  }
  
  /**
   * Shows a centred toast with a custom layout whose text is rendered through fromHtml, so str may
   * contain tags such as those from htmlColor.
   */
  public static void toast(Context context, String str, int duration)
  {
    LayoutInflater inflater = LayoutInflater.from(context);
    View layout = inflater.inflate(R.layout.toast, null);
    
    TextView toastText = layout.findViewById(R.id.Toast_text);
    toastText.setText(Tools.fromHtml(str));
    
    Toast toast = new Toast(context);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.setDuration(duration);
    toast.setView(layout);
    
    toast.show();
  }
  
  /**
   * Picks the highest bucket whose threshold the density reaches, e.g. 2.75 gives "xhdpi" and 0.75
   * gives "ldpi".
   */
  static String getDensityName(float density)
  {
    if (density >= 4.0)
    {
      return "xxxhdpi";
    }
    if (density >= 3.0)
    {
      return "xxhdpi";
    }
    if (density >= 2.0)
    {
      return "xhdpi";
    }
    if (density >= 1.5)
    {
      return "hdpi";
    }
    if (density >= 1.0)
    {
      return "mdpi";
    }
    return "ldpi";
  }
  
  /**
   * Prefers the id already held in the settings. Otherwise it looks for an id stored under the
   * older preferences key, and if one is found it creates the directories and runs Version.upgrade
   * before returning that id, without writing it to OPT_APP_UUID in this method. Failing both, it
   * saves a new random id of 32 hex digits without dashes.
   */
  static String getAppUUID(Context context)
  {
    String newUUID = Settings.getString(context, Settings.OPT_APP_UUID);
    
    if(newUUID.length() > 0) return newUUID;
    
    SharedPreferences settings = context.getSharedPreferences("com.aldeno.ostrzegator.PREFS", Context.MODE_PRIVATE);
    
    if(settings != null)
    {
      // identifier stored by older versions
      String oldUUID = settings.getString("komunikatyUUID", "");
      
      if(oldUUID.length() > 0)
      {
        Tools.makeAppDirectories(context);
        Version.upgrade(context, 3000001);
        return oldUUID;
      }
    }
    
    newUUID = UUID.randomUUID().toString().replace("-", "");
    
    Settings.setString(context, Settings.OPT_APP_UUID, newUUID);
    Settings.saveSettings(context);
    
    return newUUID;
  }
  
  /**
   * The version is zero-padded to 8 digits and followed by "AO" and the app id, e.g. version
   * 3000001 gives "03000001AO" plus the id. Locale.ENGLISH keeps the digits ASCII.
   */
  static String getUrlXParam(Context context)
  {
    return String.format(Locale.ENGLISH, "%08dAO%s", Const.APP_VERSION_INT, getAppUUID(context));
  }
  
  /**
   * Initialises Firebase if no app exists yet, then subscribes to the topic for the current
   * language and the category. The same name is built in unsubscribeTopic, so both must stay in
   * step.
   */
  static void subscribeTopic(Context context, int category)
  {
    if(FirebaseApp.getApps(context).isEmpty())
    {
      FirebaseApp.initializeApp(context);
    }
    
    FirebaseMessaging.getInstance().subscribeToTopic("/topics/ostrzegator-" + Settings.currentLangStr + "-" + category);
  }
  
  static void unsubscribeTopic(Context context, int category)
  {
    if(FirebaseApp.getApps(context).isEmpty())
    {
      FirebaseApp.initializeApp(context);
    }
    
    FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/ostrzegator-" + Settings.currentLangStr + "-" + category);
  }
  
  /**
   * An empty string hides the view instead of showing blank text. A null view is ignored.
   */
  static void setTextOrGone(TextView textView, String s)
  {
    if(textView == null) return;
    
    if(s.length() == 0)
    {
      textView.setVisibility(View.GONE);
    }
    else
    {
      textView.setText(s);
      textView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Like the two-argument form, but hides or shows the whole parent so that its label disappears
   * along with the text.
   */
  static void setTextOrGone(View parent, TextView textView, String s)
  {
    if(textView == null) return;
    
    if(s.length() == 0)
    {
      parent.setVisibility(View.GONE);
    }
    else
    {
      textView.setText(s);
      parent.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Formats the absolute value as degrees, minutes and seconds, with the hemisphere letter taken
   * from the sign. Example: 52.2297 with lat true converts to 52:13:46.92..., which becomes "52°
   * 13' 46.92\" N".
   */
  static String geo2s(double geo, boolean lat)
  {
    boolean minus = (geo < 0);
    
    geo = minus ? -geo : geo;
    String s = minus ? (lat ? "S" : "W") : (lat ? "N" : "E");
    String c = Location.convert(geo, Location.FORMAT_SECONDS).replaceFirst(":", "\u00B0 ").replaceFirst(":", "' ");
    
    int x = c.indexOf(".");
    if(x == -1) // locales with a decimal comma
      x = c.indexOf(",");
    
    if(x >= 0)
    {
      // Padding with zeros first lets the cut to two decimals of seconds work even when fewer
      // digits follow the separator.
      c += "0000";
      c = c.substring(0, x + 3);
    }
    
    return c + "\" " + s;
  }
  
  /**
   * Each dot-separated part takes two decimal digits, e.g. "3.0.1" gives (3 * 100 + 0) * 100 + 1 =
   * 30001. Any non-numeric part makes the result 0, and a part of 100 or more spills into the next
   * part's digits.
   */
  static long version2long(String version)
  {
    String[] parts = version.split("\\.");
    
    long ver = 0;
    
    try
    {
      for(String x : parts)
      {
        ver = ver * 100;
        ver = ver + Long.parseLong(x);
      }
    }
    catch(Exception ex)
    {
      ver = 0;
    }
    
    return ver;
  }
  
  static boolean locationForegroundGranted(Context context)
  {
    return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }
  
  /**
   * Up to API 28 there is no separate background location permission, so the user's stored option
   * is used instead. Newer systems need the runtime permission.
   */
  static boolean locationBackgroundGranted(Context context)
  {
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
    {
      return locationForegroundGranted(context)
        && Settings.getBool(context, Settings.OPT_ALLOW_BACKGROUND_LOC);
    }
    else
    {
      return locationForegroundGranted(context)
        && checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
  }
  
  /**
   * Copies a raw resource into memory in 4 KB chunks and closes the stream even on error.
   */
  static byte[] getResource(Context context, int id) throws IOException
  {
    Resources resources = context.getResources();
    InputStream in = resources.openRawResource(id);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    
    try
    {
      int count;
      while((count = in.read(buffer, 0, buffer.length)) != -1)
      {
        out.write(buffer, 0, count);
      }
    }
    finally
    {
      in.close();
    }
    return out.toByteArray();
  }
  
  /**
   * Any read failure gives "" instead of an exception.
   */
  static String getStringResource(Context context, int id)
  {
    try
    {
      return new String(getResource(context, id), StandardCharsets.UTF_8);
    }
    catch(Exception ex)
    {
      return "";
    }
  }
  
  /**
   * Groups digits in threes with spaces, for 5 to 12 digit values, e.g. 1234567 gives "1 234 567".
   * Values of up to 4 digits, such as "1234", and of over 12 digits are returned unspaced.
   * Negative values get their sign in front of the grouped magnitude.
   */
  static String l2sNice(long x)
  {
    if(x < 0) return "-" + l2sNice(-x);
    
    String s = String.valueOf(x);
    int l = s.length();
    
    if((l < 5) || (l > 12)) return s;
    
    StringBuilder sb = new StringBuilder(l + 4);
    
    switch (l)
    {
      case 12:
        sb.append(s, 0, 3).append(" ").append(s, 3, 6).append(" ").append(s, 6, 9).append(" ").append(s.substring(9));
        break;
      
      case 11:
        sb.append(s, 0, 2).append(" ").append(s, 2, 5).append(" ").append(s, 5, 8).append(" ").append(s.substring(8));
        break;
      
      case 10:
        sb.append(s, 0, 1).append(" ").append(s, 1, 4).append(" ").append(s, 4, 7).append(" ").append(s.substring(7));
        break;
  
      case 9:
        sb.append(s, 0, 3).append(" ").append(s, 3, 6).append(" ").append(s.substring(6));
        break;
      
      case 8:
        sb.append(s, 0, 2).append(" ").append(s, 2, 5).append(" ").append(s.substring(5));
        break;
      
      case 7:
        sb.append(s, 0, 1).append(" ").append(s, 1, 4).append(" ").append(s.substring(4));
        break;
      
      case 6:
        sb.append(s, 0, 3).append(" ").append(s.substring(3));
        break;
      
      case 5:
        sb.append(s, 0, 2).append(" ").append(s.substring(2));
        break;
    }
    
    return sb.toString();
  }
  
  /**
   * Returns x1 for exactly 1, x0_4 when the tens digit is 1 (e.g. 12 or 113), xN when the last
   * digit is 2 to 4 (e.g. 22), and x0_4 otherwise (e.g. 0, 5, 25).
   */
  static int pluralName(int n, int x1, int xN, int x0_4)
  {
    if(n == 1) return x1;
    
    int x2 = ((n % 100) / 10);
    
    if(x2 == 1) return x0_4;  // 10-19 (1x)
    
    x2 = (n % 10);
    return ((x2 >= 2) && (x2 <= 4)) ? xN : x0_4; // x2-x4 / x5-x9
  }
  
  /**
   * Formats n and the word form that agrees with it, e.g. ("%d %s", 3, "miejsce", "miejsca",
   * "miejsc") gives "3 miejsca".
   */
  static String pluralName(String format, int n, String x1, String xN, String x0_4)
  {
    return String.format(format, n, new String[] { x1, xN, x0_4 }[pluralName(n, 0, 1, 2)]);
  }
  
  public static void hideKeyboard(Activity act)
  {
    InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
    //Find the currently focused view, so we can grab the correct window token from it.
    View view = act.getCurrentFocus();
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if(view == null)
    {
      view = new View(act);
    }
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
  
  /**
   * Toggles the first CheckBox child of the clicked layout and fires its click listener, so the
   * handler sees the new state. A disabled first checkbox stops the search without any change.
   */
  public static void onCheckBoxLayoutClick(View view)
  {
    ViewGroup layout = (ViewGroup) view;
    for(int idx = 0; idx < layout.getChildCount(); ++idx)
    {
      View child = layout.getChildAt(idx);
      
      if(child instanceof CheckBox)
      {
        CheckBox cb = (CheckBox) child;
        
        if(cb.isEnabled())
        {
          cb.setChecked(!cb.isChecked());
          cb.callOnClick();
        }
        
        break;
      }
    }
  }
  
  /**
   * With no points, nothing is covered. With one point, it is either an exact coordinate match,
   * when the radius is 0, or a great-circle distance test. With more points, an even-odd ray test
   * treats them as polygon vertices.
   */
  static boolean coversPoint(GeoPoint[] pr, int prLength, int prRadius, int pointLat, int pointLng)
  {
    if(prLength == 0)
    {
      return false;
    }
    else if(prLength == 1)
    {
      if(prRadius == 0)
      {
        return (pr[0].lat == pointLat) && (pr[0].lng == pointLng);
      }
      else
      {
        // calculate distance from point (haversine)
        
        double lonS = pr[0].getLngFRad();
        double latS = pr[0].getLatFRad();
        
        double latP = GeoPoint.toRadians(pointLat);
        double lonP = GeoPoint.toRadians(pointLng);
        
        double sinLat = Math.sin((latS - latP) * 0.5);
        double sinLng = Math.sin((lonS - lonP) * 0.5);
        
        double h = sinLat * sinLat + Math.cos(latS) * Math.cos(latP) * sinLng * sinLng;
        
        // Rounding can push h slightly outside 0 to 1, where asin and sqrt would return NaN.
        h = h < 0 ? 0 : (h > 1) ? 1 : h;
        
        // In the haversine formula this factor is twice the sphere radius, giving a distance in
        // the unit prRadius is compared against.
        double distance = Math.asin(Math.sqrt(h)) * 1.2746E7;
        
        return distance <= prRadius;
      }
    }
    else  // prLength > 1
    {
      double x, y, x1, y1, x2, y2;
      boolean inside = false;
      
      x = pointLat;
      y = pointLng;
      
      // Starting with the last vertex as the previous one makes the first loop step test the
      // closing edge from the last vertex to the first.
      int j = prLength - 1;
      x1 = pr[j].lat;
      y1 = pr[j].lng;
      
      for(GeoPoint p : pr)
      {
        x2 = p.lat;
        y2 = p.lng;
        
        // An edge counts only when it crosses the point's lng value, which also means y1 != y2 in
        // the division. A crossing beyond the point's lat flips inside. Example: square
        // (0,0),(0,10),(10,10),(10,0) and point (5,5): only the edge at lat 10 lies beyond 5, so
        // there is one flip and the result is true.
        if(((y2 > y) != (y1 > y))
          && (x < (x1 - x2) * (y - y2) / (y1 - y2) + x2)
          ) inside = !inside;
        
        x1 = x2;
        y1 = y2;
      }
      
      return inside;
    }
  }
  
  /**
   * Each stored step adds 10% to the system font scale, e.g. steps 2 with system scale 1.0 gives
   * 1.2. scaledDensity is updated as well so that sp sizes follow the new scale.
   */
  static void scaleFonts(Activity activity)
  {
    float systemFontScale = Resources.getSystem().getConfiguration().fontScale;
    int fontScaleSteps = Settings.getInt(activity, Settings.OPT_FONT_SCALE);
    Configuration configuration = activity.getResources().getConfiguration();
    configuration.fontScale = (systemFontScale * (1.0F + 0.1F * fontScaleSteps));
    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
    WindowManager windowManager = (WindowManager)activity.getSystemService("window");
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    displayMetrics.scaledDensity = (configuration.fontScale * displayMetrics.density);
    activity.getBaseContext().getResources().updateConfiguration(configuration, displayMetrics);
  }
  
  /**
   * Stored values above 2 are reset to 0 and saved. Negative values also fall to the default
   * theme. Activity.setTheme only affects views inflated afterwards, so this has to run before the
   * content view is set.
   */
  static void setTheme(Activity activity)
  {
    int theme = Settings.getInt(activity, Settings.OPT_COLOR_THEME);
    
    if(theme > 2)
    {
      theme = 0;
      Settings.setInt(activity, Settings.OPT_COLOR_THEME, 0);
      Settings.saveSettings(activity);
    }
    
    scaleFonts(activity);
    
    switch (theme)
    {
      case 1:
        activity.setTheme(R.style.AppTheme_Dark);
        break;
      
      case 2:
        activity.setTheme(R.style.AppTheme_White);
        break;
      
      default:
        activity.setTheme(R.style.AppTheme_Red);
    }
  }
  
  /**
   * Creates every subdirectory that the file helpers write into. Without "logs", for instance,
   * each log write would fail, and those failures are only reported through DBG.
   */
  static void makeAppDirectories(Context context)
  {
    Tools.mkdir(context, "config");
    Tools.mkdir(context, "logs");
    Tools.mkdir(context, "locks");
    Tools.mkdir(context, "repository");
    Tools.mkdir(context, "lists");
    Tools.mkdir(context, "notifications");
  }
  
  /**
   * Calendar numbers Sunday as 1 through Saturday as 7, so adding 5 modulo 7 gives Monday 0
   * through Sunday 6.
   */
  static int getWeekDay()
  {
    Calendar calendar = Calendar.getInstance();
    return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
  }
  
  static int getHour()
  {
    Calendar calendar = Calendar.getInstance();
    return calendar.get(Calendar.HOUR_OF_DAY);
  }
  
  /**
   * Either of two prefixes that differ only in their first character is removed by cutting the
   * first 8 characters and trimming what remains.
   */
  static String removeSource(String s)
  {
    return (s.startsWith("\u0179r\u00f3d\u0142o -") || s.startsWith("\u017ar\u00f3d\u0142o -")) ?
      s.substring(8).trim() : s;
  }
  
  /**
   * Formats with n decimals in the default locale, then turns a decimal comma into a dot, e.g.
   * f2s(3.14159, 2) gives "3.14" everywhere.
   */
  static String f2s(double vF, int n)
  {
    return String.format("%." + n + "f", vF).replace(',', '.');
  }
}
