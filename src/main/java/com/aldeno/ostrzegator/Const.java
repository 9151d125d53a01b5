/*
 * Gathers the app's fixed settings in one place: build switches, version numbers, server hosts and
 * endpoints, FCM topic prefixes, relative file paths with their lock names, log tags, timing
 * values, location request parameters, task and permission codes, and network timeouts. Every
 * member is static final, so changing any value needs a rebuild.
 */
package com.aldeno.ostrzegator;

import com.google.android.gms.location.LocationRequest;

class Const {
	static final String LOG_WIDGET_LIST = "Wl";
	
	//Debug / build switches
	static final boolean DEBUG_FCM_TEST = true;
	static final boolean DEBUG_HIDE_NOTIFICATIONS = true;
	static final boolean DEBUG_MAKE_DBG_OUT = true;
	static final boolean DEBUG_USE_HTTPS = true;
	static final boolean DEBUG_USE_POST = true;
	static final boolean DEBUG_USE_PRODUCTION_SERVER = true;
	static final boolean DEBUG_USE_PRODUCTION_UUID = true;
	/**
	 * All DEBUG_ switches are true here; among the plain ones only MAKE_DBG_OUT and FCM_TEST are
	 * false, and NEW_CATEGORY_SELECTED and PRODUCTION_VERSION have no DEBUG_ counterpart.
	 */
	static final boolean MAKE_DBG_OUT = false;
	static final boolean FCM_TEST = false;
	static final boolean HIDE_NOTIFICATIONS = true;
	static final boolean NEW_CATEGORY_SELECTED = true;
	static final boolean PRODUCTION_VERSION = true;
	static final boolean USE_HTTPS = true;
	static final boolean USE_POST = true;
	static final boolean USE_PRODUCTION_SERVER = true;
	static final boolean USE_PRODUCTION_UUID = true;
	
	static final String APP_PACKAGE = "com.aldeno.ostrzegator";
	static final String APP_VERSION = "4.0.4.2";
	static final int APP_VERSION_INT = 4000402;
	static final int FEED_VERSION = 12;
	static final String NOTIFICATION_CHANNEL = "komunikaty";
	
	//Server
	static final String SERVER = "www.notices.example";
	static final String SERVER_DBG = "10.0.2.2";
	static final String SERVER_PROD = "www.notices.example";
	
	//FCM topics
	static final String FCM_TOPIC_BASE = "/topics/ostrzegator-";
	static final String FCM_TOPIC_BASE_PROD = "/topics/ostrzegator-";
	/**
	 * The test prefix differs from the production one only by a trailing T, so test and production
	 * messages go to separate topics.
	 */
	static final String FCM_TOPIC_BASE_TEST = "/topics/ostrzegatorT-";
	
	//Settings
	static final String FILE_VERSION = "version";
	/**
	 * Paths containing a slash begin with a directory named by a DIR_ constant below (config, logs
	 * or repository); the bare names such as version or the FILE_IDS_ values carry no directory.
	 */
	static final String FILE_INTRO_PHASE = "config/introPhase";
	static final String FILE_LOG = "logs/log";
	static final String FILE_LOC_LOG = "logs/loc";
	static final String FILE_LAST_FEED_ATTEMPT_TIME = "config/lastFeedAttempt";
	static final String FILE_LAST_FEED_TIME = "config/lastFeed";
	static final String FILE_LAST_PARTIAL_FEED_TIME = "config/lastPFeed";
	static final String FILE_ALARM = "config/nextAlarm";
	/**
	 * LOCK_ values are plain names without directories, kept apart from the file paths they go
	 * with.
	 */
	static final String LOCK_CONFIG = "config";
	
	static final String FILE_REPOSITORY_UPDATE_TIME = "repository/updateTime";
	static final String FILE_MESSAGES_UPDATES = "repository/messagesUpdates";
	static final String FILE_MESSAGES_DOWNLOAD = "repository/messagesDownload";
	static final String FILE_CATEGORIES_UPDATES = "repository/categoriesUpdates";
	
	static final String FILE_IDS_MESSAGES_LISTED = "messagesListed";
	static final String FILE_IDS_MESSAGES_LOCATED = "messagesLocated";
	static final String FILE_IDS_MESSAGES_NOTIFIED = "messagesNotified";
	static final String FILE_IDS_MESSAGES_READ = "messagesRead";
	static final String FILE_IDS_CURRENT_NOTIFICATIONS = "currentNotifications";
	static final String FILE_IDS_MESSAGES_DELETED = "messagesDeleted";
	
