package com.aldeno.ostrzegator;

class Consts
{

    // =========================================================================================
    // Versions
    // =========================================================================================

    static final String APP_SYMBOL        = "O";

    static final String APP_VERSION       = "3.2.2.12";
    static final long   APP_VERSION_INT   = 3020212L;
    /**
     * Written into the header of both stored alerts and stored categories. The alert loader passes
     * it to Alert.parseRepository.
     */
    static final int    REPOSITORY_VERSION= 8;
    static final int    FEED_VERSION      = 9;       // version of server messages
    static final int    PUSH_VERSION      = 1;       // version of GCM messages

    // GCM topic base (suffixed) and other settings
    private static final String DOMAIN_NAME = "com.aldeno.ostrzegator";
    static final String FB_PAGE             = "https://www.social-page.example/app/";
    static final String PREFS_NAME          = DOMAIN_NAME + ".PREFS";
    static final String EXTRA_MESSAGE       = DOMAIN_NAME + ".MESSAGE";




    // =========================================================================================
    // Production mode or debugging setting
    // =========================================================================================

    static final boolean PRODUCTION = true; // if running in production mode
    /**
     * BETA alone also selects the production server and topic prefix.
     */
    static final boolean BETA       = false; // if running BETA features
    private static final String SERVER_PROD = "www.alerts-server.example";
    private static final String SERVER_DBG  = "10.0.2.2"; // emulator
    /**
     * Either PRODUCTION or BETA selects the production host. The debug host is used only when both
     * are false.
     */
    private static final String SERVER = (Consts.PRODUCTION || Consts.BETA) ? SERVER_PROD : SERVER_DBG;
    static final String MSG_SOURCE_URL = SERVER + "/feed";
    static final String MSG_BODY_URL = SERVER + "/body";
    static final String REPORT_ANSWER_URL = SERVER + "/rans";
    static final boolean REPORT_ANSWER_SSL = true;

    // debugging setting
    static final String PREF_OPTIONS_TEST = "komunikatyTEST_"; // debugging settings prefix

    private static final String TOPIC_PROD = "/topics/ostrzegator-";
    private static final String TOPIC_DBG = "/topics/ostrzegatorT-";
    static final String GCM_TOPIC_BASE = (Consts.PRODUCTION || Consts.BETA) ? TOPIC_PROD : TOPIC_DBG;




    // =========================================================================================
    // Naming and preferences
    // =========================================================================================

    // preferences keys
    static final String PREF_APP_UUID              = "komunikatyUUID";
    /**
     * These strings are the SharedPreferences keys. Renaming one makes the app lose the value
     * already stored under the old key.
     */
    static final String PREF_DEVELOPER             = "komunikatyDeveloper";
    static final String PREF_GEOPLACES             = "komunikatyGeoplaces";
    static final String PREF_LISTED_IDS            = "komunikatyListedIds";
    static final String PREF_VIEWED_IDS            = "komunikatyViewedIds";
    static final String PREF_LOCATED_IDS           = "komunikatyLocatedIds";
    static final String PREF_DEL_IDS               = "komunikatyDelIds";
    static final String PREF_NOTIFIED_IDS          = "komunikatyNotifiedIds";
    static final String PREF_SENT_IDS              = "komunikatyListedSentIds";
    static final String PREF_NOTIFIED_CURRENT_IDS  = "komunikatyNotifiedClrIds";

    static final String PREF_PERM_ASKED            = "komunikatyPermAsked";

    static final String PREF_OPTIONS_SOUND         = "komunikatySound";
    static final String PREF_OPTIONS_NOTVIEWEDFIRST= "komunikatyOptionsNotViewedFirst";
    static final String PREF_OPTIONS_MAPTYPE       = "komunikatyOptionsMapType";
    static final String PREF_OPTIONS_MAPTRAFFIC    = "komunikatyOptionsMapTraffic";
    static final String PREF_OPTIONS_NIGHTQUIET    = "komunikatyOptionsNightQuiet";
    static final String PREF_OPTIONS_NIGHTFROM     = "komunikatyOptionsNightFrom";
    static final String PREF_OPTIONS_NIGHTTO       = "komunikatyOptionsNightTo";
    static final String PREF_OPTIONS_SWIPE_MARK    = "komunikatySwipeMark";
    static final String PREF_OPTIONS_SWIPE_UNMARK  = "komunikatySwipeUnmark";
    static final String PREF_OPTIONS_SWIPE_REMOVE  = "komunikatySwipeRemove";
    static final String PREF_OPTIONS_SHOWPAST      = "komunikatyOptionsShowPast";
    static final String PREF_OPTIONS_SHOW_MOBILE   = "komunikatyOptionsShowMobile";
    static final String PREF_OPTIONS_THEME         = "komunikatyOptionsTheme";
    static final String PREF_OPTIONS_UI_LANG       = "komunikatyOptionsUiLang";
    static final String PREF_OPTIONS_LANG          = "komunikatyOptionsLang";
    static final String PREF_OPTIONS_SHORTLIST     = "komunikatyOptionsShortList";
    static final String PREF_OPTIONS_USESOUNDVIBR  = "komunikatyOptionsUseSoundVibr";

    static final String PREF_OPTIONS_LAST_REP_EMAIL= "komunikatyReportLastEmail";
    static final String PREF_OPTIONS_LAST_REP_TEL  = "komunikatyReportLastTel";

