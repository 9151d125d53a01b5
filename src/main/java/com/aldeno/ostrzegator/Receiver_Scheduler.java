/*
 * Receives a repeating exact wake-up alarm and does periodic housekeeping before arming the next
 * one. On each alarm it handles deferred messages whose start time has passed, drops shown
 * notifications that are no longer active, starts a feed download, and schedules the next alarm.
 * The next alarm is the earlier of the housekeeping timeout and the earliest deferred start. The
 * pending alarm time is persisted in "config/nextAlarm", and setAlarm only moves it earlier unless
 * the stored value is missing or already past. The download reports back through
 * callback_onTaskFinished, which needs the context saved by onReceive.
 */
package com.aldeno.ostrzegator;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Receiver_Scheduler extends BroadcastReceiver implements TaskRunner.TaskFinishedListener<String> {
	/**
	 * Log tag passed to Tools.ERR.
	 */
	private static final String whereLog = "RSch";
	/**
	 * Runs the feed download started in onReceive; completion is reported to
	 * callback_onTaskFinished on this instance.
	 */
	private final TaskRunner<String> taskRunner = new TaskRunner<>();
	/**
	 * Saved by onReceive because the task callback receives no context of its own.
	 */
	private Context context;

	/**
	 * Created once per process and reused, so every setAlarm call hands AlarmManager the same
	 * intent and replaces the previous alarm rather than adding one.
	 */
	private static PendingIntent pendingIntent;

	// The older version's task slot (0..3) for the next alarm, set by OstrzegatorApplication.setAlarm.
	static int whatToDo;


	@Override
	public void callback_onTaskFinished(int taskId, String result, Exception exception)
	{
		// The flag is cleared whether the task produced a result or an exception, so the
		// in-progress setting cannot stay true after any outcome of the download.
		if (taskId == Const.TASK_DOWNLOAD_FEED)								// pobranie mogło się nie udać
			Settings.setBool(context, Settings.OPT_FULL_DOWNLOAD_IN_PROGRESS, false);
	}



	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context == null) return;
		this.context = context;

		// sprawdź odroczone komunikaty i zaplanuj następny alarm
		long nextAlarm = checkFutures(context);

		// sprawdź, czy powiadomienia o aktualnie aktywnych komunikatach są nadal prawidłowe
		checkNotifications(context, null, null, null, null, null, Settings.getInt(context, Settings.OPT_SHOW_MESSAGES_LOCATED));

		// Asynchronous; the outcome arrives later through callback_onTaskFinished.
		Repository.feedDownload(context, false, taskRunner, this);

		// With 0 stored, setAlarm below takes the given moment as-is instead of keeping an earlier
		// stored time.
		saveNextAlarmTime(context, 0L);

		// When no deferred message is pending, checkFutures returns a far-future value, so the
		// housekeeping timeout wins; a deferred start sooner than that timeout wins instead.
		setAlarm(context, Math.min(System.currentTimeMillis() + Const.TIMER_HOUSEKEEPING_TIMEOUT, nextAlarm));
	}



	/**
	 * Arms the alarm for the earlier of the stored time and moment. For example, with now=3000,
	 * stored 5000 and moment 7000, it keeps 5000; with stored 2000 (past) or 0, it uses 7000; with
	 * moment 4000, it uses 4000.
	 */
	static public void setAlarm(Context context, long moment)
	{
		long nextAlarm = loadNextAlarmTime(context);

		if (nextAlarm == 0L || nextAlarm <= System.currentTimeMillis())
			nextAlarm = moment;

		if (moment <= nextAlarm)
			nextAlarm = moment;

		// Saved before the AlarmManager check, so the time is persisted even when no alarm can be
		// set.
		saveNextAlarmTime(context, nextAlarm);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null)
		{
			Tools.ERR(context, whereLog, "setAlarm() - Alarm manager NULL", null);
			return;
		}

		if (pendingIntent == null)
		{
			Intent intentAlarm = new Intent(context, Receiver_Scheduler.class);
			intentAlarm.setAction("com.aldeno.ostrzegator.ALARM_ACTION");
			pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
		}

		// On API 23 and later, setExactAndAllowWhileIdle lets the alarm fire in Doze idle mode;
		// older versions only have setExact.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
		else
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
	}



	static long loadNextAlarmTime(Context context)
	{
		// The file text is trimmed before parsing, with 0L passed as the fallback value, which
		// setAlarm treats as no stored alarm.
		return Tools.s2l(Tools.loadStringFromFile(context, "config/nextAlarm").trim(), 0L);
	}
	static void saveNextAlarmTime(Context context, long alarm)
	{
		Tools.saveStringToFile(context, "config/nextAlarm", "" + alarm, false);
	}



	/**
	 * Walks the persisted "messagesFuture" ids. Messages still in the future only contribute their
	 * start time; the others are removed from the set and, if active, notified. Returns the
	 * earliest remaining start in milliseconds.
	 */
	static long checkFutures(Context context)
	{
		boolean showNotifications = Settings.getBool(context, Settings.OPT_SHOW_NOTIFICATIONS);

		Repository repository = new Repository();
		repository.loadFromFiles(context, true, showNotifications, false, true);

		IdSet idFutures = new IdSet(context, "messagesFuture", true);

		Settings.ensureLanguageLoaded(context);
		Places places = new Places(context);
		Filters filters = new Filters(context);
		IdSet categories = new IdSet(context, "categoriesSelected", true);
		// Filled by isActive during this pass and merged into the stored "messagesLocated" set
		// after the loop.
		IdSet currentLocatedMessages = new IdSet();
		IdSet locatedMessages = new IdSet(context, "messagesLocated", true);
		IdSet readMessages = new IdSet(context, "messagesRead", true);
		int showLocated = Settings.getInt(context, Settings.OPT_SHOW_MESSAGES_LOCATED);

		int weekDay = Tools.getWeekDay();
		int hour = Tools.getHour();
		// small enough that multiplying by 1000 does not overflow
		long earliestTime = Tools.never();

		GeoPoint devLocation = null;
		// Device location is only fetched when the app is not limited to saved places; otherwise
		// null is passed to isActive.
		if (!Settings.getBool(context, Settings.OPT_ONLY_PLACES))
		{
			devLocation = new GeoPoint();
			Receiver_Location.getDevLocation(context, devLocation);
		}

		for (int id : idFutures.getSet())
		{
			Message m = repository.getMessageById(id);
			// Ids with no message in the repository are skipped and stay in the persisted set.
			if (m == null) continue;

			if (m.isFuture(System.currentTimeMillis() / 1000L))
			{
				if (m.timeStart < earliestTime) earliestTime = m.timeStart;
			}
			else
			{
				// The start time has passed, so the id leaves the persisted set before any
				// notification is shown.
				IdSet.remove_atomic(context, "messagesFuture", id);

				if (showNotifications)
				{
					boolean wasRead = readMessages.contains(m.messageId);
					if (m.isActive(places, filters, weekDay, hour, System.currentTimeMillis() / 1000L, categories, null, -1, devLocation, currentLocatedMessages, locatedMessages, wasRead, showLocated))
					{
						Category c = repository.getCategoryById(m.categoryId);
						// A notification needs the category name, so messages with an unknown
						// category are not notified.
						if (c != null) Tools.showNotification(context, m, c.getName());
					}
				}
			}
		}

		if (currentLocatedMessages.size() > 0)
			IdSet.addAll_atomic(context, "messagesLocated", currentLocatedMessages);

		// Message times are in seconds; for example, an earliest start of 1000 s becomes 1,000,000
		// ms for AlarmManager.
		return earliestTime * 1000L;
	}



	/**
	 * Re-evaluates every notification listed in "currentNotifications" and removes those whose
	 * stored message is no longer active. Null arguments are loaded from files, but only when at
	 * least one notification exists.
	 */
	static void checkNotifications(Context context, Places places, Filters filters, IdSet categories, IdSet locatedMessages, GeoPoint devLocation, int showLocated)
	{
		try
		{
			IdSet notifications = new IdSet(context, "currentNotifications", true);
			long now = System.currentTimeMillis() / 1000L;
			int weekDay = Tools.getWeekDay();
			int hour = Tools.getHour();

			// wczytaj pliki, jeżeli nie zrobili tego rodzice
			//
			IdSet deletedMessages = null;
			if (notifications.size() > 0)
			{
				if (places == null)
				{
					places = new Places();
					places.loadFromFile(context);
				}
				if (filters == null)
				{
					filters = new Filters();
					filters.loadFromFile(context);
				}
				// Always loaded from its file here, because callers have no parameter for it.
				deletedMessages = new IdSet(context, "messagesDeleted", true);
				if (categories == null)
					categories = new IdSet(context, "categoriesSelected", true);
				if (locatedMessages == null)
					locatedMessages = new IdSet(context, "messagesLocated", true);

				if (devLocation == null)
				{
					devLocation = new GeoPoint();
					Receiver_Location.getDevLocation(context, devLocation);
				}
			}

			// sprawdź każde powiadomienie z listy
			//
			boolean hasRemoved = false;
			for (int id : notifications.getSet())
			{
				String line = Tools.loadOneLineFromFile(context, "notifications/" + id);
				// An empty line, from a missing or empty stored copy, leaves the id in the set
				// untouched.
				if (line.length() > 0)
				{
					Message m = new Message();
					// The stored copy is a single line of '|'-separated fields; the pipe is
					// escaped because split takes a regex.
					m.parse(context, line.split("\\|"), false);

					// Null is passed for the located-message collector, so this check records
					// nothing; wasRead is passed as false.
					if (! m.isActive(places, filters, weekDay, hour, now, categories, deletedMessages, -1, devLocation, null, locatedMessages, false, showLocated))
					{
						// The shown notification, its id in the set and its stored copy are
						// removed together so they stay consistent.
						Tools.hideNotifications(context, id);
						IdSet.remove_atomic(context, "currentNotifications", id);
						Tools.removeFile(context, "notifications/" + id);
						hasRemoved = true;
					}
				}
			}

			// Widgets are refreshed once after the loop, and only if something was removed.
			if (hasRemoved)
				Receiver_Widget.updateWidgets((Application)context.getApplicationContext());
		}
		catch (Exception ex)
		{
			// Any exception ends the loop early and is only logged.
			Tools.ERR(context, whereLog, "checkNotifications() - Cannot check notifications", ex);
		}
	}
}
