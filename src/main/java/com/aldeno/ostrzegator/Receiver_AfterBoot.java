/*
 * After a boot-completed broadcast, schedules the scheduler alarm one minute ahead and starts
 * background location listening.
 */
package com.aldeno.ostrzegator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_AfterBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // endsWith accepts any action ending in BOOT_COMPLETED.
        if (intent.getAction().endsWith("BOOT_COMPLETED")) {
            Receiver_Scheduler.setAlarm(context, System.currentTimeMillis() + 60000L);
            Receiver_Location.startListeningBackground(context);
        }
    }
}
