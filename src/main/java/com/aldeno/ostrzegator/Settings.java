/*
 * Keeps the app's settings in one static array held in memory and stored as a plain text file
 * under the app's files directory, one line per option in array order. The first getter or setter
 * call loads the file lazily. Setters only change memory, so a caller must call saveSettings to
 * persist them. Callers address each option by an OPT_ index into that array, and both load and
 * save hold a named lock plus a file lock around the file access. The class also caches the
 * message language, taken from the stored option or, when unset, from the system locale.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.util.Locale;

/**
 * All state is static, so every caller in the process shares one copy of the options and of the
 * language cache.
 */
class Settings {

    /**
     * Tag passed to Tools.ERR when loading or saving fails.
     */
    private static final String whereLog = "S";

    /**
     * Set to true before the file is read, so a missing, unlockable or unreadable file is not
     * tried again; the options then keep their defaults for the rest of the process.
     */
    private static boolean optionsLoaded;

    /**
     * These names appear only as labels in dumpSettings output; the file stores values by
     * position, not by name.
     */
    private static final String
        APP_UUID = "appUUID",
        COLOR_THEME = "colorTheme",
        FEED_USE_ZIP = "feedUseZip",
        SHOW_NOTIFICATIONS = "showNotifications",
        ALLOW_BACKGROUND_LOC = "backgroundLoc",
        ONLY_PLACES = "onlyPlaces",
        SHOW_MESSAGES_LOCATED = "showMessagesLocated",
        SHOW_SHORT_LIST  = "showShortList",
        SHOW_UNREAD_FIRST  = "showUnreadFirst",
        CAMERA_FLASH_MODE  = "cameraFlash",
        GESTURE_LEFT  = "gestureLeft",
        GESTURE_RIGHT  = "gestureRight",
        GESTURE_CLICK  = "gestureClick",
        GESTURE_LONG_CLICK  = "gestureLongClick",
        MSG_LANGUAGE  = "msgLanguage",
        FONT_SCALE  = "fontScale",
        NOTIFICATION_USE_SOUND  = "notificationUseSound",
        NIGHT_QUIET  = "nightQuiet",
        NIGHT_FROM  = "nightFrom",
        NIGHT_TO  = "nightTo",
        NOTIFICATION_SOUND  = "notificationSound",
        WIDGET_SHOW_LEVEL  = "widgetShowLevel",
        WIDGET_SHOW_PLACE  = "widgetShowPlace",
        WIDGET_SHOW_ABSTRACT  = "widgetShowAbstract",
        WIDGET_SHOW_LOGO  = "widgetShowLogo",
        WIDGET_OPEN_APP  = "widgetOpenApp",
        WIDGET_HEADER_SIZE  = "widgetHeaderSize",
        WIDGET_PLACE_SIZE  = "widgetPlaceSize",
        WIDGET_TITLE_SIZE  = "widgetTitleSize",
        WIDGET_COLOR_BACKGROUND  = "widgetColorBackground",
        WIDGET_COLOR_FRAME  = "widgetColorFrame",
        WIDGET_COLOR_HEADER  = "widgetColorHeader",
        WIDGET_COLOR_PLACE  = "widgetColorPlace",
        WIDGET_COLOR_TITLE  = "widgetColorTitle",
        WIDGET_BOLD_HEADER  = "widgetBoldHeader",
        WIDGET_COND_HEADER  = "widgetCondHeader",
        WIDGET_BOLD_TITLE  = "widgetBoldTitle",
        WIDGET_COND_TITLE  = "widgetCondTitle",
        WIDGET_BOLD_PLACE  = "widgetBoldPlace",
        WIDGET_COND_PLACE  = "widgetCondPlace",
        MARK_NEW_MARGIN  = "markNewMargin",
        FORCE_UNREAD_SORT  = "forceUnreadSort",
        LOAD_IMAGES  = "loadImages",
        MIGRATION_FROM_3  = "migrationFrom3",
        FULL_DOWNLOAD_IN_PROGRESS = "fullDownloadInProgress",
        DEVELOPER_ON = "developer"
        ;
    /**
     * An empty UUID and an empty sound name are the starting values until something sets them.
     */
    private static final String
        APP_UUID_DEFAULT = "",
        NOTIFICATION_SOUND_DEFAULT = ""
        ;
    /**
     * Defaults for numeric options. Boolean options use 1 for true and 0 for false, matching
     * getBool and setBool. The language default of -1 equals LANGUAGE_UNDEFINED, which makes
     * ensureLanguageLoaded choose a language from the system locale.
     */
    private static final int
        COLOR_THEME_DEFAULT = 0,
        FEED_USE_ZIP_DEFAULT = 1,
        SHOW_NOTIFICATIONS_DEFAULT = 0,
        ALLOW_BACKGROUND_LOC_DEFAULT = 1,
        ONLY_PLACES_DEFAULT = 0,
        SHOW_MESSAGES_LOCATED_DEFAULT = 3,
        SHOW_SHORT_LIST_DEFAULT = 0,
        SHOW_UNREAD_FIRST_DEFAULT = 1,
        CAMERA_FLASH_MODE_DEFAULT = 0,
        GESTURE_LEFT_DEFAULT = 3,
        GESTURE_RIGHT_DEFAULT = 2,
        GESTURE_CLICK_DEFAULT = 1,
        GESTURE_LONG_CLICK_DEFAULT = 4,
        MSG_LANGUAGE_DEFAULT = -1,
        FONT_SCALE_DEFAULT = 0,
        NOTIFICATION_USE_SOUND_DEFAULT = 1,
        NIGHT_QUIET_DEFAULT = 1,
        NIGHT_FROM_DEFAULT = 22 * 100,
        NIGHT_TO_DEFAULT = 10 * 100,
        WIDGET_SHOW_LEVEL_DEFAULT = 1,
        WIDGET_SHOW_PLACE_DEFAULT = 1,
        WIDGET_SHOW_ABSTRACT_DEFAULT = 0,
        WIDGET_SHOW_LOGO_DEFAULT = 1,
        WIDGET_OPEN_APP_DEFAULT = 1,
        WIDGET_HEADER_SIZE_DEFAULT = 10,
        WIDGET_PLACE_SIZE_DEFAULT = 10,
        WIDGET_TITLE_SIZE_DEFAULT = 10,
        WIDGET_COLOR_BACKGROUND_DEFAULT = 0x80000000,
        WIDGET_COLOR_FRAME_DEFAULT = 0x00000000,
        WIDGET_COLOR_HEADER_DEFAULT = 0xffd0d0d0,
        WIDGET_COLOR_PLACE_DEFAULT = 0xffe0e0e0,
        WIDGET_COLOR_TITLE_DEFAULT = 0xffffffff,
        WIDGET_BOLD_HEADER_DEFAULT = 0,
        WIDGET_COND_HEADER_DEFAULT = 1,
        WIDGET_BOLD_TITLE_DEFAULT = 0,
        WIDGET_COND_TITLE_DEFAULT = 1,
        WIDGET_BOLD_PLACE_DEFAULT = 0,
        WIDGET_COND_PLACE_DEFAULT = 1,
        MARK_NEW_MARGIN_DEFAULT = 0,
        FORCE_UNREAD_SORT_DEFAULT = 0,
        LOAD_IMAGES_DEFAULT = 1,
        MIGRATION_FROM_3_DEFAULT = 0,
        FULL_DOWNLOAD_IN_PROGRESS_DEFAULT = 0,
        DEVELOPER_ON_DEFAULT = 0
        ;
    /**
     * Position in this array is the option's identity: the OPT_ constants index it, and the file
     * holds one line per entry in this order. A new option must be appended at the end with the
     * next OPT_ value. Inserting or reordering would shift every later line, so an existing file
     * would load its values into the wrong options. Each entry starts at its default and is
     * replaced only by what the file supplies.
     */
    private static final SettingOption[] options = {
            new SettingOption(APP_UUID, APP_UUID_DEFAULT),
            new SettingOption(COLOR_THEME, COLOR_THEME_DEFAULT),
            new SettingOption(FEED_USE_ZIP, FEED_USE_ZIP_DEFAULT),
            new SettingOption(SHOW_NOTIFICATIONS, SHOW_NOTIFICATIONS_DEFAULT),
            new SettingOption(ALLOW_BACKGROUND_LOC, ALLOW_BACKGROUND_LOC_DEFAULT),
            new SettingOption(ONLY_PLACES, ONLY_PLACES_DEFAULT),
            new SettingOption(SHOW_MESSAGES_LOCATED, SHOW_MESSAGES_LOCATED_DEFAULT),
            new SettingOption(SHOW_SHORT_LIST, SHOW_SHORT_LIST_DEFAULT),
            new SettingOption(SHOW_UNREAD_FIRST, SHOW_UNREAD_FIRST_DEFAULT),
            new SettingOption(CAMERA_FLASH_MODE, CAMERA_FLASH_MODE_DEFAULT),
            new SettingOption(GESTURE_LEFT, GESTURE_LEFT_DEFAULT),
            new SettingOption(GESTURE_RIGHT, GESTURE_RIGHT_DEFAULT),
            new SettingOption(GESTURE_CLICK, GESTURE_CLICK_DEFAULT),
            new SettingOption(GESTURE_LONG_CLICK, GESTURE_LONG_CLICK_DEFAULT),
            new SettingOption(MSG_LANGUAGE, MSG_LANGUAGE_DEFAULT),
            new SettingOption(FONT_SCALE, FONT_SCALE_DEFAULT),
            new SettingOption(DEVELOPER_ON, DEVELOPER_ON_DEFAULT),
            new SettingOption(NOTIFICATION_USE_SOUND, NOTIFICATION_USE_SOUND_DEFAULT),
            new SettingOption(NIGHT_QUIET, NIGHT_QUIET_DEFAULT),
            new SettingOption(NOTIFICATION_SOUND, NOTIFICATION_SOUND_DEFAULT),
            new SettingOption(NIGHT_FROM, NIGHT_FROM_DEFAULT),
            new SettingOption(NIGHT_TO, NIGHT_TO_DEFAULT),
            new SettingOption(WIDGET_SHOW_LEVEL, WIDGET_SHOW_LEVEL_DEFAULT),
            new SettingOption(WIDGET_SHOW_PLACE, WIDGET_SHOW_PLACE_DEFAULT),
            new SettingOption(WIDGET_SHOW_ABSTRACT, WIDGET_SHOW_ABSTRACT_DEFAULT),
            new SettingOption(WIDGET_SHOW_LOGO, WIDGET_SHOW_LOGO_DEFAULT),
            new SettingOption(WIDGET_OPEN_APP, WIDGET_OPEN_APP_DEFAULT),
            new SettingOption(WIDGET_HEADER_SIZE, WIDGET_HEADER_SIZE_DEFAULT),
            new SettingOption(WIDGET_PLACE_SIZE, WIDGET_PLACE_SIZE_DEFAULT),
            new SettingOption(WIDGET_TITLE_SIZE, WIDGET_TITLE_SIZE_DEFAULT),
            new SettingOption(WIDGET_COLOR_BACKGROUND, WIDGET_COLOR_BACKGROUND_DEFAULT),
            new SettingOption(WIDGET_COLOR_FRAME, WIDGET_COLOR_FRAME_DEFAULT),
            new SettingOption(WIDGET_COLOR_HEADER, WIDGET_COLOR_HEADER_DEFAULT),
            new SettingOption(WIDGET_COLOR_PLACE, WIDGET_COLOR_PLACE_DEFAULT),
            new SettingOption(WIDGET_COLOR_TITLE, WIDGET_COLOR_TITLE_DEFAULT),
            new SettingOption(MIGRATION_FROM_3, MIGRATION_FROM_3_DEFAULT),
            new SettingOption(FULL_DOWNLOAD_IN_PROGRESS, FULL_DOWNLOAD_IN_PROGRESS_DEFAULT),
            new SettingOption(WIDGET_BOLD_HEADER, WIDGET_BOLD_HEADER_DEFAULT),
            new SettingOption(WIDGET_COND_HEADER, WIDGET_COND_HEADER_DEFAULT),
            new SettingOption(WIDGET_BOLD_TITLE, WIDGET_BOLD_TITLE_DEFAULT),
            new SettingOption(WIDGET_COND_TITLE, WIDGET_COND_TITLE_DEFAULT),
            new SettingOption(WIDGET_BOLD_PLACE, WIDGET_BOLD_PLACE_DEFAULT),
            new SettingOption(WIDGET_COND_PLACE, WIDGET_COND_PLACE_DEFAULT),
            new SettingOption(MARK_NEW_MARGIN, MARK_NEW_MARGIN_DEFAULT),
            new SettingOption(FORCE_UNREAD_SORT, FORCE_UNREAD_SORT_DEFAULT),
            new SettingOption(LOAD_IMAGES, LOAD_IMAGES_DEFAULT)
    };

