package com.aldeno.ostrzegator;

import android.app.Application;

public class OApplication extends Application
{
	@Override
	public void onCreate()
	{
		// Sets up ApplicationState before the framework's onCreate runs.
		ApplicationState.init(this);
		super.onCreate();
	}
}
