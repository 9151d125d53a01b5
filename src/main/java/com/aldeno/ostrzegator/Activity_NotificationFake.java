/*
 * Runs when the user taps a notification: it clears notifications, writes "1" to a config flag
 * file under a named lock, then brings back or starts the message list and finishes.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Otwiera listę wiadomości kiedy użytkownik kliknie na powiadomienie

public class Activity_NotificationFake extends Activity 
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Tools.hideNotifications(this,0);
        Locks.lock(this,"fromNotification");
        try
        {
            Tools.saveStringToFile(this, "config/fromNotification", "1",false);
        }
        finally
        {
            // The finally block releases the lock even if the write throws.
            Locks.unlock(this,"fromNotification");
        }

        if (!ApplicationState.goBackToActivity(this, "Activity_MessageList")) startActivity(new Intent(this, Activity_MessageList.class));
        finish();
    }
}
