/*
 * Handles Firebase Cloud Messaging data messages sent to topics starting with
 * /topics/ostrzegator-, and decompresses each payload with Tools.decompressFCM. The payload is
 * pipe-separated text whose first element joins an action letter, A to add or D to delete, with a
 * version number. A payload is acted on only when that version equals Consts.PUSH_VERSION. Alerts,
 * reports and categories are then merged into or removed from OstrzegatorData. After an alert or
 * report change, an alarm is scheduled through OstrzegatorApplication.setAlarm.
 */
package com.aldeno.ostrzegator;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class Service_FCMListener extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from=remoteMessage.getFrom();
        Map data=remoteMessage.getData();

        if (from.startsWith("/topics/ostrzegator-")){
            String message;
            // Only one key is handled per message: m for an alert, r for a report, or c for a
            // category, checked in that order.
            if ((message=(String)data.get("m"))!=null) {
                parseMsgMessage(Tools.decompressFCM(this, message));
            } else {
                if ((message = (String) data.get("r")) != null) {
                    parseMsgReport(Tools.decompressFCM(this, message));
                } else {
                    if ((message = (String) data.get("c")) != null) {
                        parseCatMessage(Tools.decompressFCM(this, message));
                    }
                }
            }
        }
    }

    private void parseCatMessage(String msg){
        // Sets up application state before the shared data is touched.
        OstrzegatorApplication.init(this);
        String[] elems=msg.split("\\|");

        // Stored categories are loaded first, so a pushed category joins the saved set instead of
        // an empty one.
        if (OstrzegatorData.categorySetEmpty()) OstrzegatorData.loadCategoriesFromRepository();

        int ecnt=0;

        // The first element joins action and version, so A3 gives version 3 once the letter is
        // dropped.
        int push_version=Tools.s2i(elems[ecnt++].substring(1),0);
        if (push_version==Consts.PUSH_VERSION){

            if (msg.charAt(0)=='A'){
                Category category=new Category();
                if (category.parse(this, elems, true)){
                    OstrzegatorData.addOrReplaceCategory(category);
                    OstrzegatorApplication.lastDataDownload=Tools.getTime();
                    OstrzegatorApplication.lastDownloadStatus=2;
                    OstrzegatorApplication.storeOtherStuffToRepository();
                }
            }else if (msg.charAt(0)=='D'){
                // The id of the category to delete is the second element, with -1 when it cannot
                // be read. The download time is recorded only when a category was actually
                // removed.
                if (OstrzegatorData.deleteCategory(Tools.s2i(elems[ecnt++],-1))) {
                    OstrzegatorApplication.lastDataDownload=Tools.getTime();
                    OstrzegatorApplication.lastDownloadStatus=2;
                    OstrzegatorApplication.storeOtherStuffToRepository();
                }

            }
        }
    }

    private void parseMsgMessage(String msg){
        OstrzegatorApplication.init(this);
        String[] elems=msg.split("\\|");
        int ecnt=0;

        int push_version=Tools.s2i(elems[ecnt++].substring(1),0);
        if (push_version==Consts.PUSH_VERSION){

            if (msg.charAt(0)=='A'){
                Alert newAlert=new Alert();
                if (newAlert.parseGCM(elems)){
                    // Stored data is loaded only after the alert parses, so the alert is merged
                    // with what is saved rather than replacing it.
                    OstrzegatorData.loadDataIfEmpty();
                    OstrzegatorData.addOrReplaceAlert(newAlert);
                    OstrzegatorApplication.lastDataDownload=Tools.getTime();
                    OstrzegatorApplication.lastDownloadStatus=2;
                    OstrzegatorApplication.storeOtherStuffToRepository();

                    // A check after saving is flagged only when the new alert is active now; the
                    // alarm is scheduled in every case.
                    if (newAlert.isActive(true,0,Tools.getTime())) OstrzegatorData.alertSet.afterSaveCheckNeeded=true;
                    OstrzegatorApplication.setAlarm(this, Tools.getTime()+5, 3);
                }
            }else if (msg.charAt(0)=='D'){
                OstrzegatorData.loadDataIfEmpty();
                OstrzegatorData.deleteAlert(Tools.s2i(elems[ecnt++],-1));
                OstrzegatorApplication.setAlarm(this, Tools.getTime()+5, 3);
            }
        }
    }

    private void parseMsgReport(String msg){
        OstrzegatorApplication.init(this);

        String[] elems=msg.split("\\|");

        int ecnt=0;
        int push_version=Tools.s2i(elems[ecnt++].substring(1),0);
        if (push_version==Consts.PUSH_VERSION){

            if (msg.charAt(0)=='A'){
                Report newReport=new Report();
                if (newReport.parseGCM(elems)) {
                    OstrzegatorData.loadDataIfEmpty();
                    OstrzegatorData.addOrReplaceReport(newReport);
                    OstrzegatorApplication.lastDataDownload = Tools.getTime();
                    OstrzegatorApplication.lastDownloadStatus = 2;
                    OstrzegatorApplication.storeOtherStuffToRepository();

                    // Unlike an alert, a report push always flags the check, whether or not the
                    // report is active.
                    OstrzegatorData.reportSet.afterSaveCheckNeeded=true;
                    OstrzegatorApplication.setAlarm(this, Tools.getTime()+5, 3);
                }
            }else if (msg.charAt(0)=='D'){
                OstrzegatorData.loadDataIfEmpty();
                // The id of the report to delete is the second element, with -1 when it cannot be
                // read.
                OstrzegatorData.deleteReport(Tools.s2i(elems[ecnt++],-1));
                OstrzegatorData.reportSet.afterSaveCheckNeeded=true;
                OstrzegatorApplication.setAlarm(this, Tools.getTime()+5, 3);
            }
        }
    }

}