	static final String FILE_IDS_MESSAGES_FUTURE = "messagesFuture";
	static final String FILE_IDS_MESSAGES_TO_SEND = "messagesToSend";
	
	static final String LOG_A_CAMERA = "X";
	
	//Filters
	static final String FILE_FILTERS = "config/messageFilters";
	static final String LOCK_FILE_FILTERS = "messageFilters";
	
	//Repository files
	static final String FILE_REPORT_CATEGORIES_UPDATES = "repository/reportCategoriesUpdates";
	
	static final String FILE_MESSAGES = "repository/messages";
	static final String FILE_CATEGORIES = "repository/categories";
	static final String LOCK_FILE_REPOSITORY = "fileRepository";
	
	//IDs files
	static final String FILE_IDS_CATEGORIES_ALL = "categoriesAll";
	static final String FILE_IDS_CATEGORIES_SELECTED = "categoriesSelected";
	
	//Places & a bit of Settings
	static final String FILE_PLACES = "config/places";
	static final String FILE_SETTINGS = "config/settings";
	static final String LOCK_FILE_PLACES = "filePlaces";
	static final String LOCK_FILE_SETTINGS = "settings";
	
	static final String FILE_FROM_NOTIFICATION = "config/fromNotification";
	static final String LOCK_FROM_NOTIFICATION = "fromNotification";
	
	static final String FILE_DEVICE_LOCATION = "config/devLocation";
	static final String LOCK_DEVICE_LOCATION = "devLocation";
	
	static final String FILE_DEVICE_CHECK_LOCATION = "config/devCheckLocation";
	static final String LOCK_DEVICE_CHECK_LOCATION = "devCheckLocation";
	
	static final String FILE_LOCATION_MODE = "config/locationMode";
	
	//Push queue
	static final String FILE_PUSH_QUEUE_NO_DIR = "pushQueue_";
	/**
	 * Concatenating the directory and the bare prefix gives repository/pushQueue_.
	 */
	static final String FILE_PUSH_QUEUE = "repository/" + FILE_PUSH_QUEUE_NO_DIR;
	static final String LOCK_PUSH_QUEUE = "pushQueue";
	
	//Report category
	static final String FILE_REPORT_CATEGORIES = "repository/reportCategories";
	static final String FILE_REPORT_ERROR = "repository/reportError";
	
	static final String FILE_CATEGORY_COUNTERS = "repository/categoriesCnt";
	
	
	//Log tags
	static final String LOG_PUSH_QUEUE = "Q";
	static final String LOG_REPORT_CATEGORY = "R";
	static final String LOG_CATEGORY = "C";
	static final String LOG_MESSAGE = "M";
	static final String LOG_FILTER = "F";
	static final String LOG_PLACES = "P";
	static final String LOG_SETTINGS = "S";
	static final String LOG_REPOSITORY = "Repo";
	static final String LOG_A_MESSAGE_LIST = "AML";
	static final String LOG_A_PLACE = "AP";
	static final String LOG_LOCKS = "L";
	static final String LOG_RECEIVER_LOCATION = "RLoc";
	static final String LOG_RECEIVER_SCHEDULER = "RSch";
	static final String LOG_TOOLS = "T";
	static final String LOG_FCM = "RFcm";
	
	static final int NUMBER_OF_UPDATES_FORCING_SAVE = 25;
	
	/**
	 * 180 times 86400 seconds is 15552000, so this value counts seconds, whereas the times below
	 * multiply by 1000 for each second.
	 */
	static final long MAX_EXPIRE_TIME = 15552000L; //180 days
	
	//Times
	static final long SPLASH_TIME = 1000L;
	/**
	 * 1000 x 60 x 60 x 24 is 86400000, one day; the two 10-minute values below are 600000 and the
	 * two 20-minute ones 1200000.
	 */
	static final long MIN_FEED_TIME_DISTANCE = 1000L * 60L * 60L * 24L;
	static final long MIN_PARTIAL_FEED_DELAY = 1000L * 60L * 10L;
	static final long MIN_FEED_ATTEMPT_TIME_DISTANCE = 1000L * 60L * 10L;
	static final long PUSH_QUEUE_PANIC_TIMEOUT = 1000L * 60L * 20L;
	static final long TIMER_HOUSEKEEPING_TIMEOUT = 1000L * 60L * 20L;
	