    /**
     * Values of the MSG_LANGUAGE option; LANGUAGE_UNDEFINED also marks the language cache as not
     * yet filled.
     */
    final static int
            LANGUAGE_PL = 0,
            LANGUAGE_EN = 1,
            LANGUAGE_UNDEFINED = -1
    ;

    /**
     * Action codes stored in the four gesture options. SwipeCallback also uses them as indices
     * into its seven-slot icon table, so a new code would need a slot there as well.
     */
    final static int
        GESTURE_NOTHING = 0,    // nic nie zmieniać
        GESTURE_SHOW = 1,    // przejdź do okna "czytaj"
        GESTURE_DELETE = 2,    // usuń wiadomość
        GESTURE_MARK_AS_READ = 3,    // oznacz komunikat jako przeczytany
        GESTURE_SHOW_MENU = 4,   // przejdź do okna "menu wiadomości" (lista opcji)
        GESTURE_MARK = 5    // zaznacz komunikat
        ;

    // identyfikatory gestów:
    // 1 lewo
    // 2 prawo
    // 3 klik
    // 4 long-click
    final static int
            GESTURE_LEFT_ID = 1,
            GESTURE_RIGHT_ID = 2,
            GESTURE_CLICK_ID = 3,
            GESTURE_LONG_CLICK_ID = 4
    ;

