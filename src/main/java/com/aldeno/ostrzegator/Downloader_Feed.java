/*
 * Builds a full-feed request from the current language, the zip option and the categoriesSelected
 * and messagesToSend id sets, then call() reads the response line by line. The response holds a
 * version, a language, push queue counters, and category, report category and message lists.
 * Everything is parsed before the repository locks are taken, so a malformed response throws
 * before any file changes. The constructor must run first, because it sets the static useZip that
 * call() reads.
 */
package com.aldeno.ostrzegator;

import android.app.Application;
import android.content.Context;

import java.io.BufferedReader;
import java.util.concurrent.Callable;

class Downloader_Feed extends Downloader implements Callable<String>{

    /**
     * Shared by every instance: each constructor overwrites it, and call() decodes with whatever
     * the latest constructor stored.
     */
    static boolean useZip;

    public Downloader_Feed(final Context context, boolean feed_https, boolean feed_post, boolean initFeed){
        // initFeed asks for every category with c=ALL; otherwise c carries the categoriesSelected
        // set after a colon.
        super(context, "feed", "v="+Const.FEED_VERSION+"&l="+Settings.currentLangStr+"&z="+((useZip = Settings.getBool(context, Settings.OPT_FEED_USE_ZIP))?1:0)+"&x="+Tools.getUrlXParam(context) + (initFeed? "&c=ALL" : "&c=:"+ IdSet.getAsStringAndClear_atomic(context, "categoriesSelected", true, false)) + "&i="+ IdSet.getAsStringAndClear_atomic(context, "messagesToSend", false, true), feed_https, feed_post);
    }

    @Override
    public String call() throws Exception{
        connect();
        String s;
        BufferedReader in = downloadToBuffer(useZip);

        s = in.readLine();//feed version
        if(Tools.s2i(s, 0) != Const.FEED_VERSION) throw new Exception("Wrong feed version ["+s+"]");

        s = in.readLine();//language
        if(!s.equals(Settings.currentLangStr)) throw new Exception("Wrong language ["+s+"]");

        int[] pushQueueNumber,pushQueueCounter;
        s = in.readLine();//number of push queue counters
        // A missing count line or a non-numeric one throws here, ending the download.
        int size = Integer.parseInt(s.trim());
        pushQueueNumber = new int[size];
        pushQueueCounter = new int[size];
        for(int i=0;i<size;i++){
            s = in.readLine();
            if(s == null) throw new Exception("Missing PUSH queue counters ("+i+")");
            String[] ss = s.split("\\|");
            if(ss.length != 3) throw new Exception("Wrong push counter info ["+s+"]");
            // Counters for another language are skipped, leaving zeros at that index.
            if(ss[0].equals(Settings.currentLangStr)){
                pushQueueNumber[i] = Tools.s2i(ss[1], 0);
                pushQueueCounter[i] = Tools.s2i(ss[2], 0);
            }
        }

        String[] categories = downloadToStringArray(in, "category");
        String[] reportCategories = downloadToStringArray(in, "report category");
        String[] messages = downloadToStringArray(in, "message");

        Repository r = new Repository();
        // r is filled before the writes below, and afterFeed receives it once they are done.
        r.loadFromFiles(context, true, false,false,true);

        Locks.lock(context, "fileRepository");Locks.lock(context, "pushQueue");
        try{
            for(int i=0;i<size;i++)//push queue
                Tools.saveStringToFile(context, "repository/pushQueue_"+pushQueueNumber[i], ""+pushQueueCounter[i]+"|"+System.currentTimeMillis()+"|", false);//zapisz licznik do kolejki
            Tools.saveStringArrayToFile(context, categories, "repository/categories", false);Tools.removeFile(context,"repository/categoriesUpdates");//remember downloaded stuff, drop pending updates
            Tools.saveStringArrayToFile(context, reportCategories, "repository/reportCategories", false);Tools.removeFile(context,"repository/reportCategoriesUpdates");
            // Also drops messagesDownload, the file Downloader_PartialFeed writes, so partial-feed
            // results do not survive a full feed.
            Tools.saveStringArrayToFile(context, messages, "repository/messages", false);Tools.removeFile(context,"repository/messagesUpdates");Tools.removeFile(context,"repository/messagesDownload");
            Tools.saveStringToFile(context, "repository/updateTime", ""+ System.currentTimeMillis(), false);
        }finally {Locks.unlock(context, "pushQueue");Locks.unlock(context, "fileRepository");}

        // The config lock is taken only after both repository locks are released, so the two
        // groups are never held together.
        Locks.lock(context, "config");
        try{ Tools.saveStringToFile(context, "config/lastFeed", ""+ System.currentTimeMillis(), false); }
        finally {Locks.unlock(context, "config");}

        Repository.afterFeed(context, r, true);

        Receiver_Widget.updateWidgets((Application) context.getApplicationContext());

        return "ok";
    }
}
