package com.aldeno.ostrzegator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_AfterBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // endsWith also accepts other actions ending in BOOT_COMPLETED, such as
        // LOCKED_BOOT_COMPLETED.
        if (intent.getAction().endsWith("BOOT_COMPLETED")) {
            OstrzegatorApplication.init(context);
            // The two alarms are staggered: 0 fires at +60 and 1 at +90.
            OstrzegatorApplication.setAlarm(context,Tools.getTime() + 60L,0);
            OstrzegatorApplication.setAlarm(context,Tools.getTime() + 90L,1);
        }
    }
}
