/*
 * Downloads an image from a URL on the calling thread, decodes it, and posts it to the ImageView
 * on the UI thread, showing the view only on success.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

class Downloader_Image implements Callable<String>{

    final Activity context;
    final String imageUrl;
    final ImageView imageView;

    public Downloader_Image(Activity context, String imageUrl, ImageView imageView){
        this.context = context;
        this.imageUrl = imageUrl;
        this.imageView = imageView;
    }

    @Override
    public String call(){
        try{
            InputStream in = new URL(imageUrl).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            if(bmp == null) throw new Exception("null image");

            context.runOnUiThread(()->{
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bmp);
            });
        }catch(Exception|Error e){
            context.runOnUiThread(()-> imageView.setVisibility(View.GONE));
            return "ERROR";
        }
        return "OK";
    }
}
