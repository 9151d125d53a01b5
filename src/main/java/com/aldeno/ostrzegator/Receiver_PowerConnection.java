package com.aldeno.ostrzegator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_PowerConnection extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialise first, because the receiver may run in a fresh process. Any other action
        // leaves isCharging unchanged but still reschedules alarm 1.
        OstrzegatorApplication.init(context);
        String action = intent.getAction();
        if (action.equals(android.content.Intent.ACTION_POWER_CONNECTED))
            OstrzegatorApplication.isCharging = true;
        else if (action.equals(android.content.Intent.ACTION_POWER_DISCONNECTED))
            OstrzegatorApplication.isCharging = false;

        OstrzegatorApplication.setAlarm(context,Tools.getTime() + 10L,1);
   }
 }
