/*
 * Holds the app's alerts in one list, kept newest first with each Alert's index field equal to its
 * position, and stores them as text lines under PREF_ALERTS_DATA in the app settings. Changes set
 * a dirty flag that saveAlertsToRepository checks, and a load clears it. Loading resolves category
 * indexes through OstrzegatorData.categorySet and sets the deleted, viewed and located flags from
 * the application's id lists, so those must exist first. The list stays null until reset or a load
 * that finds data, and only get and size guard against that.
 */
package com.aldeno.ostrzegator;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class AlertSet
{
    /**
     * Null until reset() or a load that found data; methods other than get and size iterate it
     * without a null check.
     */
    ArrayList<Alert> alertList;
    /**
     * Set by each change to the list and by alertUpdated; cleared by a save or a load.
     */
    private boolean saveNeeded=false;
    boolean afterSaveCheckNeeded=false;

    /**
     * For callers that change an Alert in place, so the next saveAlertsToRepository still writes
     * it.
     */
    void alertUpdated()
    {
        saveNeeded=true;
    }

    void reset()
    {
        alertList=new ArrayList<>();
    }

    public Alert get(int i)
    {
        if(alertList!=null && i>=0 && i<alertList.size())
            return alertList.get(i);
        else
            return null;
    }

    public int size()
    {
        return alertList==null ? 0 : alertList.size();
    }



    // =========================================================================================
    // Routines operating on alert lists
    // =========================================================================================

    void invalidateGeoCache()
    {
        for (Alert alert: alertList)
            alert.geo_cache =0;
    }

    int findAlertIndexById(int id)
    {
        for(int i = 0; i<size(); i++)
            if(alertList.get(i).id== id)
                return i;

        return -1;
    }

    /**
     * Each flag is recomputed from whether the alert's id is in the deleted id list, so an id
     * taken off that list clears the flag too.
     */
    void markDeleted()
    {
        for (Alert a: alertList)
            a.deleted=OstrzegatorApplication.idList[OstrzegatorApplication.l_deleted].list.indexOf(a.id)>=0;
    }

    void markViewed()
    {
        for (Alert a: alertList)
            a.viewed=OstrzegatorApplication.idList[OstrzegatorApplication.l_viewed].list.indexOf(a.id)>=0;
    }

    void markLocated()
    {
        for (Alert a: alertList)
            a.located=OstrzegatorApplication.idList[OstrzegatorApplication.l_located].list.indexOf(a.id)>=0;
    }

    /**
     * Appends at the end with index set to that position; callers that need newest-first order
     * must sort afterwards, as addOrReplace does.
     */
    void addAlert(Alert inp)
    {
        inp.index=alertList.size();
        alertList.add(inp);
        saveNeeded=true;
    }


    void addOrReplace(Alert inp)
    {
        int alert_index;
        boolean somethingChanged=false;

        alert_index=findAlertIndexById(inp.id);
        if(alert_index>=0)
        {
            // alert exists, replace it
            if(!inp.toRepositoryString().equals(alertList.get(alert_index).toRepositoryString()))
            {
                inp.index = alert_index;
                alertList.set(alert_index, inp);
                somethingChanged=true;
            }
            // Runs whether or not the content changed, taking the id off the viewed list and
            // saving that list.
            OstrzegatorApplication.idList[OstrzegatorApplication.l_viewed].removeAndSave(inp.id, OstrzegatorApplication.settings);
        }
        else
        {
            // new alert, just add
            addAlert(inp);
            somethingChanged=true;
        }
        // Both paths re-sort, because a replaced alert may carry a new start time and a new one
        // sits at the end.
        sortAndReindex(true);
        OstrzegatorData.reindexCategories();
        if(somethingChanged)
            saveNeeded=true;
    }


    void loadAlertsFromRepository()
    {
        String data, line;
        // Only an empty set is filled, so a second call keeps the alerts already held.
        if(size() > 0) return;

        ArrayList<Alert> alertList_new=new ArrayList<>();

        data = OstrzegatorApplication.settings.getString(Consts.PREF_ALERTS_DATA, "");
        LineScanner scanner=new LineScanner(data);
        if(scanner.hasNextLine())
        {
            line = scanner.nextLine();
            int i;
            // The header is "version|time"; only the part before the first '|' is used, and it is
            // handed to each alert's parser.
            int p = line.indexOf("|");
            int rep_version = Tools.s2i(line.substring(0, p), 0);
            long now=Tools.getTime();
            while(scanner.hasNextLine())
            {
                Alert alert = new Alert();
                // Alerts that fail to parse, or whose positive time_expires is already before now,
                // are dropped; a time_expires of 0 or less is kept.
                if (alert.parseRepository(scanner,rep_version) && (alert.time_expires<=0 || alert.time_expires>=now))
                    alertList_new.add(alert);
            }
            for(i=0; i<alertList_new.size(); i++)
            {
                Alert alert=alertList_new.get(i);
                // Indexes follow the stored order, with no re-sort.
                alert.index=i;
                alert.category_index=OstrzegatorData.categorySet.findCategoryIndexById(alert.category_id);
            }
            alertList=alertList_new;
            markDeleted();
            markViewed();
            markLocated();
            saveNeeded=false;
        }
    }



    private String toRepositoryString()
    {
        Alert alert;
        String data_tmp, data;
        long now;
        // Header line matching what loadAlertsFromRepository reads: repository version, '|', then
        // the current time formatted by Tools.t2s.
        data="" + Consts.REPOSITORY_VERSION + "|"+Tools.t2s(Tools.getTime() * 1000L);
        data_tmp="";
        now=Tools.getTime();
        for(int i = 0; i< size(); i++)
        {
            alert=get(i);
            if (alert!=null && (alert.time_expires<=0 || alert.time_expires>=now))
            {
                // Lines gather in a small buffer that moves into data once it passes
                // BEST_CONCAT_SIZE (20480) characters, so the large result is copied less often
                // than with one concat per alert.
                data_tmp=data_tmp.concat("\n"+alert.toRepositoryString());
                if(data_tmp.length()>Consts.BEST_CONCAT_SIZE)
                {
                    data=data.concat(data_tmp);
                    data_tmp="";
                }
            }
        }
        if(data_tmp.length()>0)
            data=data.concat(data_tmp);
        return data;
    }


    void saveAlertsToRepository()
    {
        // An empty list is written too, so alerts deleted down to none stay deleted.
        if(saveNeeded)
        {
            String data = toRepositoryString();
            SharedPreferences.Editor editor = OstrzegatorApplication.settings.edit();
            editor.putString(Consts.PREF_ALERTS_DATA, data);
            // apply() writes in the background; the flag is cleared straight away.
            editor.apply();
            saveNeeded=false;
        }
    }


    /**
     * With sort false only the index fields are renumbered, for removals that keep the order.
     */
    void sortAndReindex(boolean sort)
    {
        int i;
        if(sort)
            Collections.sort(alertList, new AlertComparator());

        for(i = 0; i< size();i++)
        {
            alertList.get(i).index=i;
        }
    }



    void delete(int alert_id)
    {
        int alert_index=findAlertIndexById(alert_id);
        if (alert_index>=0)
        {
            alertList.remove(alert_index);
            sortAndReindex(false);
            saveNeeded=true;
        }
    }


    /**
     * Returns the earliest time_start more than CLOCK_LAG/2 (150) after now, or 0 when there is
     * none; with now 1000 and starts 1100, 1200 and 1500 it returns 1200, as 1100 is not past
     * 1150.
     */
    long findNextFuture()
    {
        long t;
        long ret=0, now;
        now=Tools.getTime();
        for(Alert a :alertList)
        {
            t=a.time_start;
            if(t>now+Consts.CLOCK_LAG/2)
            {
                if(ret==0)
                    ret=t;
                else if(t<ret)
                    ret=t;
            }
        }
        return ret;
    }




    // =========================================================================================
    // Comparator to sort alert set - from newest.
    // =========================================================================================

    private class AlertComparator implements Comparator<Alert>
    {
        /**
         * Sorts by time_start descending, then id descending: starts 10 and 5 give -1, so the
         * first alert goes earlier; equal starts with ids 7 and 3 also give -1; equal start and id
         * give 0.
         */
        @Override
        public int compare(Alert a1, Alert a2)
        {
            int ret = 0;

            if (a1.time_start >= a2.time_start)
            {
                if (a1.time_start > a2.time_start)
                    ret = -1;
                else if (a1.id >= a2.id)
                {
                    if (a1.id > a2.id)
                        ret = -1;
                }
                else
                    ret = +1;
            }
            else
                ret = +1;

            return ret;
        }
    }

}