	//Callback ids and delays
	static final int ADDRESS_SEARCH_ID = 1;
	static final int ADDRESS_SEARCH_DELAY = 500;
	static final int MESSAGES_CHECK_ID = 1;
	static final int MESSAGES_CHECK_DELAY = 5000;
	
	//Locations
	static final int LOCATION_BACKGROUND_POWER_PERIOD = 60000;
	static final int LOCATION_BACKGROUND_POWER_PERIOD_FAST = 60000;
	static final int LOCATION_BACKGROUND_POWER_DISTANCE_DEVICE = 10;
	static final int LOCATION_BACKGROUND_POWER_ACCURACY = 100;
	static final int LOCATION_BACKGROUND_PERIOD = 300000;
	static final int LOCATION_BACKGROUND_PERIOD_FAST = 60000;
	static final int LOCATION_BACKGROUND_DISTANCE_DEVICE = 10;
	static final int LOCATION_BACKGROUND_ACCURACY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	
	static final int LOCATION_FOREGROUND_POWER_PERIOD = 20000;
	static final int LOCATION_FOREGROUND_POWER_PERIOD_FAST = 20000;
	static final int LOCATION_FOREGROUND_POWER_DISTANCE_DEVICE = 10;
	static final int LOCATION_FOREGROUND_POWER_ACCURACY = 100;
	static final int LOCATION_FOREGROUND_PERIOD = 20000;
	static final int LOCATION_FOREGROUND_PERIOD_FAST = 20000;
	static final int LOCATION_FOREGROUND_DISTANCE_DEVICE = 10;
	static final int LOCATION_FOREGROUND_ACCURACY = LocationRequest.PRIORITY_HIGH_ACCURACY;
	
	static final int LOCATION_SPEED_LIMIT = 140;
	static final int LOCATION_DISTANCE_O = 100;
	/**
	 * 1000 x 60 x 10 gives 600000, built the same way as the ten-minute times above.
	 */
	static final int LOCATION_DISTANCE_TIMEOUT = 1000 * 60 * 10;
	
	//Server endpoints
	static final String URL_FEED = "feed";
	static final String URL_PARTIAL_FEED = "pfeed";
	static final String URL_FULL_BODY = "body";
	static final String URL_REPORT = "rans";
	
	/**
	 * Task codes run from 1 to 5 with no repeats, so each download or upload kind has its own
	 * number.
	 */
	static final int TASK_DOWNLOAD_PFEED = 1;
	static final int TASK_DOWNLOAD_FEED = 2;
	static final int TASK_DOWNLOAD_FULL_BODY = 3;
	static final int TASK_UPLOAD_REPORT = 4;
	static final int TASK_DOWNLOAD_IMAGE = 5;
	
	static final int O_REPORT_CATEGORY_ID = 13;
	
	/**
	 * Prefixing the package gives com.aldeno.ostrzegator.LOCATION_ACTION and
	 * com.aldeno.ostrzegator.ALARM_ACTION.
	 */
	static final String BROADCAST_LOCATION_ACTION = APP_PACKAGE + ".LOCATION_ACTION";
	static final String BROADCAST_ALARM_ACTION = APP_PACKAGE + ".ALARM_ACTION";
	
	static final long UNLOCK_RETRY_TIME = 1000;
	static final long UNLOCK_FORCE_TIME = 10000;
	
	/**
	 * 1000 retries with a sleep of 100 each add up to 100000 of the sleep's units; file locks
	 * allow only 20 retries.
	 */
	static final int MAX_LOCK_RETRIES = 1000;
	static final int LOCK_RETRY_SLEEP = 100;
	
	static final int MAX_FILE_LOCK_RETRIES = 20;
	
	/**
	 * The three codes 101 to 103 differ, so each permission result can be matched to its request.
	 */
	static final int PERM_REQUEST_LOC_CODE = 101;
	static final int PERM_REQUEST_LOC_BACK_CODE = 102;
	static final int PERM_REQUEST_CAMERA = 103;
	
	static final String DIR_LOG = "logs";
	static final String DIR_CONFIG = "config";
	static final String DIR_REPOSITORY = "repository";
	static final String DIR_LOCKS = "locks";
	static final String DIR_ID_LISTS = "lists";
	static final String DIR_NOTIFICATIONS = "notifications";
	
	/**
	 * Downloader.connect passes both to HttpURLConnection, which reads them as milliseconds, so
	 * each limit is ten seconds.
	 */
	static final int NETWORK_CONNECTION_TIMEOUT = 10000;
	static final int NETWORK_READ_TIMEOUT = 10000;
}
