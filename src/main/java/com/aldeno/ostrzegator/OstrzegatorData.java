/*
 * Holds the app's one shared copy of alerts, reports and categories in static fields, and one
 * read-write lock guards most access to them. Readers such as fixAlertIndex, getAlert or
 * checkForNewAlerts take the read lock. Anything that loads, resets, adds, deletes or edits a set
 * takes the write lock and releases it in a finally block. The sets must exist before most
 * wrappers run: init creates them, and loadDataIfEmpty creates any missing set and fills any empty
 * one from the repository. Saving runs on its own thread under a wake lock, then runs the
 * notification check or refreshes the report list when a set asks for it.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class OstrzegatorData {

    /**
     * Each set is null until init or loadDataIfEmpty runs. The emptiness checks below treat null
     * like an empty set, but most other wrappers dereference the field directly.
     */
    static AlertSet alertSet = null;
    static ReportSet reportSet = null;
    static CategorySet categorySet = null;
    private static final ReadWriteLock dataLock = new ReentrantReadWriteLock(); // wspólny lock dla alertów, raportów i kategorii

    /**
     * The four helpers are always paired through try/finally here, so a lock is never left held. A
     * thread holding the write lock may also take the read lock, which reindexCategories relies
     * on.
     */
    static void startRead() { dataLock.readLock().lock(); }
    static void endRead() { dataLock.readLock().unlock(); }
    static void startWrite() { dataLock.writeLock().lock(); }
    static void endWrite() { dataLock.writeLock().unlock(); }

    /**
     * Replaces all three sets with fresh reset instances under the write lock, dropping any loaded
     * data. Categories are built first, then alerts, then reports.
     */
    static void init() {
        startWrite();
        try {
            categorySet = new CategorySet();
            categorySet.reset();

            alertSet = new AlertSet();
            alertSet.reset();

            reportSet = new ReportSet();
            reportSet.reset();
        }
        finally {
            endWrite();
        }
    }

    /**
     * These checks treat a null set as empty, so they can be called before init, and they take no
     * lock.
     */
    static boolean alertSetEmpty() { return (alertSet == null || alertSet.size() == 0); }
    static boolean reportSetEmpty() { return (reportSet == null || reportSet.size() == 0); }
    /**
     * Categories count as empty with one entry or fewer, because slot 0 is not a listed category;
     * makeCategoryIndices also starts at 1.
     */
    static boolean categorySetEmpty() { return (categorySet == null || categorySet.size() <= 1); }

    static int fixAlertIndex(int index, int id) {  // indeks z listy GUI mógł się zdezaktualizować - sprawdzamy i ewentualnie szukamy alertu po id
        startRead();
        try {
            // The GUI index is kept only when it is in range and still points at the same id;
            // otherwise the lookup by id decides. Example: index 5 holding id 42, after an earlier
            // alert was removed, fails the id test, and the search returns the new position.
            // Callers still check the result, as showMenu does with validAlertIndex.
            if (index >= 0 && index < alertSet.size() && alertSet.get(index).id == id)
                return index;
            return alertSet.findAlertIndexById(id);
        }
        finally {
            endRead();
        }
    }

    static int fixReportIndex(int index, int id) {  // indeks z listy GUI mógł się zdezaktualizować - sprawdzamy i ewentualnie szukamy raportu po id
        startRead();
        try {
            // Same check as fixAlertIndex, applied to reports.
            if (index >= 0 && index < reportSet.size() && reportSet.get(index).id == id)
                return index;
            return reportSet.findReportIndexById(id);
        }
        finally {
            endRead();
        }
    }

    static Alert getAlert(int index) {
        startRead();
        try {
            return alertSet.get(index);
        }
        finally {
            endRead();
        }
    }

    static Report getReport(int index) {
        startRead();
        try {
            return reportSet.get(index);
        }
        finally {
            endRead();
        }
    }

    static Category getCategory(int index) {
        startRead();
        try {
            return categorySet.get(index);
        }
        finally {
            endRead();
        }
    }

    /**
     * Reads without locking, so the caller must already hold the lock, as getCategoryName does.
     */
    static Category getCategoryNoLock(int index) {
        return categorySet.get(index);
    }

    static String getCategoryName(int index) {
        startRead();
        try {
            // Any out-of-range index, including a negative one, gives an empty name instead of an
            // exception.
            if (index < 0 || index >= categorySet.size())
                return "";
            return getCategoryNoLock(index).getName();
        }
        finally {
            endRead();
        }
    }

    static int findCategoryIndexById(int category_id) {
        startRead();
        try {
            return categorySet.findCategoryIndexById(category_id);
        }
        finally {
            endRead();
        }
    }

    static void makeCategoryIndices(ArrayList<Integer> categoryIndeces) {
        startRead();
        try {
            // Fills the caller's list in place with 1 up to size-1, skipping slot 0. With a
            // category set of size 1 or less, the list ends up empty.
            categoryIndeces.clear();
            for (int i = 1; i < categorySet.size(); i++)
                categoryIndeces.add(i);
        }
        finally {
            endRead();
        }
    }

    static String getSelectedCategoriesAsStr()  {
        startRead();
        try {
            return categorySet.getSelectedAsString();
        }
        finally {
            endRead();
        }
    }

    static void invalidateGeoCache() {
        startWrite();
        try {
            // Both sets change, so the write lock is needed; a null or empty set is skipped.
            if (!alertSetEmpty())
                alertSet.invalidateGeoCache();
            if (!reportSetEmpty())
                reportSet.invalidateGeoCache();
        }
        finally {
            endWrite();
        }
    }

    static void loadCategoriesFromRepository() {

        startWrite();
        try {
            categorySet.loadCategoriesFromRepository();
        }
        finally {
            endWrite();
        }
    }

    static void loadAlertsFromRepository() {
        startWrite();
        try {
            alertSet.loadAlertsFromRepository();
        }
        finally {
            endWrite();
        }
    }

    static void loadReportsFromRepository() {
        startWrite();
        try {
            reportSet.loadReportsFromRepository();
        }
        finally {
            endWrite();
        }
    }

    /**
     * Reads the size without the lock and checks only the range, not the id, so it is used right
     * after fixAlertIndex.
     */
    static boolean validAlertIndex(int index) { return (index >= 0 && index < alertSet.size()); }  // getAlert(index) wołać dopiero gdy zwróci true

    static void alertSetReset() {
        startWrite();
        try {
            alertSet.reset();
        }
        finally {
            endWrite();
        }
    }

    static void alertSetMarkDeleted() {
        startWrite();
        try {
            alertSet.markDeleted();
        }
        finally {
            endWrite();
        }
    }

    static void reindexCategories() {
        startWrite();
        try {
            // findCategoryIndexById takes the read lock while this thread holds the write lock,
            // which ReentrantReadWriteLock permits.
            for (Alert alert: alertSet.alertList)
              alert.category_index = findCategoryIndexById(alert.category_id);
        }
        finally {
            endWrite();
        }
    }

    /**
     * Adds no lock around the loop, but each lookup still goes through findCategoryIndexById,
     * which takes the read lock itself.
     */
    static void reindexCategoriesNoLock(ArrayList<Alert> al) {
        for (Alert alert: al)
            alert.category_index  = findCategoryIndexById(alert.category_id);
    }

    static boolean alertSetFullBody(int alert_id, String body) {
        startWrite();
        try {
            int i = alertSet.findAlertIndexById(alert_id);
            // Returns false only when no alert has this id. When the id is found, true is returned
            // even if the slot held null. Otherwise the body is replaced, the cropped flag is
            // cleared and alertUpdated is called.
            if (i < 0)
                return false;
            Alert alert = alertSet.get(i);
            if (alert != null) {
                alert.body = body;
                alert.body_cropped = false;
                alertSet.alertUpdated();
            }
            return true;
        }
        finally {
            endWrite();
        }
    }

    static void addOrReplaceCategory(Category category) {
        startWrite();
        try {
            categorySet.addOrReplace(category,true,true,false);
        }
        finally {
            endWrite();
        }
    }

    static boolean deleteCategory(int category_id) {
        startWrite();
        try {
            return categorySet.delete(category_id);
        } finally {
            endWrite();
        }
    }

    /**
     * Unlike init, this keeps loaded data: a set is created only when null and loaded only when
     * empty, using the same size rules as the emptiness checks. Categories are handled before
     * alerts and reports.
     */
    static void loadDataIfEmpty() {
        startWrite();
        try {
            if (categorySet == null) {
                categorySet = new CategorySet();
                categorySet.reset();
            }
            if (categorySet.size() <= 1)
                categorySet.loadCategoriesFromRepository();
            if (alertSet == null) {
                alertSet = new AlertSet();
                alertSet.reset();
            }
            if (alertSet.size() == 0)
                alertSet.loadAlertsFromRepository();
            if (reportSet == null) {
                reportSet = new ReportSet();
                reportSet.reset();
            }
            if (reportSet.size() == 0)
                reportSet.loadReportsFromRepository();
        }
        finally {
            endWrite();
        }
    }

    static void addOrReplaceAlert(Alert alert) {
        startWrite();
        try {
            alertSet.addOrReplace(alert);
        } finally {
            endWrite();
        }
    }

    static void deleteAlert(int alert_id) {
        startWrite();
        try {
            alertSet.delete(alert_id);
        } finally {
            endWrite();
        }
    }

    static void addOrReplaceReport(Report report) {
        startWrite();
        try {
            reportSet.addOrReplace(report);
        } finally {
            endWrite();
        }
    }

    static void deleteReport(int report_id) {
        startWrite();
        try {
            reportSet.delete(report_id);
        } finally {
            endWrite();
        }
    }

    /**
     * Marks as selected the categories whose ids are stored, colon-separated, under the
     * komunikatyCategories setting. It takes no lock, so it is meant to run while the caller holds
     * one.
     */
    static void loadSelectedCategoriesFromRepositoryNoLock() {
        String selectedIds[] = OstrzegatorApplication.settings.getString("komunikatyCategories", "").split(":");
        for (String selectedId : selectedIds) {  // id kategorii zapisane w ustawieniach, oddzielone ':'
            // Blank pieces are skipped, so an empty setting selects nothing. A piece that is not a
            // number makes parseInt throw out of this method.
            if (!selectedId.trim().equals("")) {
                int index = categorySet.findCategoryIndexById(Integer.parseInt(selectedId));
                // The test rejects both a negative not-found result and slot 0, so slot 0 is never
                // marked selected.
                if (index > 0) {
                    Category c = categorySet.get(index);
                    if (c != null)
                        c.selected = true;
                }
            }
        }
    }

    /**
     * Builds the notification text for new alerts, or returns an empty string when none qualify.
     * An alert qualifies when its category is selected or not hideable, its id is in neither the
     * viewed nor the notified list, and it is active.
     */
    static String checkForNewAlerts()  {
        boolean found = false;
        String alert_titles = "";
        long now = Tools.getTime();

        startRead();
        try {
            // Walks from the last alert to the first and puts each new id at the front of the
            // current list. New ids therefore end up in alert order, ahead of ids already there;
            // new alerts at indices 2 and 7 give [id at 2, id at 7, older ids].
            for (int i = alertSet.size() - 1; i >= 0; i--) {
                Alert alert = alertSet.get(i);
                if (alert != null) {
                    // The category is found through the alert's stored category_index, which
                    // reindexCategories keeps in line with category_id.
                    Category c = categorySet.get(alert.category_index);
                    if (c != null) {
                        if (c.selected || !c.hideable) {  // kategoria wybrana lub nieukrywalna, alert jeszcze nie przeczytany i nie zgłoszony
                            if (OstrzegatorApplication.idList[OstrzegatorApplication.l_viewed].list.indexOf(alert.id) < 0 && OstrzegatorApplication.idList[OstrzegatorApplication.l_notified].list.indexOf(alert.id) < 0
                                    && alert.isActive(OstrzegatorApplication.optShowPast, 0, now)) {
                                found = true;
                                // Once the id is in the notified list, later calls skip this alert
                                // even if it is never opened. Both lists are written to storage
                                // only after the lock is released.
                                OstrzegatorApplication.addAndNoSave(OstrzegatorApplication.l_notified, alert.id);
                                OstrzegatorApplication.addFirstAndNoSave(OstrzegatorApplication.l_notified_current, alert.id);  // lista alertów do powiadomienia
                            }
                        }
                    }
                }
            }

            // Generowanie tytułów alertów dla powiadomienia
            if (found) {
                for (int i = 0; i < OstrzegatorApplication.idList[OstrzegatorApplication.l_notified_current].list.size(); i++) {
                    // Up to four titles are listed, then an ellipsis line. A list of exactly five
                    // shows all five, because the fifth is also the last; six entries give four
                    // titles and then "...".
                    if (i > 3 && i != OstrzegatorApplication.idList[OstrzegatorApplication.l_notified_current].list.size() - 1) {  // dłuższą listę skracamy wielokropkiem
                        alert_titles += "\n...";
                        break;
                    } else {
                        int id = OstrzegatorApplication.idList[OstrzegatorApplication.l_notified_current].list.get(i);
                        int ind = alertSet.findAlertIndexById(id);
                        // An id that no longer has an alert adds no title.
                        if (ind >= 0) {
                            Alert alert = alertSet.get(ind);
                            if (alert != null)
                                alert_titles += (i > 0 ? "\n" : "") + "\u2022 " + alert.title;
                        }
                    }
                }
            }
        }
        finally {
            endRead();
        }

        // Saving happens outside the read lock, and only when this call added something.
        if (found) {
            OstrzegatorApplication.saveList(OstrzegatorApplication.l_notified);
            OstrzegatorApplication.saveList(OstrzegatorApplication.l_notified_current);
        }
        return alert_titles;
    }

    static long findNextFuture() {
        startRead();
        try {
            return alertSet.findNextFuture();
        }
        finally {
            endRead();
        }
    }

    /**
     * Saves both sets on a new thread under a partial wake lock, so the CPU keeps running until
     * saving and the follow-up steps end. A null context does nothing.
     */
    static void saveAlertsAndReportsToRepository(final Context context)
    {
        if (context != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    PowerManager.WakeLock saveWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "saving");
                    saveWakeLock.acquire();
                    try {
                        startRead(); // for saving a read lock is enough
                        try {
                            if (alertSet != null)
                                alertSet.saveAlertsToRepository();
                            if (reportSet != null)
                                reportSet.saveReportsToRepository();
                        }
                        finally { // release it before notification check and GUI refresh
                            endRead();
                        }
                        // Each flag is cleared before acting on it, so one save leads to at most
                        // one notification check and one report list refresh.
                        if (alertSet.afterSaveCheckNeeded) {
                            alertSet.afterSaveCheckNeeded = false;
                            OstrzegatorApplication.checkForNotification(context);
                        }
                        if (reportSet.afterSaveCheckNeeded) {
                            reportSet.afterSaveCheckNeeded = false;
                            // The reports list is refreshed only when an activity is registered
                            // under "ReportsList"; a null result skips it.
                            Activity_ReportsList arl = (Activity_ReportsList) OstrzegatorApplication.getActivity("ReportsList");
                            if (arl != null)
                                arl.refreshList();
                        }

                    } finally {
                        // Released in the outer finally, so an exception while saving still frees
                        // the wake lock.
                        saveWakeLock.release();
                    }
                }
            };

            try {
                OstrzegatorApplication.savingThread = new Thread(r);
                // Priority 7 is above Thread.NORM_PRIORITY, which is 5.
                OstrzegatorApplication.savingThread.setPriority(7);
                OstrzegatorApplication.savingThread.start();
                // When the activity registered as "M" is not active, the caller blocks until
                // saving finishes; otherwise it returns at once. An interrupt during join is
                // ignored, and the saving thread keeps running.
                if (!OstrzegatorApplication.isActive("M"))
                    OstrzegatorApplication.savingThread.join();
            } catch (InterruptedException e) { }
        }
    }
}
