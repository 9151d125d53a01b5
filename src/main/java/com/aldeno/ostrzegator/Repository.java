/*
 * Keeps in memory the messages, categories and report categories stored as '|'-separated text
 * lines under repository/ in the app's files directory, and merges in pending push-update and
 * feed-download files. loadFromFiles reads each main file and applies the update files on top of
 * it. When enough changes arrived it rewrites the main file and deletes the applied update files,
 * all under the "fileRepository" lock, and only then swaps in the new maps. feedDownload throttles
 * and queues an asynchronous feed download. afterFeed compares a freshly loaded repository with
 * the previous one to find changed messages, show notifications, schedule the next alarm and
 * reconcile the persisted id sets and category selections.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Repository
{
    private final static String whereLog = "Repo";

    /**
     * Keyed by id and null until loadFromFiles runs; after a load each map is non-null, and it is
     * empty when its kind was not requested. TreeMap keeps ids ascending, which is the order the
     * save methods write lines in.
     */
    TreeMap<Integer, Message> messages;
    TreeMap<Integer, Category> categories;
    TreeMap<Integer, ReportCategory> reportCategories;
    /**
     * Parsed from repository/updateTime on each load, with 0 passed to s2l as the fallback.
     */
    long lastUpdateTime;


    Repository()
    {
        messages = null;
        categories = null;
        reportCategories = null;
        lastUpdateTime = 0;
    }


    /**
     * Returns null both before any load and when the id is absent, which is why afterFeed falls
     * back to the numeric category id for notifications.
     */
    Category getCategoryById(int categoryId)
    {
        if (categories == null)
            return null;
        return categories.get(categoryId);
    }

    Message getMessageById(int messageId)
    {
        if (messages == null)
            return null;
        return messages.get(messageId);
    }

    /**
     * An unloaded repository counts as empty instead of failing.
     */
    int messagesSize()
    {
        return (messages == null ? 0 : messages.size());
    }


    /**
     * The flags pick which kinds to reload. A kind that is not requested still ends up as a fresh
     * empty map, so its previous contents are dropped. Pass acquireLock false only when the caller
     * already holds "fileRepository".
     */
    void loadFromFiles(Context context, boolean messagesRead, boolean categories, boolean reportCategories, boolean acquireLock)
    {
        // Everything is merged into local maps and assigned to the fields only at the end, so if
        // any step throws the fields keep their previous maps.
        TreeMap<Integer, Message> messagesNew = new TreeMap<>();
        TreeMap<Integer, Category> categoriesNew = new TreeMap<>();
        TreeMap<Integer, ReportCategory> reportCategoriesNew = new TreeMap<>();

        if (acquireLock)
            Locks.lock(context, "fileRepository");
        try
        {
            if (messagesRead)
            {
                // The order matters: main file, then push updates, then the downloaded feed, and a
                // later line with the same id replaces the earlier entry. The sum mixes expired
                // messages dropped from the main file, update lines applied, and the forcing
                // constant returned whenever a download file exists. Example: 2 expired plus 3
                // update lines gives 5, and the file is rewritten only if 5 reaches the constant.
                int cnt = loadMessagesFromFile(context, messagesNew, Source.MAIN) + loadMessagesFromFile(context, messagesNew, Source.PUSH_UPDATES) + loadMessagesFromFile(context, messagesNew, Source.PFEED_DOWNLOAD);
                if (cnt >= Const.NUMBER_OF_UPDATES_FORCING_SAVE)
                {
                    // Once everything is merged into the main file, the update and download files
                    // are deleted so they are not applied a second time. If the main file could
                    // not be written, they stay and are merged again at the next load.
                    if (saveMessagesToFile(context, messagesNew))
                    {
                        Tools.removeFile(context, "repository/messagesUpdates");
                        Tools.removeFile(context, "repository/messagesDownload");
                    }
                }
            }

            if (categories)
            {
                loadCategoriesFromFile(context, categoriesNew, Source.MAIN);
                // The main file's count is ignored here; only lines applied from the categories
                // update file trigger the rewrite and the deletion of that update file.
                if (loadCategoriesFromFile(context, categoriesNew, Source.PUSH_UPDATES) > 0)
                {
                    if (saveCategoriesToFile(context, categoriesNew))
                        Tools.removeFile(context, "repository/categoriesUpdates");
                }
            }

            if (reportCategories)
            {
                loadReportCategoriesFromFile(context, reportCategoriesNew, Source.MAIN);
                // Same rule as for categories: only applied update lines cause the rewrite and the
                // deletion of reportCategoriesUpdates.
                if (loadReportCategoriesFromFile(context, reportCategoriesNew, Source.PUSH_UPDATES) > 0)
                {
                    if (saveReportCategoriesToFile(context, reportCategoriesNew))
                        Tools.removeFile(context, "repository/reportCategoriesUpdates");
                }
            }

            // Read while the repository lock is still held, alongside the files just loaded.
            lastUpdateTime = Tools.s2l(Tools.loadStringFromFile(context,"repository/updateTime").trim(), 0);
        }
        finally
        {
            if (acquireLock)
                Locks.unlock(context, "fileRepository");
        }

        this.messages = messagesNew;
        this.categories = categoriesNew;
        this.reportCategories = reportCategoriesNew;
    }

    /**
     * Selects which file a loader reads: the main store, the pending push-update file, or the
     * downloaded feed.
     */
    enum Source
    {
        MAIN,
        PUSH_UPDATES,
        PFEED_DOWNLOAD
    }


    /**
     * Loads messages from file and updates current messages list
     * @return count
     */
    private int loadMessagesFromFile(Context context, TreeMap<Integer, Message> messagesNew, Source source)
    {
        // Each source maps to its own file; the two non-main ones are the files loadFromFiles
        // deletes after a successful rewrite.
        String filename = "";
        switch (source)
        {
            case MAIN:
                filename = "repository/messages";
                break;
            case PUSH_UPDATES:
                filename = "repository/messagesUpdates";
                break;
            case PFEED_DOWNLOAD:
                filename = "repository/messagesDownload";
                break;
        }

        int updateCnt = 0;
        int expiredCnt = 0;
        try
        {
            File myFile = new File(context.getFilesDir() + "/" + filename);

            // A missing file returns 0 for every source, so an absent download file does not force
            // a rewrite.
            if (!myFile.exists())
                return 0;

            FileInputStream fis = new FileInputStream(myFile);
            // Readers pass true and writers pass false to Tools.lockFile; if no lock is returned
            // the file is skipped and counts as 0.
            FileLock lock = Tools.lockFile(context, filename, fis.getChannel(), true);
            if (lock == null)
            {
                fis.close();
                return 0;
            }

            try
            {
                String line;
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));

                String[] strParts;
                Message parsingMessage;
                // Expiry is checked against the current time in whole seconds.
                long systemUnixTime = System.currentTimeMillis()/1000;
                while ((line = bufferedReader.readLine()) != null)
                {
                    if (line.length() <= 0)
                        continue;

                    strParts = line.split("\\|");
                    // In the update file, any line not starting with 'A' is an edit, not a full
                    // message. 'D|id' deletes the message, and 'F|id|body' replaces the body of an
                    // already merged message and marks it uncropped. An 'F' for an unknown id, or
                    // any other letter, changes nothing but is still counted.
                    if (source == Source.PUSH_UPDATES && line.charAt(0) != 'A')
                    {
                        if (line.charAt(0) == 'D')
                        {
                            int delMessageId = Tools.s2i(strParts[1], 0);
                            messagesNew.remove(delMessageId);
                        }
                        else if (line.charAt(0) == 'F')
                        {
                            int updateMessageId = Tools.s2i(strParts[1], 0);
                            String updateBodyStr = Tools.unescapeFcmStr(strParts[2]);
                            Message updateExistingMessage = messagesNew.get(updateMessageId);
                            if (updateExistingMessage != null)
                            {
                                updateExistingMessage.body = updateBodyStr;
                                updateExistingMessage.bodyCropped = false;
                            }
                        }
                        updateCnt++;
                        continue;
                    }

                    parsingMessage = new Message();
                    // A line that fails to parse ends this file with count 0. Entries merged from
                    // earlier lines stay in messagesNew, and the finally block still releases the
                    // lock and closes the stream.
                    if (!parsingMessage.parse(context, strParts, source == Source.PUSH_UPDATES))
                        return 0;

                    // An expired message is removed by id, which also drops a copy merged from an
                    // earlier source. Expired messages count only toward the main file's result.
                    if (parsingMessage.isExpired(systemUnixTime))
                    {
                        messagesNew.remove(parsingMessage.messageId);
                        expiredCnt++;
                    }
                    else
                        messagesNew.put(parsingMessage.messageId, parsingMessage);
                    updateCnt++;
                }

                // The lock is released and nulled on the normal path, so the finally block
                // releases it only after an early return or an exception.
                lock.release();
                lock = null;
                bufferedReader.close();
            }
            finally
            {
                if (lock != null)
                    lock.release();
                fis.close();
            }
        }
        catch (Exception e)
        {
            // Read errors are logged and swallowed; whatever was merged before the error stays,
            // and the per-source result below is still returned.
            Tools.ERR(context, whereLog, "loadMessagesFromFile() - Cannot read from file [" + filename + "]", e);
        }

        // Example: a main file with 10 messages, 2 of them expired, returns 2. An update file of 3
        // lines returns 3. Any existing download file, even one that failed to read, returns the
        // forcing constant and so on its own makes loadFromFiles rewrite the main file.
        switch (source)
        {
            case PFEED_DOWNLOAD: return Const.NUMBER_OF_UPDATES_FORCING_SAVE;
            case PUSH_UPDATES: return updateCnt;
            case MAIN: return expiredCnt;
            default: return 0;
        }
    }

    /**
     * Rewrites the main message file with one line per message in ascending id order, in the line
     * format the loader reads back. Returns false when the file could not be written.
     */
    boolean saveMessagesToFile(Context context, TreeMap<Integer, Message> messagesNew)
    {
        String filename = "repository/messages";

        try
        {
            File myFile = new File(context.getFilesDir() + "/" + filename);

            // Opened without truncating; the file is emptied only once the exclusive lock is held.
            FileOutputStream fos = new FileOutputStream(myFile, true);

            FileLock lock = Tools.lockFile(context, filename, fos.getChannel(), false);
            if (lock == null)
            {
                fos.close();
                return false;
            }

            try
            {
                fos.getChannel().truncate(0);
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<Integer, Message> entry : messagesNew.entrySet())
                {
                    Message message = entry.getValue();
                    stringBuilder.setLength(0);
                    message.appendToStringBuilder(stringBuilder);
                    stringBuilder.append("\n");
                    // getBytes() uses the platform default charset, and the loaders read back
                    // through an InputStreamReader with the same default.
                    fos.write(stringBuilder.toString().getBytes());
                }
            }
            finally
            {
                // Released in finally, so a failed write still frees the lock before the catch
                // below logs it and returns false.
                lock.release();
                fos.close();
            }
        }
        catch (Exception e)
        {
            Tools.ERR(context, whereLog, "saveMessagesToFile() - Cannot write to file [" + filename + "]", e);
            return false;
        }
        return true;
    }

    /**
     * Loads categories from file and updates current categories list
     * @param categoriesNew shall be overwriten
     * @return count
     */
    private int loadCategoriesFromFile(Context context, TreeMap<Integer, Category> categoriesNew, Source source)
    {
        // Only two sources exist for categories; any source other than MAIN reads the update file.
        String filename;
        if (source == Source.MAIN)
            filename = "repository/categories";
        else
            filename = "repository/categoriesUpdates";

        int cnt = 0;
        try
        {
            File myFile = new File(context.getFilesDir() + "/" + filename);

            if (!myFile.exists())
                return 0;

            FileInputStream fis = new FileInputStream(myFile);
            FileLock lock = Tools.lockFile(context, filename, fis.getChannel(), true);
            if (lock == null)
            {
                fis.close();
                return 0;
            }

            try
            {
                String line;
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));

                String[] strParts;
                Category parsingCategory;
                while ((line = bufferedReader.readLine()) != null)
                {
                    if (line.length() > 0)
                    {
                        strParts = line.split("\\|");

                        // Same update protocol as messages but without the 'F' case. A 'D|id' line
                        // removes the category from the map and also from the persisted
                        // categoriesSelected and categoriesAll id sets.
                        if (source == Source.PUSH_UPDATES && line.charAt(0) != 'A')
                        {
                            if (line.charAt(0) == 'D')
                            {
                                int delCategoryId = Tools.s2i(strParts[1], 0);
                                categoriesNew.remove(delCategoryId);
                                IdSet.remove_atomic(context,"categoriesSelected",delCategoryId);
                                IdSet.remove_atomic(context,"categoriesAll",delCategoryId);
                            }
                            cnt++;
                            continue;
                        }

                        parsingCategory = new Category();
                        parsingCategory.parse(context, strParts, source == Source.PUSH_UPDATES);
                        categoriesNew.put(parsingCategory.categoryId, parsingCategory);
                        cnt++;
                    }
                }

                lock.release();
                lock = null;
                bufferedReader.close();
            }
            finally
            {
                if (lock != null)
                    lock.release();
                fis.close();
            }
        }
        catch (Exception e)
        {
            Tools.ERR(context, whereLog, "loadCategoriesFromFile() - Cannot read from file [" + filename + "]", e);
        }

        // Counts every non-empty line handled, including deletions and unknown edit letters; after
        // a read error it holds the lines handled before it.
        return cnt;
    }

    /**
     * Same rewrite as saveMessagesToFile for the categories file: open in append mode, truncate
     * once the lock is held, write one line per category in ascending id order, and return false
     * on any failure.
     */
    boolean saveCategoriesToFile(Context context, TreeMap<Integer, Category> categoriesNew)
    {
        String filename = "repository/categories";

        try
        {
            File myFile = new File(context.getFilesDir() + "/" + filename);

            FileOutputStream fos = new FileOutputStream(myFile, true);

            FileLock lock = Tools.lockFile(context, filename, fos.getChannel(), false);
            if (lock == null)
            {
                fos.close();
                return false;
            }

            try
            {
                fos.getChannel().truncate(0);
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<Integer, Category> entry : categoriesNew.entrySet())
                {
                    Category category = entry.getValue();
                    stringBuilder.setLength(0);
                    category.appendToStringBuilder(stringBuilder);
                    stringBuilder.append("\n");
                    fos.write(stringBuilder.toString().getBytes());
                }
            }
            finally
            {
                lock.release();
                fos.close();
            }
        }
        catch (Exception e)
        {
            Tools.ERR(context, whereLog, "saveCategoriesToFile() - Cannot write to file [" + filename + "]", e);
            return false;
        }
        return true;
    }

    /**
     * Loads report categories from file and updates current categories list
     * @param reportCategoriesNew shall be overwriten
     * @return count
     */
    private int loadReportCategoriesFromFile(Context context, TreeMap<Integer, ReportCategory> reportCategoriesNew, Source source)
    {
        String filename;
        if (source == Source.MAIN)
            filename = "repository/reportCategories";
        else
            filename = "repository/reportCategoriesUpdates";

        int cnt = 0;
        try
        {
            File myFile = new File(context.getFilesDir() + "/" + filename);

            if (!myFile.exists())
                return 0;

            FileInputStream fis = new FileInputStream(myFile);
            FileLock lock = Tools.lockFile(context, filename, fis.getChannel(), true);
            if (lock == null)
            {
                fis.close();
                return 0;
            }

            try
            {
                String line;
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));

                String[] strParts;
                ReportCategory parsingReportCategory;
                while ((line = bufferedReader.readLine()) != null)
                {
                    if (line.length() > 0)
                    {
                        strParts = line.split("\\|");

                        // Report categories follow the same update protocol, but a 'D' line
                        // touches only the map; no persisted id set is updated.
                        if (source == Source.PUSH_UPDATES && line.charAt(0) != 'A')
                        {
                            if (line.charAt(0) == 'D')
                            {
                                int delReportCategoryId = Tools.s2i(strParts[1], 0);
                                reportCategoriesNew.remove(delReportCategoryId);
                            }
                            cnt++;
                            continue;
                        }

                        parsingReportCategory = new ReportCategory();
                        parsingReportCategory.parse(context, strParts, source == Source.PUSH_UPDATES);
                        reportCategoriesNew.put(parsingReportCategory.reportCategoryId, parsingReportCategory);
                        cnt++;
                    }
                }

                lock.release();
                lock = null;
                bufferedReader.close();
            }
            finally
            {
                if (lock != null)
                    lock.release();
                fis.close();
            }
        }
        catch (Exception e)
        {
            Tools.ERR(context, whereLog, "loadReportCategoriesFromFile() - Cannot read from file [" + filename + "]", e);
        }

        return cnt;
    }

    /**
     * Same lock-then-truncate rewrite as the other save methods, for the report categories file.
     */
    boolean saveReportCategoriesToFile(Context context, TreeMap<Integer, ReportCategory> reportCategoriesNew)
    {
        String filename = "repository/reportCategories";

        try
        {
            File myFile = new File(context.getFilesDir() + "/" + filename);

            FileOutputStream fos = new FileOutputStream(myFile, true);

            FileLock lock = Tools.lockFile(context, filename, fos.getChannel(), false);
            if (lock == null)
            {
                fos.close();
                return false;
            }

            try
            {
                fos.getChannel().truncate(0);
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<Integer, ReportCategory> entry : reportCategoriesNew.entrySet())
                {
                    ReportCategory reportCategory = entry.getValue();
                    stringBuilder.setLength(0);
                    reportCategory.appendToStringBuilder(stringBuilder);
                    stringBuilder.append("\n");
                    fos.write(stringBuilder.toString().getBytes());
                }
            }
            finally
            {
                lock.release();
                fos.close();
            }
        }
        catch (Exception e)
        {
            Tools.ERR(context, whereLog, "saveReportCategoriesToFile() - Cannot write to file [" + filename + "]", e);
            return false;
        }
        return true;
    }


    /**
     * Static, so the stored update time can be read without loading a Repository; it uses the same
     * "fileRepository" lock as loadFromFiles.
     */
    static long loadRepositoryUpdateTime(Context context)
    {
        Locks.lock(context, "fileRepository");
        try
        {
            return Tools.s2l(Tools.loadStringFromFile(context,"repository/updateTime").trim(), 0);
        }
        finally
        {
            Locks.unlock(context, "fileRepository");
        }
    }

    /**
     * Throttles downloads using two timestamps stored under config/, records the attempt time,
     * then queues a Downloader_Feed on taskRunner. Returns false when throttled and true once the
     * task is queued.
     */
    static boolean feedDownload(Context context, boolean force, TaskRunner<String> taskRunner, TaskRunner.TaskFinishedListener<String> taskFinishedListener)
    {
        Downloader_Feed downloader_feed;

        Locks.lock(context, "config");
        try
        {
            // The in-progress flag is set before the throttle checks, and this method clears it
            // only when something throws.
            Settings.setBool(context, Settings.OPT_FULL_DOWNLOAD_IN_PROGRESS, true);

            // A missing or unparseable timestamp reads as 1, which passes the time check. lastFeed
            // == 1 is then what goes to Downloader_Feed as its last constructor argument.
            long lastFeed = Tools.s2l(Tools.loadOneLineFromFile(context, "config/lastFeed").trim(), 1);
            if (!force && (System.currentTimeMillis() - lastFeed) < Const.MIN_FEED_TIME_DISTANCE) // 1 day (in millis)
                return false;

            long lastFeedAttempt = Tools.s2l(Tools.loadOneLineFromFile(context, "config/lastFeedAttempt").trim(), 1);
            // force skips both time checks.
            if (!force && (System.currentTimeMillis() - lastFeedAttempt) < Const.MIN_FEED_ATTEMPT_TIME_DISTANCE)
                return false;
            // The attempt time is stored before the download is queued, so even a failing download
            // is held back by the attempt interval.
            Tools.saveStringToFile(context, "config/lastFeedAttempt", ""+System.currentTimeMillis(),false);

            Locks.unlock(context, "config");

            Settings.ensureLanguageLoaded(context);
            downloader_feed = new Downloader_Feed(context, true, true, lastFeed == 1);
            taskRunner.executeAsync(Const.TASK_DOWNLOAD_FEED, downloader_feed, taskFinishedListener,0);
        }
        catch (Exception e)
        {
            Settings.setBool(context, Settings.OPT_FULL_DOWNLOAD_IN_PROGRESS, false);
            throw e;
        }
        finally
        {
            Locks.unlock(context, "config");
        }

        return true;
    }

    /**
     * oldRepository must have its messages loaded, since each new message is looked up in
     * oldRepository.messages. full only changes the log line.
     */
    static void afterFeed(Context context, Repository oldRepository, boolean full)
    {
        Tools.LOG(context, whereLog, full?"Full download":"Partial download");
        Repository repo = new Repository();
        // Messages and categories are reloaded under the repository lock; report categories are
        // not requested, so they stay empty in repo.
        repo.loadFromFiles(context, true, true, false, true);

        boolean alarmMode = Settings.getBool(context, Settings.OPT_SHOW_NOTIFICATIONS);
        // While OPT_MIGRATION_FROM_3 is set, no message counts as changed, so nothing is notified
        // and no read state is reset. The flag is cleared at the very end.
        boolean skipChangedMessages = Settings.getBool(context, Settings.OPT_MIGRATION_FROM_3);

        IdSet idSetAllMessages = new IdSet();
        IdSet idSetChangedMessage = new IdSet();
        IdSet idSetFutureMessages = new IdSet(context, "messagesFuture");
        IdSet idSetActiveCategories = new IdSet(context, "categoriesSelected", true);
        Places places = new Places(context);
        Filters filters = new Filters(context);
        GeoPoint devLocation = null;
        // The device location is looked up only when OPT_ONLY_PLACES is off; otherwise null goes
        // to isActive.
        if (!Settings.getBool(context, Settings.OPT_ONLY_PLACES))
        {
            devLocation = new GeoPoint();
            Receiver_Location.getDevLocation(context, devLocation);
        }
        {
            Settings.ensureLanguageLoaded(context);
        }
        IdSet idSetNewLocatedMessages = new IdSet();
        // idSetNewLocatedMessages is passed to isActive, and whatever it holds after the loop is
        // merged into the persisted messagesLocated set.
        IdSet idSetPreviouslyLocatedMessages = new IdSet(context, "messagesLocated", true);
        int showLocated = Settings.getInt(context, Settings.OPT_SHOW_MESSAGES_LOCATED);
        int dayOfWeek = Tools.getWeekDay();
        int currentHour = Tools.getHour();
        long nextAlarmTime = Long.MAX_VALUE;
        List<Message> messagesToNotify = new ArrayList<>();
        for (Map.Entry<Integer, Message> element : repo.messages.entrySet())
        {
            Message newMessage = element.getValue();
            idSetAllMessages.add(newMessage.messageId);

            // timeStart is in seconds. Each future message is recorded, and the earliest start
            // becomes the next alarm, multiplied by 1000 when the alarm is set.
            if (newMessage.timeStart > (System.currentTimeMillis()/1000))
            {
                idSetFutureMessages.add(newMessage.messageId);
                if (newMessage.timeStart < nextAlarmTime)
                    nextAlarmTime = newMessage.timeStart;
            }

            // Example: an old pushCnt of 3 against a new one of 4 counts as changed. An old
            // pushCnt of -1 never does. An id missing from oldRepository always does, unless the
            // migration flag skips all of them.
            Message oldMessage = oldRepository.messages.get(newMessage.messageId);

            // a message counts as changed when it is new or its push counter moved
            boolean msgPushChanged = !skipChangedMessages && (oldMessage == null || (oldMessage.pushCnt != -1 && oldMessage.pushCnt != newMessage.pushCnt));
            if (msgPushChanged)
            {
                idSetChangedMessage.add(newMessage.messageId);
                if (oldMessage == null)
                    Tools.LOG(context, "MSGC", "msg changed " + newMessage.messageId + " old missing");
                else
                    Tools.LOG(context, "MSGC", "msg changed " + newMessage.messageId + " cnt: " + oldMessage.pushCnt + " -> " + newMessage.pushCnt);
            }
            // A message is notified only if all three hold: it changed, isActive accepts it for
            // the current places, filters, categories, weekday and hour, and notifications are
            // enabled.
            if (msgPushChanged &&
                    newMessage.isActive(places, filters, dayOfWeek, currentHour, System.currentTimeMillis() / 1000,
                            idSetActiveCategories,null, -1, devLocation, idSetNewLocatedMessages, idSetPreviouslyLocatedMessages, false, showLocated) &&
                    alarmMode)
                messagesToNotify.add(newMessage);
        }

        if (idSetNewLocatedMessages.size() > 0)
            IdSet.addAll_atomic(context, "messagesLocated", idSetNewLocatedMessages);
        idSetFutureMessages.save(true);

        if (nextAlarmTime < Long.MAX_VALUE)
            Receiver_Scheduler.setAlarm(context, nextAlarmTime * 1000);

        // Each persisted message-id set is checked against idSetAllMessages, which holds exactly
        // the ids present after this load.
        IdSet.validate_atomic_LOG(context, "messagesDeleted", idSetAllMessages);
        IdSet.validate_atomic(context, "messagesRead", idSetAllMessages);
        IdSet.validate_atomic(context, "messagesListed", idSetAllMessages);

        IdSet.validate_atomic(context, "messagesNotified", idSetAllMessages);
        IdSet.validate_atomic(context, "messagesLocated", idSetAllMessages);

        IdSet.validate_atomicAndRemoveNotificationInfo(context, idSetAllMessages);

        // Changed messages are taken out of the read, deleted, notified and located sets, so they
        // show up again as new even if they were read or deleted before.
        if (idSetChangedMessage.size() > 0)
        {
            IdSet.removeAll_atomic(context, "messagesRead", idSetChangedMessage);
            IdSet.removeAll_atomic_LOG(context, "messagesDeleted", idSetChangedMessage);
            IdSet.removeAll_atomic(context, "messagesNotified", idSetChangedMessage);
            IdSet.removeAll_atomic(context, "messagesLocated", idSetChangedMessage);
        }

        // Notified only once the changed messages have left the notified set, so it keeps those shown
        for (Message message : messagesToNotify)
        {
            Category actCategory = repo.getCategoryById(message.categoryId);
            Tools.showNotification(context, message, actCategory == null ? ""+message.categoryId : actCategory.getName());
        }

        // Both category id sets stay locked for the whole read, modify and save sequence, and they
        // are taken in this order.
        Locks.lock(context, "categoriesAll");
        Locks.lock(context, "categoriesSelected");
        try
        {
            IdSet idSetAllCategories = new IdSet(context, "categoriesAll", false);
            IdSet idSetSelectedCategories = new IdSet(context, "categoriesSelected", false);

            // Example: a known hideable category that is not selected stays unselected. A new
            // category is added to both sets and its topic is subscribed.
            for (Map.Entry<Integer, Category> element : repo.categories.entrySet())
            {
                // A category already in categoriesAll and marked hideable keeps its current
                // selection; new categories and non-hideable ones are always selected, and a
                // newly selected one gets its topic subscribed.
                if (!idSetAllCategories.add(element.getValue().categoryId))
                {
                    if (element.getValue().hideable)
                        continue;
                }
                if (idSetSelectedCategories.add(element.getValue().categoryId))
                    Tools.subscribeTopic(context, element.getValue().categoryId);
            }


            // Selected ids whose category no longer exists in repo are dropped; categoriesAll is
            // not pruned here.
            for (int actInt : new java.util.ArrayList<>(idSetSelectedCategories.getSet())) // a copy: removing while iterating the live set throws
                if (repo.categories.containsKey(actInt) == false)
                    idSetSelectedCategories.remove(actInt);

            // Both sets are saved before the locks are released in the finally block.
            idSetAllCategories.save(false);
            idSetSelectedCategories.save(false);
        }
        finally
        {
            Locks.unlock(context, "categoriesAll");
            Locks.unlock(context, "categoriesSelected");
        }

        // Cleared only after one full pass, so later runs detect changed messages normally.
        Settings.setBool(context, Settings.OPT_MIGRATION_FROM_3, false);
    }
}
