/*
 * Follows the app's own activities through lifecycle callbacks, keeping two parallel static lists,
 * names and instances, that always share indexes and mirror the back stack from bottom to top.
 * Resuming an activity appends it or trims everything above it, destruction removes it, and
 * pausing or resuming switches Receiver_Location between background and foreground listening. init
 * must run once with the Application before isForeground can report true. goBackToActivity
 * finishes the entries above a named activity and brings that one to the front.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

class ApplicationState implements Application.ActivityLifecycleCallbacks {
	private static ApplicationState instance = null;
	static final ArrayList<String> activityNames = new ArrayList<>();
	static final ArrayList<Activity> activityContexts = new ArrayList<>();
	
	public static void init(Application context) {
		if(instance == null) {
			context.registerActivityLifecycleCallbacks(instance = new ApplicationState());
		}
	}
	
	private boolean foreground = false;
	
	public static boolean isForeground() {
		return instance != null && instance.foreground;
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	
	@Override
	public void onActivityStarted(Activity activity) {}
	
	@Override
	public void onActivityResumed(Activity activity) {
		String name = activity.getClass().getName();
		// Classes outside the package or not named Activity_ are ignored, so they neither set the
		// foreground flag nor touch the lists; the prefix com.aldeno.ostrzegator. is 23
		// characters, which is why substring(23) leaves the Activity_ name.
		if(!name.startsWith("com.aldeno.ostrzegator.Activity_")) {
			return;
		}
		//Strip the package prefix, leaving "Activity_..."
		String activityName = name.substring(23);
		foreground = true;
			int activityIndex = activityNames.indexOf(activityName);
			if(activityIndex < 0) {
				activityNames.add(activityName);
				activityContexts.add(activity);
			} else {
				//Returning to an activity already on the stack - drop everything above it
				if(activityNames.size() > activityIndex + 1) {
					// With [Activity_Intro, Activity_MessageList, Activity_Place], resuming
					// Activity_MessageList (index 1) clears index 2 onward in both lists, leaving
					// two entries.
					activityNames.subList(activityIndex + 1, activityNames.size()).clear();
					activityContexts.subList(activityIndex + 1, activityContexts.size()).clear();
				}
			}
		// The intro screen starts no location listening, and only the message list passes true.
		if(!activityName.equals("Activity_Intro")) {
			Receiver_Location.startListeningForeground(activity, activityName.equals("Activity_MessageList"));
		}
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
		String name = activity.getClass().getName();
		if(name.startsWith("com.aldeno.ostrzegator.Activity_")) {
			String activityName = name.substring(23);
		}
		// Runs for every paused activity, unfiltered, so between one activity pausing and the next
		// resuming the app counts as in the background.
		foreground = false;
		Receiver_Location.startListeningBackground(activity);
	}
	
	@Override
	public void onActivityStopped(Activity activity) {}
	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	
	@Override
	public void onActivityDestroyed(Activity activity) {
		// Looked up by instance rather than by name, so only the exact destroyed activity is
		// removed.
		int activityIndex = activityContexts.indexOf(activity);
		if(activityIndex >= 0) {
			activityNames.remove(activityIndex);
			activityContexts.remove(activityIndex);
		}
	}
	
	public static boolean isActivityOnTop(String activityName) {
		return isForeground() && activityNames.size() > 0 && activityNames.get(activityNames.size() - 1).equals(activityName);
	}
	
	public static boolean goBackToActivity(Context context, String activityName) {
		try {
			int activityIndex = activityNames.indexOf(activityName);
			if(activityIndex < 0) {
				return false;
			}
			// Finishes from the top down to just above the target; the lists shrink later, as
			// onActivityDestroyed fires for each one.
			for(int i = activityNames.size() - 1; i > activityIndex; i --) {
				activityContexts.get(i).finish();
			}
			// REORDER_TO_FRONT brings a running instance of the target's class forward instead of
			// stacking a new one.
			Intent intent = new Intent(context, activityContexts.get(activityIndex).getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		} catch(Exception e) {
			// An index that has gone stale or a failed start reports false rather than throwing.
			return false;
		}
		return true;
	}
}