    /**
     * Each value must equal the position of the matching entry in options, not its place in the
     * name list above. For example, DEVELOPER_ON is 16 and the widget bold and condensed flags are
     * 37 to 42, because that is where they sit in the array.
     */
    final static int
            OPT_APP_UUID = 0,
            OPT_COLOR_THEME = 1,
            OPT_FEED_USE_ZIP = 2,
            OPT_SHOW_NOTIFICATIONS = 3,
            OPT_ALLOW_BACKGROUND_LOC = 4,
            OPT_ONLY_PLACES = 5,
            OPT_SHOW_MESSAGES_LOCATED = 6,
            OPT_SHOW_SHORT_LIST = 7,
            OPT_SHOW_UNREAD_FIRST = 8,
            OPT_CAMERA_FLASH_MODE = 9,
            OPT_GESTURE_LEFT = 10,
            OPT_GESTURE_RIGHT = 11,
            OPT_GESTURE_CLICK = 12,
            OPT_GESTURE_LONG_CLICK = 13,
            OPT_MSG_LANGUAGE = 14,
            OPT_FONT_SCALE = 15,
            OPT_DEVELOPER_ON = 16,
            OPT_NOTIFICATION_USE_SOUND = 17,
            OPT_NIGHT_QUIET = 18,
            OPT_NOTIFICATION_SOUND = 19,
            OPT_NIGHT_FROM = 20,
            OPT_NIGHT_TO = 21,
            OPT_WIDGET_SHOW_LEVEL = 22,
            OPT_WIDGET_SHOW_PLACE = 23,
            OPT_WIDGET_SHOW_ABSTRACT = 24,
            OPT_WIDGET_SHOW_LOGO = 25,
            OPT_WIDGET_OPEN_APP = 26,
            OPT_WIDGET_HEADER_SIZE = 27,
            OPT_WIDGET_PLACE_SIZE = 28,
            OPT_WIDGET_TITLE_SIZE = 29,
            OPT_WIDGET_COLOR_BACKGROUND = 30,
            OPT_WIDGET_COLOR_FRAME = 31,
            OPT_WIDGET_COLOR_HEADER = 32,
            OPT_WIDGET_COLOR_PLACE = 33,
            OPT_WIDGET_COLOR_TITLE = 34,
            OPT_MIGRATION_FROM_3 = 35,
            OPT_FULL_DOWNLOAD_IN_PROGRESS = 36,
            OPT_WIDGET_BOLD_HEADER = 37,
            OPT_WIDGET_COND_HEADER = 38,
            OPT_WIDGET_BOLD_TITLE = 39,
            OPT_WIDGET_COND_TITLE = 40,
            OPT_WIDGET_BOLD_PLACE = 41,
            OPT_WIDGET_COND_PLACE = 42,
            OPT_MARK_NEW_MARGIN = 43,
            OPT_FORCE_UNREAD_SORT = 44,
            OPT_LOAD_IMAGES = 45
    ;

