package com.aldeno.ostrzegator;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

public class OApplication extends Application
{
	@Override
	public void onCreate()
	{
		// Sets up ApplicationState before the framework's onCreate runs.
		ApplicationState.init(this);
		super.onCreate();
		// From Android 8.0 these broadcasts reach no receiver declared in the manifest.
		IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		power.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(new Receiver_PowerConnection(), power);
	}
}
