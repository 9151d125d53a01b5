package com.aldeno.ostrzegator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver_PowerConnection extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The power state is read on demand; a new listening mode is picked for it.
        if (ApplicationState.isForeground())
            Receiver_Location.startListeningForeground(context, false);
        else
            Receiver_Location.startListeningBackground(context);
   }
 }