    // cache ustawienia języka
    static int currentLang = LANGUAGE_UNDEFINED;
    /**
     * Derived from currentLang by ensureLanguageLoaded; until the first call these hold the Polish
     * values.
     */
    static boolean langIsPolish = true;
    static String currentLangStr = "pl";


    /**
     * Reads the file at most once per process into options. Line n of the file goes to options[n].
     * String options take the unescaped text as it is, while numeric options are parsed by
     * Tools.s2i with the current default as fallback, so a line such as abc in an int slot leaves
     * the default. A file with fewer lines leaves the remaining options at their defaults. Any
     * exception is logged and swallowed, so callers always get some value.
     */
    private static void loadSettings(Context context) {
        try {
            Locks.lock(context,"settings");
            // Checked again under the lock, because another caller may have finished loading after
            // this caller's unlocked check of optionsLoaded.
            if (optionsLoaded)
                return;
            File cfg = null;
            optionsLoaded = true;
            try {
                cfg = new File(context.getFilesDir() + "/config/settings");
                // When the file does not exist yet, every option keeps its default.
                if (!cfg.exists()) {
                    return;
                }
                FileLock fileLock = null;
                FileInputStream stream = new FileInputStream(cfg);
                try {
                    // Called with true here and with false in saveSettings; if no lock is
                    // returned, nothing is read and the defaults stay.
                    fileLock = Tools.lockFile(context,"config/settings", stream.getChannel(), true);
                    if (fileLock == null)
                        return;
                    BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    int idx = 0;
                    // idx advances once per line, so the lines map onto options strictly in order.
                    while ((line = br.readLine()) != null) {
                        String val = Tools.unescapeFcmStr(line.trim());
                        if (options[idx].isString) {
                            options[idx].valueString = val;
                        } else {
                            options[idx].valueInt = Tools.s2i(val, options[idx].valueInt);
                        }
                        idx++;
                    }
                }
                finally {
                    // Release and close sit in finally so that an error while reading still frees
                    // the file lock and the stream.
                    if (fileLock!=null)
                        fileLock.release();
                    stream.close();
                }
            } catch (Exception e) {
                Tools.ERR(context, whereLog,"load() - Cannot read from file [config/settings]", e);
            }
        } finally {
            Locks.unlock(context,"settings");
        }
    }
    /**
     * Rewrites the whole file from the in-memory options in array order. Strings are escaped with
     * Tools.escapeFcmStr, which loadSettings reverses, and integers are written in decimal, for
     * example -1 for an unset language. Failures are logged and leave memory unchanged.
     */
    static void saveSettings(Context context) {

        File cfg;
        // Every entry, including the last, is followed by this separator, giving exactly one line
        // per option.
        byte[] lineSep = "\n".getBytes();

        try {
            Locks.lock(context,"settings");
            cfg = new File(context.getFilesDir() + "/config/settings");
            // Opened without truncating, so a refused lock leaves the stored settings as they are.
            FileOutputStream stream = new FileOutputStream(cfg, true);
            FileLock fileLock = null;
            try {
                // The truncation below runs only after the lock is held; when the lock is refused
                // the method returns with the file untouched.
                fileLock = Tools.lockFile(context,"config/settings", stream.getChannel(), false);
                if (fileLock == null)
                    return;
                // Truncating to zero also moves the append-mode write position to the start, so
                // the new content replaces the old instead of following it.
                stream.getChannel().truncate(0);
                for (SettingOption opt : options) {
                    if (opt.isString) {
                        stream.write(Tools.escapeFcmStr(opt.valueString).getBytes());
                    } else {
                        stream.write(("" + opt.valueInt).getBytes());
                    }
                    stream.write(lineSep);
                }
            } finally {
                if (fileLock != null) {
                    fileLock.release();
                }
                stream.close();
            }
        } catch (Exception e) {
            Tools.ERR(context,whereLog, "save() - Cannot write to file [config/settings]", e);
        } finally {
            Locks.unlock(context,"settings");
        }
    }
    /**
     * Appends every option as name=value followed by a vertical bar, quoting string values in
     * single quotes, e.g. appUUID='x'|colorTheme=0|. Values are not escaped here, so a quote or
     * bar inside a string appears as is.
     */
    static void dumpSettings(Context context,StringBuilder sb) {
        if (!optionsLoaded)
            loadSettings(context);
        for (SettingOption opt: options) {
            if (opt.isString) {
                sb.append(opt.name);
                sb.append('=');
                sb.append('\'');
                sb.append(opt.valueString);
                sb.append('\'');
                sb.append('|');
            } else {
                sb.append(opt.name);
                sb.append('=');
                sb.append(opt.valueInt);
                sb.append('|');
            }
        }
    }

