/*
 * Fetches only the messages named in missingMessages: the response holds push queue counters and
 * then a message list, with no version or language header to check. As in the full feed,
 * everything is parsed before the repository and push queue locks are taken. After that, counters
 * and messages are written, and Repository.afterFeed runs with false instead of true, followed by
 * a widget refresh.
 */
package com.aldeno.ostrzegator;

import android.app.Application;
import android.content.Context;

import java.io.BufferedReader;
import java.util.concurrent.Callable;

class Downloader_PartialFeed extends Downloader implements Callable<String>{

    static boolean useZip;

    public Downloader_PartialFeed(Context context, String missingMessages, boolean feed_https, boolean feed_post){
        // missingMessages goes into the c parameter as given, with no colon prefix, unlike the
        // full feed's category list.
        super(context, "pfeed", "v="+Const.FEED_VERSION+"&l="+Settings.currentLangStr+"&z="+((useZip = Settings.getBool(context, Settings.OPT_FEED_USE_ZIP))?1:0)+"&x="+Tools.getUrlXParam(context) + "&c="+missingMessages, feed_https, feed_post);
    }

    @Override
    public String call() throws Exception{
        String[] messagesdownload;
        connect();
        BufferedReader in = downloadToBuffer(useZip);

        String s;
        int[] pushQueueNumber,pushQueueCounter;
        s = in.readLine();//number of push queue counters
        // If the count line is missing, trim() throws; if it is not a number, parseInt throws;
        // either way nothing is saved.
        int size = Integer.parseInt(s.trim());
        pushQueueNumber = new int[size];
        pushQueueCounter = new int[size];
        for(int i=0;i<size;i++){
            s = in.readLine();
            if(s == null) throw new Exception("Missing PUSH queue counters ("+i+")");
            String[] ss = s.split("\\|");
            if(ss.length != 3) throw new Exception("Wrong push counter info ["+s+"]");
            // Entries for another language stay zero.
            if(ss[0].equals(Settings.currentLangStr)){
                pushQueueNumber[i] = Tools.s2i(ss[1], 0);
                pushQueueCounter[i] = Tools.s2i(ss[2], 0);
            }
        }

        // The list is written to messagesDownload, which a later full feed deletes.
        messagesdownload = downloadToStringArray(in, "missing message");

        Repository r = new Repository();
        r.loadFromFiles(context, true,false,false,true);

        Locks.lock(context, "fileRepository");Locks.lock(context, "pushQueue");
        try{
            for(int i=0;i<size;i++)//push queue
                Tools.saveStringToFile(context, "repository/pushQueue_"+pushQueueNumber[i], ""+pushQueueCounter[i]+"|"+System.currentTimeMillis()+"|", false);//zapisz licznik do kolejki

            Tools.saveStringArrayToFile(context, messagesdownload, "repository/messagesDownload", true);//remember downloaded stuff

            if(messagesdownload.length>0)//assume new messages arrived
                Tools.saveStringToFile(context, "repository/updateTime", ""+ System.currentTimeMillis(), false);
        }finally {Locks.unlock(context, "pushQueue");Locks.unlock(context, "fileRepository");}

        Repository.afterFeed(context, r, false);

        Receiver_Widget.updateWidgets((Application) context.getApplicationContext());
        return "ok";
    }
}
