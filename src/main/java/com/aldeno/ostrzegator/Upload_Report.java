package com.aldeno.ostrzegator;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

class Upload_Report
extends Downloader
implements Callable<String>
{
  private final String reportStr;

  /**
    Sends report string to the server.<br>
    Report string is stored in object, so it can be returned for resending when upload fails.
  */
  public Upload_Report(Context context, boolean useHttps, boolean post, String report)
  {
    // The report is kept separately because the request parameter is built with the "a=" prefix.
    super(context, "rans", "a="+report, useHttps, post);
    this.reportStr = report;
  }

  /**
   Uploads report and checks up result.
   @return null if OK or text to be resend if failed
  */
  @Override
  public String call()
  {
    try {
      connect();
      // Success needs the first response line, after trimming, to equal "ok". An empty response
      // gives a null line, which throws here and leads to the resend path.
      if(new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)).readLine().trim().equals("ok"))
        return null; //everything is OK
      // Thrown only to reach the common failure return below.
      throw new Exception("error"); //bad response
    } catch(Exception e) {
    } finally {
      if(conn != null) conn.disconnect();
    }
    return this.reportStr; //return string to be resend
  }
}
