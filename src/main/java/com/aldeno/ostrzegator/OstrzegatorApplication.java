/*
 * Holds the app's process-wide state in static fields and routes its main flows through that
 * state. init runs once per process and must come before anything reads settings, optTest or
 * idList. It loads preferences, geoplaces, the seven id lists and an install UUID. parseFeed turns
 * a downloaded line-based feed into new category, alert and report sets, swaps them in under
 * OstrzegatorData's write lock, and asks setAlarm for a follow-up. setAlarm keeps four wake-up
 * times in preferences and arms Receiver_Scheduler for the earliest one. stateChange tracks shown
 * screens as a string of letters that isActive and recreateAll read.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Every field and method is static, so this state lasts as long as the process and is shared by
 * every activity, receiver and thread that uses it.
 */
class OstrzegatorApplication {

    static boolean optMapTraffic;
    static int optMapType;
    static boolean optUseSoundAndVibr;
    static boolean optNightQuiet;
    static int optNightFrom;
    static int optNightTo;
    static boolean optNotViewedFirst;
    static int optTheme;
    static int optUiLang;
    static int optLang;
    static boolean optShowPast;
    static boolean optShortList;
    static boolean optSwipeToRemove;
    static boolean optSwipeToUnmark;
    static boolean optSwipeToMark;
    /**
     * Read from preferences with the literal default "unset" when no sound was ever stored.
     */
    static String optSound;
    static String optReportTel;
    static String optReportEmail;
    static boolean optShowMobile;
    static long optPrevVersion;
    /**
     * Stays null until init allocates it, and loadSettingsFromRepository and
     * storeSettingsToRepository index it, so both need init to have run first.
     */
    static boolean[] optTest = null;
    private static final int optTest_cnt = 4;//debugging options for tests
    /**
     * lang_unset means no message language was chosen yet; lang2string maps it to "" and
     * setDefMsgLanguage replaces it from the device locale.
     */
    static final int lang_unset   = 0;
    static final int lang_pl      = 1;
    static final int lang_en      = 2;

    /**
     * True only when init had to create a new appUUID; parseFeedCategory passes it on to
     * CategorySet.addOrReplace.
     */
    static boolean freshInstalation;
    /**
     * Makes repeated init calls no-ops; it is set only at the very end of init, so an exception
     * part-way leaves it false and the next call runs init again.
     */
    private static boolean initialized = false;
    public static SharedPreferences settings = null;
    // for Category.parse, which logs its errors through the program's settings
    static Context appContext = null;

    /**
     * Created lazily by setAlarm; in a fresh process it is null, which forces the first setAlarm
     * call to arm the scheduler.
     */
    private static Receiver_Scheduler scheduler = null;
    static DataRetriever dataRetriever = null;
    static boolean firstShow;

    /**
     * Persisted with the download fields; when true, log2 writes to the stored log and
     * storeOtherStuffToRepository keeps that log.
     */
    static boolean developer = false;

    /**
     * Serialises the read-append-write of the stored log in logSave, so two threads do not both
     * read the old text and drop each other's line.
     */
    static final Object logLock = new Object();
    static final Object geoplaceLock = new Object();
    /**
     * Indexes into idList. Each index has its own IdList persisted under its own preferences key,
     * as set up in init.
     */
    static final int l_deleted = 0;
    static final int l_listed = 1;
    static final int l_sent = 2;
    static final int l_viewed = 3;
    static final int l_located = 4;
    static final int l_notified = 5;
    static final int l_notified_current = 6;
    private static final int l_LAST = 6;
    public static GeoplaceSet geoplaceSet = null;
    static int category_index = 0;
    static boolean recreating = false;
    /**
     * Sized l_notified_current+1, i.e. seven lists, indexed by the l_ constants.
     */
    static IdList[] idList = null;
    /**
     * 32 hex characters once init has run: a random UUID with its four dashes removed.
     */
    static String appUUID = "";

    /**
     * Restored by loadOtherStuffFromRepository and written back only by
     * storeOtherStuffToRepository.
     */
    static long lastFullDataDownload = 0;
    static long lastDataDownload = 0;
    static int lastDownloadStatus = 0;
    static boolean isCharging = false;
    static boolean isFastMoving = false;

    static int colorRed;
    static int colorBlue;
    static int colorAccent;
    static int colorMenuBg;

    static Thread savingThread = null;
    static Thread checkingThread = null;

    /*-------------- app state manipulation --------------*/

    //one letter per entry of activities_n, in the same order
    private static final String activities_l = "MAPCGEXODHTILRY";
    /**
     * Letters of resumed activities in the order they were resumed, e.g. "MO" after Main and then
     * Options resume.
     */
    private static String activity_state = "";
    /**
     * Parallel to activity_state, one char per letter: '1' lets that entry survive its next pause,
     * '0' lets a pause remove it.
     */
    private static String immunity = "";
    private static final String[] activities_n = { "Main", "Alert", "AlertMap", "CategoriesList", "GeoplaceList",
                                              "Geoplace", "AlertListStarter", "Options", "Debug", "About",
                                              "CategoriesChoose", "Intro", "ReportsList", "Report", "MyLocation" };
    /**
     * Last instance reported for each slot by stateChange; slots are overwritten but never cleared
     * here.
     */
    private static final AppCompatActivity[] activities = new AppCompatActivity[activities_n.length];

