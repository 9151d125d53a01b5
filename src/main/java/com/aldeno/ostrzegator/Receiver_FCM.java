/*
 * Handles Firebase Cloud Messaging pushes on `/topics/ostrzegator-` topics. Each push carries one
 * compressed payload under a key, `m` for messages, `c` for categories, `r` for report categories,
 * or an uncompressed `v` wake-up with category counters. Add and delete operations are appended as
 * `A|` or `D|` lines to the repository update logs while the `fileRepository` lock is held, and
 * the repository update time is stamped after each append. Message pushes can raise notifications
 * and refresh widgets. Wake-ups refresh location tracking, may start a full or partial feed
 * download, and reschedule the alarm; feed and report-upload tasks report back through
 * `callback_onTaskFinished`.
 */
package com.aldeno.ostrzegator;

import android.content.SharedPreferences;
import android.location.Location;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class Receiver_FCM extends FirebaseMessagingService implements TaskRunner.TaskFinishedListener<String> {

    private static final String whereLog = "RFcm";

    /**
     * A single runner is shared by the feed, partial-feed and report-upload tasks started here,
     * and each of them reports to this service's callback.
     */
    private final TaskRunner<String> taskRunner = new TaskRunner<>();

    //-----------------------------------------------------------------------------------------------

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // topics and counters are per language, so it is loaded before the payload is read
            Settings.ensureLanguageLoaded(this);
            // A null or foreign sender ends processing inside the try, so the report resend after
            // it is skipped for such pushes.
            String pushTopic = remoteMessage.getFrom();
            if (pushTopic==null) return;
            if (!pushTopic.startsWith("/topics/ostrzegator-")) {
                Tools.ERR(this,whereLog,"onMessageReceived() - Wrong push topic ["+pushTopic+"]",null);
                return;
            }
            // Only the first key found in the order `m`, `c`, `r`, `v` is handled, so a push that
            // carries several keys acts on just one of them.
            Map<String,String> data = remoteMessage.getData();
            String fcmData = data.get("m");
            if (fcmData!=null) {
                parseMessage(Tools.decompressFCM(this,fcmData));
            }
            else {
                fcmData = data.get("c");
                if (fcmData!=null) {
                    parseCategory(Tools.decompressFCM(this,fcmData));
                }
                else {
                    fcmData = data.get("r");
                    if (fcmData!=null) {
                        parseReport(Tools.decompressFCM(this,fcmData));
                    }
                    else {
                        fcmData = data.get("v");
                        if (fcmData!=null) {
                            parseWakeUp(fcmData);
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            // Parse errors from any branch end up here, for example an empty first field that
            // makes `charAt(0)` throw; they are logged and the report resend below still runs.
            Tools.ERR(this,whereLog,"onMessageReceived()",ex);
        }
        // Reached after every accepted push, whether it succeeded or failed, so pending reports
        // are retried each time a valid push arrives.
        Activity_Report.resendReports(this,this,taskRunner);
    }

    @Override
    public void onDeletedMessages() {
        // A null counter string makes `parseWakeUp` fall back to `PushQueue.panicCheck` instead of
        // parsing counters.
        parseWakeUp(null);
    }

    private void saveRepositoryUpdateTime() {
        // Overwrites, not appends, the file with the current epoch milliseconds each time an
        // update line is logged.
        Tools.saveStringToFile(this,"repository/updateTime",""+System.currentTimeMillis(),false);
    }

    /**
     * categoryCounters holds the category counters from a wake-up push; null means they are unknown.
     */
    private void parseWakeUp(String categoryCounters) {
        // Set only when a partial-feed task is actually queued; it decides whether the widget
        // refresh at the end runs here.
        boolean pFeedStarted = false;

        SharedPreferences prefs = getSharedPreferences("com.aldeno.ostrzegator.PREFS",MODE_PRIVATE);
        if (prefs!=null) {
            String komunikatyUUID = prefs.getString("komunikatyUUID","");
            // A non-empty `komunikatyUUID` preference triggers the directory setup and
            // `Version.upgrade` before anything else reads the data.
            if (komunikatyUUID.length()>0) {
                //stara wersja danych - uaktualnij
                Tools.makeAppDirectories(this);
                Version.upgrade(this,3_000_001);
            }
        }
        int mode = Receiver_Location.getLocationMode(this);
        boolean powerConnected = Receiver_Location.isPowerConnected(this);
        // Restarts background listening when the stored mode no longer matches the charger state.
        // For example, mode 2 (background, on battery) with power now connected is restarted so
        // that it becomes mode 3.
        if ((mode==2&&powerConnected)||(mode==3&&!powerConnected)) Receiver_Location.startListeningBackground(this);
        GeoTimePoint checkLoc = Receiver_Location.loadCheckLocation(this);
        if (checkLoc!=null) {
            long t = System.currentTimeMillis() - checkLoc.time;
            // A pending check location older than the timeout is promoted to the device location.
            // Its stored integer coordinates are scaled back to degrees, for example 522297 ×
            // 0.0001 = 52.2297.
            if (t > Const.LOCATION_DISTANCE_TIMEOUT) { //odpal ręcznie pobieranie lokacji
                Location loc = new Location("wakeUp");
                loc.setLatitude(0.0001 * checkLoc.lat);
                loc.setLongitude(0.0001 * checkLoc.lng);
                Receiver_Location.onNewLocation(this, loc);
            }
        }
        Receiver_Scheduler.checkNotifications(this, null, null,null,null,null, Settings.getInt(this, Settings.OPT_SHOW_MESSAGES_LOCATED));

        // When `feedDownload` returns true, the rest is skipped: no partial feed, no alarm reset
        // and no widget refresh happen on this path.
        if (Repository.feedDownload(this,false,taskRunner,this)) return;

        String cnt = null;
        // A non-null result from either call means a partial feed should be fetched, and that
        // result is passed to the downloader.
        if (categoryCounters!=null) cnt = PushQueue.parseCategoryCounters(this,categoryCounters);
        else cnt = PushQueue.panicCheck(this,true);
        if (cnt!=null) {
            //pobierz częściowy FEED, jeśli od ostatniego pobrania minęło ponad 10 minut
            Locks.lock(this, "config");
            try {
                // `0L` is the fallback when the stored time cannot be parsed, so a missing
                // `lastPFeed` file lets the download start.
                long lastPFeedTime = Tools.s2l(Tools.loadOneLineFromFile(this, "config/lastPFeed").trim(), 0L);
                if (System.currentTimeMillis() - lastPFeedTime > Const.MIN_PARTIAL_FEED_DELAY) {
                    // The new time is stored before the task is queued, so a wake-up arriving
                    // while the lock is released cannot start a second partial feed within the
                    // delay.
                    Tools.saveStringToFile(this, "config/lastPFeed", "" + System.currentTimeMillis(), false);
                    Locks.unlock(this, "config");
                    Settings.ensureLanguageLoaded(this);
                    taskRunner.executeAsync(Const.TASK_DOWNLOAD_PFEED,new Downloader_PartialFeed(this,cnt,true,true), null, 0);
                    pFeedStarted = true;
                }
            } finally {
                Locks.unlock(this, "config");
            }
        }

        // `checkFutures` supplies the next alarm time, computed after any feed work above has been
        // queued.
        Receiver_Scheduler.setAlarm(this,Receiver_Scheduler.checkFutures(this));

        //uaktualnij widget, jeśli nie uruchomiono pobierania PFEED
        if (!pFeedStarted) Receiver_Widget.updateWidgets(getApplication());
    }

    //-----------------------------------------------------------------------------------------------
    // komunikaty
    //-----------------------------------------------------------------------------------------------

    private void parseMessage(String txt) {
        String[] items = txt.split("\\|");
        // The first field's leading letter selects the operation; any other letter is ignored
        // without error.
        if (items[0].charAt(0)=='A') parseMessageAddMod(items);
        else
        if (items[0].charAt(0)=='D') parseMessageDel(items);
    }

    private void parseMessageAddMod(String[] items) {
        Message message = new Message();
        // Nothing is logged or shown when `Message.parse` rejects the fields.
        if (message.parse(this,items,true)) {
            Locks.lock(this,"fileRepository");
            try {
                StringBuilder operation = new StringBuilder();
                operation.append("A|");
                message.appendToStringBuilder(operation);
                operation.append("\n");
                Tools.saveStringToFile(this,"repository/messagesUpdates",
                        operation.toString(),true);
                saveRepositoryUpdateTime();
                //---
                PushQueue.addPush(this,message.categoryId,message.pushCnt);
                //---
                Settings.ensureLanguageLoaded(this);
                //---
                Repository repository = new Repository();
                repository.loadFromFiles(this, false,true,false,false);
                //---
                Category category = repository.getCategoryById(message.categoryId);
                // Falls back to the numeric id as the display name when the category is not in the
                // reloaded repository.
                String categoryName = category==null ? ""+message.categoryId : category.getName();
                if (message.categoryId==30) Tools.LOG(this,"PUSH","cat_"+message.categoryId+" "+message.messageId);
                //---
                IdSet.remove_atomic(this,"messagesRead",message.messageId);
                IdSet.remove_atomic(this,"messagesDeleted",message.messageId);
                IdSet.remove_atomic(this,"messagesNotified",message.messageId);
                IdSet.remove_atomic(this,"messagesLocated",message.messageId);
                //---
                if (message.isFuture(System.currentTimeMillis()/1000)) {
                    IdSet.add_atomic(this, "messagesFuture", message.messageId);
                    Receiver_Scheduler.setAlarm(this,message.timeStart*1000L);
                }
                else {
                    IdSet.remove_atomic(this,"messagesFuture",message.messageId);
                    //---
                    if (Settings.getBool(this, Settings.OPT_SHOW_NOTIFICATIONS)) {
                        IdSet categoriesSelected = new IdSet(this, "categoriesSelected", true);
                        //---
                        Places places = new Places(this);
                        Filters filters = new Filters(this);
                        GeoPoint devLocation = null;
                        // With the only-places option on, `devLocation` stays null, so `isActive`
                        // is given no device position.
                        if (!Settings.getBool(this,Settings.OPT_ONLY_PLACES)) {
                            devLocation = new GeoPoint();
                            Receiver_Location.getDevLocation(this, devLocation);
                        }
                        IdSet currentLocatedMessages = new IdSet();
                        IdSet messagesLocated = new IdSet(this, "messagesLocated", true);
                        int showLocated = Settings.getInt(this, Settings.OPT_SHOW_MESSAGES_LOCATED);
                        //---
                        Receiver_Scheduler.checkNotifications(this, places, filters, categoriesSelected, messagesLocated, devLocation, showLocated);
                        //---
                        int weekDay = Tools.getWeekDay();
                        int hour = Tools.getHour();
                        // `currentLocatedMessages` collects the messages matched by location
                        // during this call; they are persisted into `messagesLocated` only when
                        // the message is active and the set is not empty.
                        if (message.isActive(places,filters,weekDay,hour,System.currentTimeMillis()/1000,
                                categoriesSelected,null,-1,devLocation,currentLocatedMessages,messagesLocated,
                                false,showLocated)) {
                            Tools.showNotification(this,message,categoryName);
                            if (currentLocatedMessages.size() > 0) IdSet.addAll_atomic(this, "messagesLocated", currentLocatedMessages);
                            //---
                            Receiver_Widget.updateWidgets(getApplication());
                        }
                    }
                }
            }
            finally {
                // The lock is held for the whole add path, including repository loading and the
                // notification, not only for the file write.
                Locks.unlock(this,"fileRepository");
            }
        }
    }

    private void parseMessageDel(String[] items) {
        try {
            int messageId = Tools.s2i(items[1],0);
            // Ids that parse to 0 or less, including unparsable text, are dropped without logging
            // anything.
            if (messageId>0) {
                Locks.lock(this,"fileRepository");
                try {
                    Tools.saveStringToFile(this,"repository/messagesUpdates",
                            "D|" + messageId + "|\n", true);
                    saveRepositoryUpdateTime();
                }
                finally {
                    Locks.unlock(this,"fileRepository");
                }
                // The notification is hidden and widgets are refreshed after the lock is released.
                Tools.hideNotifications(this,messageId);
                //---
                Receiver_Widget.updateWidgets(getApplication());
            }
        }
        catch(Exception ex) {
            Tools.ERR(this, whereLog, "parseMessageDel()", ex);
        }
    }

    //-----------------------------------------------------------------------------------------------
    // kategorie
    //-----------------------------------------------------------------------------------------------

    private void parseCategory(String txt) {
        String[] items = txt.split("\\|");
        if (items[0].charAt(0)=='A') parseCategoryAddMod(items);
        else
        if (items[0].charAt(0)=='D') parseCategoryDel(items);
    }

    private void parseCategoryAddMod(String[] items) {
        Category category = new Category();
        // Nothing is logged when `Category.parse` rejects the fields.
        if (category.parse(this,items,true)) {
            Locks.lock(this,"fileRepository");
            try {
                StringBuilder operation = new StringBuilder();
                operation.append("A|");
                category.appendToStringBuilder(operation);
                operation.append("\n");
                Tools.saveStringToFile(this,"repository/categoriesUpdates",
                        operation.toString(),true);
                saveRepositoryUpdateTime();
                //---
                if (IdSet.add_atomic(this,"categoriesAll",category.categoryId)) {
                    IdSet.add_atomic(this,"categoriesSelected",category.categoryId);
                    Tools.subscribeTopic(this,category.categoryId);
                }
            }
            finally {
                Locks.unlock(this,"fileRepository");
            }
        }
    }

    private void parseCategoryDel(String[] items) {
        try {
            int categoryId = Tools.s2i(items[1],0);
            if (categoryId>0) {
                Locks.lock(this,"fileRepository");
                try {
                    Tools.saveStringToFile(this,"repository/categoriesUpdates",
                            "D|" + categoryId + "|\n",true);
                    saveRepositoryUpdateTime();
                    //---
                    IdSet.remove_atomic(this,"categoriesAll",categoryId);
                    IdSet.remove_atomic(this,"categoriesSelected",categoryId);
                    Tools.unsubscribeTopic(this,categoryId);
                }
                finally {
                    Locks.unlock(this,"fileRepository");
                }
            }
        }
        catch(Exception ex) {
            Tools.ERR(this, whereLog, "parseCategoryDel()", ex);
        }
    }

    //-----------------------------------------------------------------------------------------------
    // zgłoszenia
    //-----------------------------------------------------------------------------------------------

    private void parseReport(String txt) {
        String[] items = txt.split("\\|");
        if (items[0].charAt(0)=='A') parseReportAddMod(items);
        else
        if (items[0].charAt(0)=='D') parseReportDel(items);
    }

    /**
     * Report categories are only logged to their update file; no id sets or subscriptions change.
     */
    private void parseReportAddMod(String[] items) {
        ReportCategory category = new ReportCategory();
        if (category.parse(this,items,true)) {
            Locks.lock(this,"fileRepository");
            try {
                StringBuilder operation = new StringBuilder();
                operation.append("A|");
                category.appendToStringBuilder(operation);
                operation.append("\n");
                Tools.saveStringToFile(this,"repository/reportCategoriesUpdates",
                        operation.toString(),true);
                saveRepositoryUpdateTime();
            }
            finally {
                Locks.unlock(this,"fileRepository");
            }
        }
    }

    private void parseReportDel(String[] items) {
        try {
            int categoryId = Tools.s2i(items[1],0);
            if (categoryId>0) {
                Locks.lock(this,"fileRepository");
                try {
                    Tools.saveStringToFile(this,"repository/reportCategoriesUpdates",
                            "D|" + categoryId + "|\n",true);
                    saveRepositoryUpdateTime();
                }
                finally {
                    Locks.unlock(this,"fileRepository");
                }
            }
        }
        catch(Exception ex) {
            Tools.ERR(this, whereLog,"parseReportDel()", ex);
        }
    }

    //-----------------------------------------------------------------------------------------------
    // callback z TaskRunner
    //-----------------------------------------------------------------------------------------------

    @Override
    public void callback_onTaskFinished(int taskCode, String taskTag, Exception exception) {
        if (taskCode==Const.TASK_UPLOAD_REPORT) {
            if (taskTag!=null) {
                // A non-null tag from a finished upload task is appended to `reportError` as one
                // line.
                Tools.saveStringToFile(this,"repository/reportError",taskTag+"\n",true);
            }
        }
        else
        if (taskCode==Const.TASK_DOWNLOAD_FEED)  {
            // The full-download flag is cleared whenever the feed task finishes, whether or not it
            // ended with an exception.
            Settings.setBool(this,Settings.OPT_FULL_DOWNLOAD_IN_PROGRESS,false);
        }
    }

}
