/*
 * Service for the widget list that returns a new WidgetRemoteViewsFactory built with the
 * application context.
 */
package com.aldeno.ostrzegator;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class Receiver_WidgetList extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return(new WidgetRemoteViewsFactory(getApplicationContext()));
	}
}
