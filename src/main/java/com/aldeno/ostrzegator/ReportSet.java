/*
 * Keeps the list of reports ordered by ReportComparator, with each report's index field equal to
 * its list position. It persists the list in shared preferences under komunikatyReportsData, as a
 * header line followed by one line per report. Changes mark the set as needing a save, and
 * saveReportsToRepository writes only then. The list is null until reset, or until a load finds
 * stored data; get and size allow null, but addReport, addOrReplace and invalidateGeoCache need
 * the list to exist.
 */
package com.aldeno.ostrzegator;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ReportSet {
    private ArrayList<Report> reportList;
    private boolean saveNeeded=false;
    /**
     * Set by the push listener after a report is added or deleted.
     */
    boolean afterSaveCheckNeeded=false;

    void reset(){
        reportList=new ArrayList<>();
    }

    Report get(int i){
        return (reportList!=null && i>=0 && i<reportList.size())?reportList.get(i):null;
    }

    int size(){
        return (reportList==null)?0:reportList.size();
    }

   /**
    * Marks every report as unchecked, so the next isActive call on each report tests its area
    * against the current device location once.
    */
   void invalidateGeoCache(){
       for (Report report : reportList) {
           report.geo_cache = 0;
       }
   }

   int findReportIndexById(int id){
       for (int i=0; i<size(); i++) if (reportList.get(i).id==id) return i;
       return -1;
   }

    void addReport(Report newReport){
        newReport.index=reportList.size();
        reportList.add(newReport);
        saveNeeded=true;
    }


    void addOrReplace(Report newReport){
            boolean changed = false;
            int i = findReportIndexById(newReport.id);
            if (i >= 0) {
                // Reports are compared by their stored form. An identical report leaves the
                // existing object, and its cached area result, in place.
                if (!newReport.toRepositoryString().equals(reportList.get(i).toRepositoryString())) {
                    newReport.index=i;
                    reportList.set(i, newReport);
                    changed=true;
                }
            } else {
                addReport(newReport);
                changed=true;
            }
            // Sorting runs even when nothing changed, and it also refreshes every index.
            sortAndReindex(true);

            if (changed) saveNeeded=true;
    }

    void sortAndReindex(boolean sort){
        if (sort) Collections.sort(reportList, new ReportComparator());
        for (int i=0; i<size(); i++) reportList.get(i).index=i;
    }

    void delete(int report_id){
        int i=findReportIndexById(report_id);
        if (i>=0) {
            reportList.remove(i);
            // Removing an entry keeps the remaining order, so only the indexes need renumbering.
            sortAndReindex(false);
            saveNeeded=true;
        }
    }

    void loadReportsFromRepository(){
        ArrayList<Report> reportList_new=new ArrayList<>();
        // Loads only into an empty set, so reports already in memory are never replaced by the
        // stored copy.
        if (size()<=0) {
            String data=OstrzegatorApplication.settings.getString("komunikatyReportsData","");
            LineScanner ls=new LineScanner(data);
            // With nothing stored, the list is left as it was, possibly null.
            if (ls.hasNextLine()) {
                ls.skipNextLine(); //data struct version
                while (ls.hasNextLine()) {
                    Report newReport=new Report();
                    // Each parseRepository call consumes one line, so a line that fails to parse
                    // is dropped rather than stopping the loop.
                    if (newReport.parseRepository(ls)) reportList_new.add(newReport);
                }
                // Stored lines keep the order they were saved in, so they are numbered but not
                // sorted.
                for (int i=0; i<reportList_new.size(); i++) reportList_new.get(i).index=i;
                reportList=reportList_new;
                saveNeeded=false;
            }
        }
    }

    private String toRepositoryString(){
        String data_tmp;
        String data = Consts.REPOSITORY_VERSION + "|" + Tools.t2s(Tools.getTime() * 1000L);
        data_tmp="";
        for (int i=0; i<size(); i++) {
            Report report=get(i);
            data_tmp+="\n"+report.toRepositoryString();
            // Reports are gathered in a short buffer that moves into data once it passes
            // Consts.BEST_CONCAT_SIZE, so most appends copy the buffer rather than the whole
            // output.
            if (data_tmp.length()>Consts.BEST_CONCAT_SIZE) {
                data+=data_tmp;
                data_tmp="";
            }
        }
        if (data_tmp.length()>0) data+=data_tmp;
        return data;
    }

    void saveReportsToRepository(){
        // An empty list is written too, so reports deleted down to none stay deleted.
        if (!saveNeeded) return;

        String data=toRepositoryString();

        SharedPreferences.Editor settings_ed=OstrzegatorApplication.settings.edit();
        settings_ed.putString("komunikatyReportsData", data);
        // apply stores the edit in memory at once and writes it to disk in the background.
        settings_ed.apply();

        saveNeeded=false;
    }

    /**
     * Orders by signature, then title, then more points first. With equal texts, a report with 3
     * points against one with 0 gives 0 - 3 = -3, so the report with points comes first.
     */
    private class ReportComparator implements Comparator<Report> {
        @Override
        public int compare(Report report1, Report report2) {
            int r=report1.signature.compareTo(report2.signature);
            if (r==0) {
                r=report1.title.compareTo(report2.title);
                if (r==0) r=report2.place_geopoints_cnt-report1.place_geopoints_cnt; //z geopointami na początku
            }
            return r;
        }
    }
}
