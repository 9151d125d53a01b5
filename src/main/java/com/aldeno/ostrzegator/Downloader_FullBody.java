/*
 * Requests the full body of one message and returns it, after checking that the response, shaped
 * as id|body, echoes the requested id.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

import java.io.BufferedReader;
import java.util.concurrent.Callable;

class Downloader_FullBody extends Downloader implements Callable<String>{

    private final int messageId;
    static boolean useZip;

    public Downloader_FullBody(final Context context, boolean body_https, boolean body_post, int messageId){
        super(context, "body", "m="+messageId+"&l="+Settings.currentLangStr+"&z="+((useZip = Settings.getBool(context, Settings.OPT_FEED_USE_ZIP))?1:0), body_https, body_post);
        this.messageId = messageId;
    }

    @Override
    public String call() throws Exception{
        connect();
        BufferedReader in = downloadToBuffer(useZip);

        String s = in.readLine();
        StringBuilder body = new StringBuilder();
        while(s != null){body.append(s);body.append('\n');s = in.readLine();}
        s = body.toString().trim();
        int index1 = s.indexOf('|');
        // index1 > 0 needs at least one character before the first bar, so a response with no bar
        // or a leading bar throws.
        if(index1 > 0){
            int id = Tools.s2i(s.substring(0, index1), 0);
            if(id == messageId)return s.substring(index1+1);
            throw new Exception("Wrong messageId [requested: "+messageId+", got: "+id+"]");
        }
        else throw new Exception("Wrong full body ["+s+"]");
    }
}