    /**
     * The index must be a valid OPT_ constant; an out-of-range value is not checked here.
     */
    static int getInt(Context context, int option) { // *uwaga* - nie sprawdza, czy jest liczbową opcją
        if (!optionsLoaded) {
            loadSettings(context);
        }
        return options[option].valueInt;
    }
    static boolean getBool(Context context, int option) { // *uwaga* - nie sprawdza, czy jest liczbową opcją
        if (!optionsLoaded) {
            loadSettings(context);
        }
        // Only exactly 1 counts as true, so a stored 2 or -1 reads as false.
        return options[option].valueInt == 1;
    }
    static String getString(Context context, int option) { // *uwaga* - nie sprawdza, czy jest tekstową opcją
        if (!optionsLoaded) {
            loadSettings(context);
        }
        return options[option].valueString;
    }
    /**
     * Changes only the in-memory copy; nothing reaches the file until saveSettings runs.
     */
    static void setInt(Context context, int option, int value) { // no i bez synchronizacji
        if (!optionsLoaded) {
            loadSettings(context);
        }
        options[option].valueInt = value;
    }
    /**
     * Stores true as 1 and false as 0, the two values getBool tells apart.
     */
    static void setBool(Context context, int option, boolean value) { // no i bez synchronizacji
        if (!optionsLoaded) {
            loadSettings(context);
        }
        options[option].valueInt = value ? 1 : 0;
    }
    /**
     * Like setInt, this affects only memory until saveSettings writes the escaped string.
     */
    static void setString(Context context, int option, String value) { // no i bez synchronizacji
        if (!optionsLoaded) {
            loadSettings(context);
        }
        options[option].valueString = value;
    }