    static final String PREF_SHOW_INTRO            = "komunikatyShowIntro";
    static final String PREF_CATEGORIES            = "komunikatyCategories";
    static final String PREF_LAST_LOC              = "komunikatyLastLoc";
    static final String PREF_LAST_DOWNLD_TIME      = "komunikatyLastDownldTime";
    static final String PREF_LAST_FULL_DOWNLD_TIME = "komunikatyLastFullDownldTime";
    static final String PREF_LAST_DOWNLD_STATUS    = "komunikatyLastDownldStatus"; // result of last download
    static final String PREF_PREV_VERSION          = "komunikatyPrevVersion";
    static final String PREF_DATA_TXT              = "komunikatyTxt";
    static final String PREF_DATA_XML_OLD          = "komunikatyXML";
    /**
     * AlertSet reads and writes the whole alert list under this key.
     */
    static final String PREF_ALERTS_DATA           = "komunikatyAlertsData";
    static final String PREF_CATEGORIES_DATA       = "komunikatyCategoriesData";
    static final String PREF_REPORTS_DATA          = "komunikatyReportsData";
    static final String PREF_SERVICE_LOG           = "komunikatyServLog";
    static final String PREF_SCHEDULER_WHAT        = "komunikatySchedulerWhat";
    // -----------------------------------------------------------------------------------------



    // =========================================================================================
    // Important GENERAL parameters
    // =========================================================================================

    static final long   ONE_YEAR                   = 315360000L/10; // in seconds

    /**
     * findNextFuture() uses half of this value, 150 s, as the margin for a start time to count as
     * future.
     */
    static final int    CLOCK_LAG                  = 300;           // in seconds, value added to test the feature in the past/future
    static final int    SAVE_LAG                   = 5;             // in seconds, save lag - some data is saved if time since last save is longer than this value
    /**
     * 20480 chars. AlertSet uses it as the chunk size when building its stored string.
     */
    static final int    BEST_CONCAT_SIZE           = 20480;         // strings longer than BEST_CONCAT_SIZE are concatenated






    // =========================================================================================
    // Important DOWNLOAD parameters
    // =========================================================================================

    static final int DOWNLOAD_AGAIN_AFTER    = 1*24*60*60;        // in seconds
    /**
     * 900 s, which is 15 minutes.
     */
    static final int DOWNLOAD_RETRY_AFTER    = 15*60;             // in seconds
    static final int CONNECTION_TIMEOUT      = 30;                // in seconds, timeout value when waiting for server response





    // =========================================================================================
    // Important GPS and map parameters
    // =========================================================================================

    static final int    GPS_RETEST_DISTANCE = 50;                 // marking alerts located
    static final int    GPS_SPEED_CHANGE_DISTANCE = 50;           // mobile vs stationary


    // intervals and distances in case of mobile or otherwise changing location
    // intervals for download, update alerts screen and marking alerts located
    static final int    GPS_FAST_INTERVAL_1 = 5;             // test this often for GPS
    static final int    GPS_FAST_INTERVAL_2 = 1;             // test this often for GPS
    static final int    GPS_FAST_REFRESH_INTERVAL = 299;

    // intervals in case of mobile or otherwise changing location: alarm
    static final int    GPS_AC_ON_INTERVAL_1 = Consts.GPS_AC_ON_REFRESH_INTERVAL/5;
    /**
     * These use the qualified name because the field is declared below. As compile-time constants
     * they still evaluate to 60 and 30, not 0.
     */
    static final int    GPS_AC_ON_INTERVAL_2 = Consts.GPS_AC_ON_REFRESH_INTERVAL/10;
    /**
     * 900 / 3 = 300 s. The intervals above are 300/5 = 60 s and 300/10 = 30 s.
     */
    static final int    GPS_AC_ON_REFRESH_INTERVAL = DOWNLOAD_RETRY_AFTER/3; // 5 minutes: test this often for GPS

    // intervals in case of mobile or otherwise changing location:  normal
    static final int    GPS_AC_OFF_FAST_INTERVAL_1 = GPS_AC_ON_REFRESH_INTERVAL * 2;
    /**
     * With a refresh of 300 s: FAST_1 = 600, FAST_2 = 300, INTERVAL_1 and INTERVAL_2 = 900, and
     * REFRESH = 1200.
     */
    static final int    GPS_AC_OFF_FAST_INTERVAL_2 = GPS_AC_ON_REFRESH_INTERVAL;
    static final int    GPS_AC_OFF_INTERVAL_1 = GPS_AC_ON_REFRESH_INTERVAL * 3;
    static final int    GPS_AC_OFF_INTERVAL_2 = GPS_AC_ON_REFRESH_INTERVAL * 3;
    static final int    GPS_AC_OFF_REFRESH_INTERVAL = GPS_AC_ON_REFRESH_INTERVAL * 4; // 20 minutes: test this often for GPS







    // =========================================================================================
    // Important naming parameters
    // =========================================================================================

    static final int    NOTIFICATION_ID            = 1;
    static final int    INTRO_SHOW_DELAY           = 1000; // time before INTRO screen is shown after VERSION screen



    // =========================================================================================
    // Important report answer parameters
    // =========================================================================================
    static final int    REPORT_CLOSE_TIME          = 5*60; // if most recent ANSWER is older than now-REPORT_CLOSE_TIME then the the discussion is closed


}