    //todo - not really thread-safe!
    private static void changeActivityState(String newstate){
        activity_state = newstate;
    }

    /**
     * Only the first call does anything. The order matters: optTest and idList must exist before
     * the loads that fill them, and settings must exist before any load.
     */
    public static void init(Context context) {
        if (!initialized) {

            firstShow = true;
            optTest = new boolean[optTest_cnt];

            dataRetriever = new DataRetriever();

            // Keeps the application context rather than the calling activity or service, so the
            // static field does not hold a screen that may be destroyed.
            appContext = context.getApplicationContext();
            // the colours the older screens' texts and menus read; nothing else sets them
            colorRed = ContextCompat.getColor(appContext, R.color.colorLevel4_Red);
            colorBlue = ContextCompat.getColor(appContext, R.color.colorLevel2_Red);
            colorAccent = ContextCompat.getColor(appContext, R.color.red_accent);
            colorMenuBg = ContextCompat.getColor(appContext, R.color.red_background);
            // FirebaseMessaging needs the default FirebaseApp, as in Tools.subscribeTopic.
            if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);

            // Mode 0 is Context.MODE_PRIVATE; the second attempt repeats the lookup through the
            // application context if the first returned null.
            settings = context.getSharedPreferences("com.aldeno.ostrzegator.PREFS", 0);
            if (settings == null) settings = context.getApplicationContext().getSharedPreferences("com.aldeno.ostrzegator.PREFS", 0);

            // The set is reset before fromString fills it from the stored string.
            geoplaceSet = new GeoplaceSet();
            geoplaceSet.reset();
            
            OstrzegatorData.init();

            // Each IdList gets only its preference key here; its contents come from the load calls
            // further down.
            idList = new IdList[l_notified_current+1];
            idList[l_deleted] = new IdList("komunikatyDelIds");
            idList[l_listed] = new IdList("komunikatyListedIds");
            idList[l_sent] = new IdList("komunikatyListedSentIds");
            idList[l_viewed] = new IdList("komunikatyViewedIds");
            idList[l_located] = new IdList("komunikatyLocatedIds");
            idList[l_notified] = new IdList("komunikatyNotifiedIds");
            idList[l_notified_current] = new IdList("komunikatyNotifiedClrIds");


            // Geoplaces load first, so the device location is only looked up when the stored set
            // had none.
            loadGeoplacesFromRepository();

            if (geoplaceSet.device_location == null) {
                GeoPoint g = new GeoPoint();
                Receiver_Location.getDevLocation(context, g);
                // A latitude of -1 left in g means getDevLocation found no location, and
                // device_location then stays null.
                if (g.lat != -1) geoplaceSet.device_location = g.asLocation();
            }

            // Must run after optTest is allocated, because it fills optTest[0..3].
            loadSettingsFromRepository();
            loadOtherStuffFromRepository();

            idList[l_deleted].load(settings);
            idList[l_listed].load(settings);
            idList[l_sent].load(settings);
            idList[l_viewed].load(settings);
            idList[l_located].load(settings);
            idList[l_notified].load(settings);
            idList[l_notified_current].load(settings);

            appUUID = settings.getString("komunikatyUUID", "");

            if (appUUID.length() == 0) {
                // For example "3f2a…-…" becomes 32 hex chars. Storing it right away makes later
                // runs see a non-empty value and report freshInstalation false.
                appUUID = UUID.randomUUID().toString().replace("-", "");
                freshInstalation = true;
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("komunikatyUUID", appUUID);
                editor.apply();
            } else {
                freshInstalation = false;
            }

            initialized = true;
        }
    }

    /**
     * Only fills an unset language: "pl" from Locale.getDefault gives lang_pl, and any other
     * locale gives lang_en, so a user's explicit choice is never overwritten.
     */
    static void setDefMsgLanguage() {
        if (optLang == lang_unset) {
            optLang = string2lang(Locale.getDefault().getLanguage());
        }
    }

    /**
     * Only "pl" maps to Polish; every other code, including "", maps to lang_en, e.g. "de" ->
     * lang_en.
     */
    static int string2lang(String l) {

        switch (l) {
            case "pl": {
                return lang_pl;
            }
            default: {
                return lang_en;
            }
        }
    }

    /**
     * Inverse of string2lang for the two real languages; lang_unset or any other value gives "",
     * which makes parseFeed's language check fail.
     */
    static String lang2string(int l) {

        switch (l) {
            case lang_pl: {
                return "pl";
            }
            case lang_en: {
                return "en";
            }
            default: {
                return "";
            }
        }
    }

    
    /**
     * Defaults of 0 and false apply on a fresh install, when none of these keys exist yet.
     */
    private static void loadOtherStuffFromRepository() {
        lastFullDataDownload = settings.getLong("komunikatyLastFullDownldTime", 0);
        lastDataDownload = settings.getLong("komunikatyLastDownldTime", 0);
        lastDownloadStatus = settings.getInt("komunikatyLastDownldStatus", 0);
        developer = settings.getBoolean("komunikatyDeveloper", false);
    }

    
    /**
     * Also blanks komunikatyTxt and komunikatyXML on every call, and wipes the stored server log
     * unless developer is true.
     */
    static void storeOtherStuffToRepository() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("komunikatyLastFullDownldTime", lastFullDataDownload);
        editor.putLong("komunikatyLastDownldTime", lastDataDownload);
        editor.putInt("komunikatyLastDownldStatus", lastDownloadStatus);
        editor.putString("komunikatyTxt", "");
        editor.putString("komunikatyXML", "");
        editor.putBoolean("komunikatyDeveloper", developer);
        if (!developer) editor.putString("komunikatyServLog", "");
        editor.apply();
    }

    
    /**
     * The second argument of each get is the default used when the key was never stored, e.g. the
     * theme defaults to 1 and the message language to lang_unset.
     */
    private static void loadSettingsFromRepository() {
        
        optMapTraffic = settings.getBoolean("komunikatyOptionsMapTraffic", false);
        optMapType = settings.getInt("komunikatyOptionsMapType", 0);
        optUseSoundAndVibr = settings.getBoolean("komunikatyOptionsUseSoundVibr", true);
        optNightQuiet = settings.getBoolean("komunikatyOptionsNightQuiet", true);
        optNightFrom = settings.getInt("komunikatyOptionsNightFrom", 2200);
        optNightTo = settings.getInt("komunikatyOptionsNightTo", 1000);
        optNotViewedFirst = settings.getBoolean("komunikatyOptionsNotViewedFirst", true);
        optTheme = settings.getInt("komunikatyOptionsTheme", 1);
        optUiLang = settings.getInt("komunikatyOptionsUiLang", 0);
        optLang = settings.getInt("komunikatyOptionsLang", lang_unset);
        optShowPast = settings.getBoolean("komunikatyOptionsShowPast", true);
        optShortList = settings.getBoolean("komunikatyOptionsShortList", false);
        optSound = settings.getString("komunikatySound", "unset");
        optSwipeToRemove = settings.getBoolean("komunikatySwipeRemove", true);
        optSwipeToUnmark = settings.getBoolean("komunikatySwipeUnmark", true);
        optSwipeToMark = settings.getBoolean("komunikatySwipeMark", true);
        optReportTel = settings.getString("komunikatyReportLastTel", "");
        optReportEmail = settings.getString("komunikatyReportLastEmail", "");
        optShowMobile = settings.getBoolean("komunikatyOptionsShowMobile", true);
        optPrevVersion = settings.getLong("komunikatyPrevVersion", 0);
        // Reads the four debug flags from komunikatyTEST_0 to komunikatyTEST_3.
        for (int i = 0; i < optTest_cnt; i++) optTest[i] = settings.getBoolean("komunikatyTEST_"+i, false);//debug option

        // Runs after optLang is read, so a stored choice wins and only a missing one is taken from
        // the locale.
        setDefMsgLanguage();
    }

    
    /**
     * Writes each option under the same key loadSettingsFromRepository reads, so a store followed
     * by a load gives the same values back.
     */
    static void storeSettingsToRepository() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("komunikatyOptionsMapTraffic", optMapTraffic);
        editor.putInt("komunikatyOptionsMapType", optMapType);
        editor.putBoolean("komunikatyOptionsUseSoundVibr", optUseSoundAndVibr);
        editor.putBoolean("komunikatyOptionsNightQuiet", optNightQuiet);
        editor.putInt("komunikatyOptionsNightFrom", optNightFrom);
        editor.putInt("komunikatyOptionsNightTo", optNightTo);
        editor.putBoolean("komunikatyOptionsNotViewedFirst", optNotViewedFirst);
        editor.putInt("komunikatyOptionsTheme", optTheme);
        editor.putInt("komunikatyOptionsUiLang", optUiLang);
        editor.putInt("komunikatyOptionsLang", optLang);
        editor.putBoolean("komunikatyOptionsShowPast", optShowPast);
        editor.putBoolean("komunikatyOptionsShortList", optShortList);
        editor.putString("komunikatySound", optSound);
        editor.putBoolean("komunikatySwipeRemove", optSwipeToRemove);
        editor.putBoolean("komunikatySwipeUnmark", optSwipeToUnmark);
        editor.putBoolean("komunikatySwipeMark", optSwipeToMark);
        editor.putString("komunikatyReportLastTel", optReportTel);
        editor.putString("komunikatyReportLastEmail", optReportEmail);
        editor.putBoolean("komunikatyOptionsShowMobile", optShowMobile);
        editor.putLong("komunikatyPrevVersion", optPrevVersion);
        for (int i = 0; i < optTest_cnt; i++) editor.putBoolean("komunikatyTEST_"+i, optTest[i]);
        editor.apply();
    }

    
    /**
     * On a fresh install the stored string is "", and fromString receives that empty string.
     */
    private static void loadGeoplacesFromRepository() {
        String s = settings.getString("komunikatyGeoplaces", "");
        geoplaceSet.fromString(s);
    }

    
    /**
     * Pairs with loadGeoplacesFromRepository through geoplaceSet.toString and fromString on the
     * same key.
     */
    static void saveGeoplacesToRepository() {
        String s = geoplaceSet.toString();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("komunikatyGeoplaces", s);
        editor.apply();
    }

    static void saveSelectedCategoriesToRepository() {
        String s = OstrzegatorData.categorySet.getSelectedAsString();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("komunikatyCategories", s);
        editor.apply();
    }

    
    /**
     * The list argument must be one of the l_ constants. addOnly, addAndNoSave and
     * addFirstAndNoSave only change memory, so the change is lost on restart unless saveList or an
     * AndSave call follows.
     */
    static void addOnly(int list, int id) {
        idList[list].add(id);
    }
    static void addAndSave(int list, int id) {
        idList[list].addAndSave(id, settings);
    }
    static void addAndNoSave(int list, int id) {
        idList[list].add(id);
    }
    static void addFirstAndNoSave(int list, int id) {
        idList[list].addFirst(id);
    }
    static void clearAndSave(int list) {
        idList[list].clear();
        idList[list].save(settings);
    }
    static void removeAndSave(int list, int id) {
        idList[list].removeAndSave(id, settings);
    }
    static void saveList(int list) {
        idList[list].save(settings);
    }

    
    /**
     * Each line gets an HH:mm:ss prefix and is printed. It is only appended to the stored log once
     * settings exists, i.e. after init.
     */
    private static void logSave(String s) {
        String s1 = new SimpleDateFormat("HH:mm:ss").format(new Date()) +" " + s;
        System.out.println(s1);
        if(settings != null)
            synchronized (logLock) {
                String log = settings.getString("komunikatyServLog", "");
                log = log.concat("\n").concat(s1);
                // Once the log exceeds 100000 chars only the newest 90000 are kept, e.g. 100050
                // chars -> substring from 10050, leaving 90000. The trim therefore runs roughly
                // every 10000 chars instead of on every line.
                if (log.length() > 100000) log = log.substring(log.length() - 90000);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("komunikatyServLog", log);
                editor.apply();
            }
    }
    
    
    /**
     * Logs only when developer is true; otherwise the message is dropped entirely, not even
     * printed.
     */
    static void log2(String s) {
        if (OstrzegatorApplication.developer) {
            logSave(s);
        }
    }

    
    /**
     * Returns the instance stateChange last registered under that name, whatever its current
     * lifecycle state, or null for an unknown name or a slot never filled.
     */
    public static AppCompatActivity getActivity(String activity_name) {
        int i = activityToIndex(activity_name);
        return (i >= 0)? activities[i]: null;
    }
    
    /**
     * Letters are pushed on resume and popped on pause. A starting event marks an entry immune, so
     * the next pause of that activity keeps it and clears the mark. For example, state "MA" with
     * immunity "00": starting Main gives "10"; pausing Main then finds M at 0, sees '1', keeps
     * "MA" and sets immunity back to "00".
     */
    public static synchronized void stateChange(appState new_state, AppCompatActivity activity) {
        // For example com.aldeno.ostrzegator.Activity_Main becomes "Main". Activities whose names
        // are not in activities_n get index -1 and are ignored.
        String activity_name = activity.getClass().getName().replace("com.aldeno.ostrzegator.Activity_", "");
        int indx = activityToIndex(activity_name);
        if (indx >= 0) {
            char l = activities_l.charAt(indx);
            activities[indx] = activity;
            if (new_state == appState.resumed) {
                // Appends only when the letter is not already last, so a repeated resume of the
                // top screen adds nothing, while "MAM" is still possible.
                if (activity_state.length() == 0 || activity_state.charAt(activity_state.length() - 1) != l) {
                    changeActivityState(activity_state + l);
                    immunity = immunity + "0";
                }
            }
            else if (new_state == appState.paused) {
                // Searches from the end, so the most recently pushed entry for this letter is the
                // one removed or un-immunised.
                int i = -1;
                for (int j = activity_state.length()-1; j >= 0; j--) {
                    if (activity_state.charAt(j) == l) { i = j; break; }
                }
                if (i >= 0) {
                    if (immunity.charAt(i) == '0') {
                        changeActivityState(activity_state.substring(0, i) + activity_state.substring(i + 1, activity_state.length()));
                        immunity = immunity.substring(0, i) + immunity.substring(i + 1, immunity.length());
                    } else {
                        immunity = immunity.substring(0, i) + "0" + immunity.substring(i + 1, immunity.length());
                    }
                }
            }
            else if (new_state == appState.starting) {
                // Uses the first occurrence of the letter, and only marks it when it is not
                // already immune.
                int i = activity_state.indexOf(l);
                if ((i >= 0) && (immunity.charAt(i) == '0')) {
                    immunity = immunity.substring(0, i) + "1" + immunity.substring(i + 1, immunity.length());
                }
            }
        }
    }

    
    /**
     * A plain substring test on the letter string, e.g. "M" is true while Main is resumed and not
     * yet paused.
     */
    static boolean isActive(String activityLetter) {
        return activity_state.contains(activityLetter);
    }

    
    /**
     * Sets recreating before calling recreate(), which nothing in this class clears. Each letter
     * in activity_state is mapped back to its slot, and a letter listed twice is recreated twice.
     */
    static void recreateAll() {
        recreating = true;
        for (int i = 0; i < activity_state.length(); i++) {
            char l = activity_state.charAt(i);
            int indx = activities_l.indexOf(l);
            if (activities[indx] != null) activities[indx].recreate();
        }
    }
    
    
    /**
     * Linear search over activities_n; the returned index is also the position of the activity's
     * letter in activities_l.
     */
    private static int activityToIndex(String activity_name) {
        int i = -1;
        for (i = 0; i < activities_n.length; i++) {
            if (activities_n[i].equals(activity_name)) return i;
        }
        return -1;
    }

    
    /*-------------- fresh data processing --------------*/

    private static int parseFeedCategory(LineScanner scanner, CategorySet ct) {
        // Reads one category block, starting at the line after the previous block, up to and
        // including its 'e' line.
        Category k = new Category();

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Blank lines are skipped. Lines whose first char matches no case below are ignored,
            // and the rest of each line after the tag char is its value.
            if (line.length() <= 0) continue;
            switch (line.charAt(0)) {
                case 'i':
                    // A non-numeric value throws NumberFormatException, which propagates out
                    // through parseFeed.
                    k.categoryId = Integer.parseInt(line.substring(1));
                    break;
                case 'n':
                    k.name = line.substring(1);
                    break;
                case 'd':
                    k.desc = line.substring(1);
                    break;
                case 'N':
                    k.name_en = line.substring(1);
                    break;
                case 'D':
                    k.desc_en = line.substring(1);
                    break;
                case 'h':
                    // Any non-zero number means hideable, e.g. "h1" or "h2" -> true, "h0" ->
                    // false.
                    k.hideable = (Integer.parseInt(line.substring(1)) != 0);
                    break;
                case 'e':
                    // The category is added only on its 'e' line, so a block cut short adds
                    // nothing and returns -201.
                    ct.addOrReplace(k, false, false, OstrzegatorApplication.freshInstalation);
                    return 0;
            }
        }
        return -201;//not terminated correctly
    }
    
    /**
     * Reads one alert block up to its 'e' line. Returns 0 after adding it to the set, or -101 when
     * the input ends first.
     */
    private static int parseFeedMessage(LineScanner scanner, AlertSet as) {
        int state = 0;
        Alert a = new Alert();

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (line.length() <= 0) continue;
            char f = line.charAt(0);
            switch (f) {
                case 'i':
                    a.id = Integer.parseInt(line.substring(1));
                    break;
                case 'c':
                    a.category_id = Integer.parseInt(line.substring(1));
                    a.category_index = 0;
                    break;
                case 't':
                    // Tools.s2l is given -1 as its fallback, which it presumably returns when the
                    // text does not parse.
                    a.time_start = Tools.s2l(line.substring(1), -1);
                    break;
                case 'u':
                    a.time_expires = Tools.s2l(line.substring(1), -1);
                    break;
                case 'd':
                    a.place_name = line.substring(1);
                    break;
                case 'f':
                    a.place_radius_range = Integer.parseInt(line.substring(1));
                    break;
                case 'g':
                    a.place_radius_event = Integer.parseInt(line.substring(1));
                    break;
                case 'k':
                    a.address = line.substring(1);
                    break;
                case 'm':
                    a.importance = Integer.parseInt(line.substring(1));
                    break;
                case 'j':
                    a.mobile = (Integer.parseInt(line.substring(1)) == 1);
                    break;
                case 'y':
                    a.app_version = line.substring(1);
                    break;
                case 's':
                    a.signature = line.substring(1);
                    break;
                case 'h':
                    a.title = line.substring(1);
                    break;
                case 'b':
                    a.subtitle = line.substring(1);
                    break;
                case 'o':
                    // Whitespace runs collapse to one space before the marker becomes a newline;
                    // in the other order the collapse would turn the inserted newlines back into
                    // spaces.
                    a.body = line.substring(1).
                            replaceAll("\\s+", " ").
                            replaceAll("THENEWLINEHERE", "\n");
                    break;
                case 'v':
                    a.advice = line.substring(1).
                            replaceAll("\\s+", " ").
                            replaceAll("THENEWLINEHERE", "\n");
                    break;
                case 'a':
                    a.abstr = line.substring(1).
                            replaceAll("\\s+", " ").
                            replaceAll("THENEWLINEHERE", "\n");
                    break;
                case 'n':
                    // The value is split on '|': "A|B|C" gives field "A" and value "B" and drops
                    // "C", and a value without '|' has no s[1].
                    String[] s = line.substring(1).split("\\|");
                    a.contact_fields.add(s[0]);
                    a.contact_values.add(s[1]);
                    break;
                case 'p':
                    // The first 'p' block gives the place outline and every later one the event
                    // outline. The number after 'p' says how many point lines follow.
                    state++;
                    int points_cnt = Integer.parseInt(line.substring(1));
                    if (state == 1) {
                        if (points_cnt > 0) {
                            a.allocPlaceGeopoints(points_cnt);
                            for (int pt = 0; pt < points_cnt; pt++) {
                                line = scanner.nextLine();
                                int p = line.indexOf('|');
                                // A point line without '|' is consumed and still counted, but adds
                                // no point.
                                if (p >= 0) {
                                    // Integers are scaled by 0.0001, e.g. "523000|210000" -> x
                                    // 52.3, y 21.0.
                                    double x = Integer.parseInt(line.substring(0, p)) * 0.0001;
                                    double y = Integer.parseInt(line.substring(p + 1)) * 0.0001;
                                    a.addPlaceGeopoint(x, y);
                                }
                            }
                        }
                    }
                    else {
                        if (points_cnt > 0) {
                            a.allocEventGeopoints(points_cnt);
                            for (int pt = 0; pt < points_cnt; pt++) {
                                line = scanner.nextLine();
                                int p = line.indexOf('|');
                                if (p >= 0) {
                                    double x = Integer.parseInt(line.substring(0, p)) * 0.0001;
                                    double y = Integer.parseInt(line.substring(p + 1)) * 0.0001;
                                    a.addEventGeopoint(x, y);
                                }
                            }
                        }
                    }
                    break;
                case 'e':
                    as.addAlert(a);
                    return 0;
            }
        }
        return -101;//not terminated correctly
    }
        
    /**
     * Same line format as parseFeedMessage, but with fewer tags and only one outline. An
     * unterminated block also returns -101.
     */
    private static int parseFeedReport(LineScanner scanner, ReportSet rs) {
        int state = 0;
        Report report = new Report();

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (line.length() <= 0) continue;
            char f = line.charAt(0);
            switch (f) {
                case 'i':
                    report.id = Integer.parseInt(line.substring(1));
                    break;
                case 'a':
                    report.active = (Integer.parseInt(line.substring(1)) == 1);
                    break;
                case 't':
                    report.phone = line.substring(1);
                    break;
                case 'h':
                    report.title = line.substring(1);
                    break;
                case 'f':
                    report.place_radius_range = Integer.parseInt(line.substring(1));
                    break;
                case 'k':
                    report.address = line.substring(1);
                    break;
                case 's':
                    report.signature = line.substring(1);
                    break;
                case 'o':
                    report.body = line.substring(1).
                            replaceAll("\\s+", " ").
                            replaceAll("THENEWLINEHERE", "\n");
                    break;
                case 'p':
                    // Only the first 'p' block reads its point lines. A later one only bumps
                    // state, and its point lines are then skipped by the main loop as untagged
                    // lines, since their first chars match no case.
                    state++;
                    int points_cnt = Integer.parseInt(line.substring(1));
                    if (state == 1) {
                        if (points_cnt > 0) {
                            report.allocPlaceGeopoints(points_cnt);
                            for (int pt = 0; pt < points_cnt; pt++) {
                                line = scanner.nextLine();
                                int p = line.indexOf('|');
                                if (p >= 0) {
                                    double x = Integer.parseInt(line.substring(0, p)) * 0.0001;
                                    double y = Integer.parseInt(line.substring(p + 1)) * 0.0001;
                                    report.addPlaceGeopoint(x, y);
                                }
                            }
                        }
                    }
                    break;
                case 'e':
                    rs.addReport(report);
                    return 0;
            }
        }
        return -101;//not terminated correctly
    }
    
    /**
     * Returns 0 on success. On failure it returns -1 (empty input), -2 (missing or wrong version),
     * -5 (missing language line or another language), -3 or -4 (truncated or missing "x" end), or
     * a block parser's -101 or -201.
     */
    static int parseFeed(String src, Context context) {
        LineScanner scanner = new LineScanner(src);

        if (!scanner.hasNextLine()) return -1;
        String line = scanner.nextLine();
        if (line.startsWith("v") && line.length() > 1) {
            // The version line is "v" plus a number; an unparsable number becomes 0 and then has
            // to equal Consts.FEED_VERSION.
            if (Tools.s2i(line.substring(1), 0) != Consts.FEED_VERSION) return -2;
            line = scanner.nextLine();
            if (line.startsWith("l") && line.length() > 1) {
                // A feed in any language other than the current optLang is rejected, e.g. "len"
                // while optLang is lang_pl gives -5.
                if (line.substring(1).equals(lang2string(OstrzegatorApplication.optLang)) == false) return -5;

                CategorySet categorySet_new = new CategorySet();
                    categorySet_new.reset();

                // The line after the language holds the category count, and exactly that many
                // category blocks must follow.
                int cat_cnt = Integer.parseInt(scanner.nextLine());
                for (int idx = 0; idx < cat_cnt; idx++) {
                    int res = parseFeedCategory(scanner, categorySet_new);
                    if (res != 0) return res;
                }
                
                // The new category set is installed here, before any alert or report is read, so a
                // later error return leaves the new categories alongside the previous alerts and
                // reports.
                OstrzegatorData.startWrite();
                try {
                    OstrzegatorData.categorySet = categorySet_new;
                    OstrzegatorData.categorySet.resortAndReindex();
                    OstrzegatorData.categorySet.saveCategoriesToRepository();
                    OstrzegatorData.loadSelectedCategoriesFromRepositoryNoLock();
                } finally {
                    OstrzegatorData.endWrite();
                }

                if (!scanner.hasNextLine()) return -3;
                
                int msg_cnt, rep_cnt;
                
                // The first count includes the reports, so the alert count is the difference, e.g.
                // 12 and 3 -> 9 alert blocks followed by 3 report blocks.
                msg_cnt = Integer.parseInt(scanner.nextLine());
                rep_cnt = Integer.parseInt(scanner.nextLine());
                msg_cnt = msg_cnt - rep_cnt;
                
                AlertSet alertSet_new = new AlertSet();
                alertSet_new.reset();
                
                ReportSet reportSet_new = new ReportSet();
                reportSet_new.reset();

                for (int idx = 0; idx < msg_cnt; idx++) {
                    int res = parseFeedMessage(scanner, alertSet_new);
                    if (res != 0) return res;
                }
                for (int idx = 0; idx < rep_cnt; idx++) {
                    int res = parseFeedReport(scanner, reportSet_new);
                    if (res != 0) return res;
                }

                // The whole feed must end with an "x" line; nothing after it is read.
                if (!scanner.hasNextLine()) return -4;
                if (!scanner.nextLine().equals("x")) return -4;

                // The new alerts are marked from the persisted id lists and sorted before being
                // swapped in, so readers never see a half-prepared set.
                alertSet_new.markDeleted();
                alertSet_new.markViewed();
                alertSet_new.markLocated();

                alertSet_new.sortAndReindex(true);
                OstrzegatorData.reindexCategoriesNoLock(alertSet_new.alertList);

                reportSet_new.sortAndReindex(true);

                // Readers holding OstrzegatorData's read lock see either the old pair of sets or
                // the new pair.
                OstrzegatorData.startWrite();
                try {
                    OstrzegatorData.alertSet = alertSet_new;
                    OstrzegatorData.reportSet = reportSet_new;
                } finally {
                    OstrzegatorData.endWrite();
                }
                OstrzegatorData.alertSet.afterSaveCheckNeeded = true;
                OstrzegatorData.reportSet.afterSaveCheckNeeded = true;

                // Schedules slot 3 about five seconds ahead; setAlarm multiplies when by 1000, so
                // when is in seconds.
                setAlarm(context, Tools.getTime() + 5, 3);
                    
                return 0;
            }
            else return -5;
        }
        else return -2;
    }


    /**
     * Category ids are collected under the read lock, and the Firebase calls run after the lock is
     * released. In the current language, active categories and the "-R" topic are subscribed and
     * inactive ones unsubscribed. The other language's topics are all unsubscribed. For example,
     * with optLang lang_pl and active category 7, it subscribes "/topics/ostrzegator-pl-7" and
     * unsubscribes "/topics/ostrzegator-en-7".
     */
    static void resubscribeTopics() {
        ArrayList<Integer> c_active_ids = new ArrayList<>();
        ArrayList<Integer> c_inactive_ids = new ArrayList<>();

        OstrzegatorData.startRead();
        try {
            // Starts at index 1, so the category at index 0 never gets a topic.
            for (int i = 1; i < OstrzegatorData.categorySet.size(); i++) {
                Category category = OstrzegatorData.getCategoryNoLock(i);
                if (category != null) {
                    // Only a hideable category the user has deselected counts as inactive; a
                    // non-hideable one is always subscribed.
                    if (category.hideable && !category.selected)
                        c_inactive_ids.add(category.categoryId);
                    else
                        c_active_ids.add(category.categoryId);
                }
            }
        } finally {
            OstrzegatorData.endRead();
        }

        for (int c_id : c_active_ids) {
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/ostrzegator-" +
                    OstrzegatorApplication.lang2string(optLang) + "-" + c_id);
        }
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/ostrzegator-" +
                OstrzegatorApplication.lang2string(optLang) + "-R");

        for (int c_id : c_inactive_ids) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/ostrzegator-" +
                    OstrzegatorApplication.lang2string(optLang) + "-" + c_id);
        }

        // Loops over lang_pl..lang_en, i.e. both real languages, skipping the current one.
        for (int l = lang_pl; l <= lang_en; l++) {
            if (l != optLang) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/ostrzegator-" +
                        OstrzegatorApplication.lang2string(l) + "-R");
            }
        }
        for (int c_id : c_active_ids) {
            for (int l = lang_pl; l <= lang_en; l++) {
                if (l != optLang) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/ostrzegator-" +
                            OstrzegatorApplication.lang2string(l) + "-" + c_id);
                }
            }
        }

        for (int c_id : c_inactive_ids) {
            for (int l = lang_pl; l <= lang_en; l++) {
                if (l != optLang) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/ostrzegator-" +
                            OstrzegatorApplication.lang2string(l) + "-" + c_id);
                }
            }
        }
    }
    
    /**
     * Keeps four wake-up times, one per what_to_do slot 0..3, under komunikatySchedulerWhat_<i>,
     * with Tools.never() as the default. It replaces one slot, and re-arms Receiver_Scheduler only
     * if the earliest slot or its time changed, or no scheduler exists yet.
     */
    static void setAlarm(Context context, long when, int what_to_do) {
        
        // Can run from a background entry point before any activity, so it initialises on demand
        // and gives up if preferences are still unavailable.
        if (settings == null) init(context);
        if (settings == null) return;

        long[] nextEvent = new long[4];

        for (int i = 0; i <= 3; i++) {
            nextEvent[i] = settings.getLong("komunikatySchedulerWhat_" + i, Tools.never());
        }

        int old_next_what_to_do = 0;
        long old_next_when = nextEvent[0];

        // Strict < makes the lowest index win a tie, e.g. slots [100, never, never, 50] -> slot 3
        // at 50.
        for (int i = 1; i <= 3; i++) {
            if (nextEvent[i] < old_next_when) {
                old_next_when = nextEvent[i];
                old_next_what_to_do = i;
            }
        }

        // Continuing the example, setting slot 0 to 40 makes slot 0 earliest at 40, so the
        // scheduler is re-armed for 40000 ms with whatToDo 0.
        nextEvent[what_to_do] = when;
        int new_next_what_to_do = 0;
        long new_next_when = nextEvent[0];

        for (int i = 1; i <= 3; i++) {
            if (nextEvent[i] < new_next_when) {
                new_next_when = nextEvent[i];
                new_next_what_to_do = i;
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        // The index of the earliest slot is stored only when it changed; all four times are
        // written every call.
        if (new_next_what_to_do != old_next_what_to_do) {
            editor.putInt("komunikatySchedulerWhat", new_next_what_to_do);
        }
        for (int i = 0; i <= 3; i++) {
            editor.putLong("komunikatySchedulerWhat_" + i, nextEvent[i]);
        }
        editor.apply();

        if (scheduler != null && old_next_what_to_do == new_next_what_to_do && old_next_when == new_next_when) {
            //don't restart already running scheduler!
        }
        else {
            if (scheduler == null) scheduler = new Receiver_Scheduler();
            Receiver_Scheduler.whatToDo = new_next_what_to_do;
            // Receiver_Scheduler.whatToDo is static, so it is set before arming and tells the next
            // firing which slot it serves.
            scheduler.setAlarm(context, new_next_when * 1000L);
        }
    }
    
    static void startLocListening(Context context) {
        
        Receiver_Location.startListeningBackground(context);
    }

    /**
     * Runs the new-alert check, updates or hides the notification, and reschedules slot 0 for the
     * next future alert, or for never when findNextFuture gives 0. It then refreshes Main's list
     * if Main was ever registered.
     */
    static void checkForNotification(Context context) {
        String alert_titles = OstrzegatorData.checkForNewAlerts();
        // The count comes from the l_notified_current list, which checkForNewAlerts may have just
        // changed.
        int newalerts = OstrzegatorApplication.idList[OstrzegatorApplication.l_notified_current].list.size();

        if (!alert_titles.equals("")) {
            Tools.showNotification(context, settings, Tools.pluralName("%d %s", newalerts,
                    context.getString(R.string.NewMessages1), context.getString(R.string.NewMessages2),
                    context.getString(R.string.NewMessages5)), alert_titles);
        } else if (newalerts == 0) {
            Tools.hideNotifications(context, Consts.NOTIFICATION_ID);
        }

        long nextFuture = OstrzegatorData.findNextFuture();
        if (nextFuture != 0) {
            OstrzegatorApplication.setAlarm(context, nextFuture, 0);
        } else {
            OstrzegatorApplication.setAlarm(context, Tools.never(), 0);
        }

        // getActivity may return a paused instance; refreshList is still called on it.
        Activity_Main am = (Activity_Main) OstrzegatorApplication.getActivity("Main");
        if (am != null) am.refreshList();
    }

    /**
     * Runs checkForNotification on checkingThread. The caller is blocked until the check ends only
     * when no 'M' (Main) entry is in activity_state; an interrupt during that wait is swallowed.
     */
    static void checkForNotificationInBackground(final Context context) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                checkForNotification(context);
            }
        };
        try {
            checkingThread = new Thread(r);
            checkingThread.start();
            if (!isActive("M")) {
                checkingThread.join();
            }
        } catch (InterruptedException e) {

        }
    }
}