    /**
     * Clears the language cache and rebuilds it from the option, so a changed MSG_LANGUAGE shows
     * up in currentLang, langIsPolish and currentLangStr.
     */
    static void forceLanguageReload(Context context) {
        currentLang = LANGUAGE_UNDEFINED;
        ensureLanguageLoaded(context);
    }
    /**
     * Fills the cache only while currentLang is LANGUAGE_UNDEFINED. An unset option is replaced
     * with 0 or 1 according to the system locale, then the method calls itself once more and takes
     * one of the other branches. For example, a device set to German stores LANGUAGE_EN and ends
     * with currentLangStr "en". Any stored value other than LANGUAGE_EN, such as 0 or 7, gives the
     * Polish values.
     */
    static void ensureLanguageLoaded(Context context) {
        if (currentLang==LANGUAGE_UNDEFINED) {
            currentLang = Settings.getInt(context, Settings.OPT_MSG_LANGUAGE);
            if (currentLang==LANGUAGE_UNDEFINED) {
                // język nie ustawiony - wybieramy wg języka systemu
                if (Locale.getDefault().getLanguage().equals("pl")) {
                    // Only the in-memory option changes here; the choice reaches the file on a
                    // later saveSettings.
                    Settings.setInt(context, Settings.OPT_MSG_LANGUAGE, LANGUAGE_PL); // domyślny
                } else {
                    Settings.setInt(context, Settings.OPT_MSG_LANGUAGE, LANGUAGE_EN); // domyślny
                }
                ensureLanguageLoaded(context); // ponownie to samo, teraz powinno być ok
            } else if (currentLang == LANGUAGE_EN) {
                currentLangStr = "en";
                langIsPolish = false;
            } else {
                currentLangStr = "pl";
                langIsPolish = true;
            }
        }
    }
    /**
     * Reads currentLang without loading it, so before ensureLanguageLoaded has run it returns the
     * Polish name.
     */
    static String getLangName(Context context) {
        if (currentLang == LANGUAGE_EN)
            return context.getString(R.string.angielski);
        else
            return context.getString(R.string.polski);
    }
}
