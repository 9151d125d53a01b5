/*
 * Home-screen widget provider that lists unread active messages. An update broadcast reaches
 * onReceive, which copies widget settings into static fields (getSetting), rebuilds the static
 * sorted message list (setMessages) and signals that list data changed. super.onReceive then
 * dispatches to onUpdate, which builds each widget's frame from those fields: the header variant,
 * colours, click targets and the unread count. updateWidgets lets other code trigger that
 * broadcast.
 */
package com.aldeno.ostrzegator;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class Receiver_Widget extends AppWidgetProvider
{
	/**
	 * Rebuilt by setMessages while holding this list's own lock; its size is the unread count
	 * shown in the header.
	 */
	static final ArrayList<Message> messages = new ArrayList<>();

	/**
	 * Cached across broadcasts and reloaded only when empty or when the saved repository update
	 * time changes.
	 */
	static private final Repository repository = new Repository();


	/**
	 * Filled by getSetting; until it runs, they hold the Java defaults false and 0.
	 */
	static boolean showLevels;
	static boolean showPlace;
	static boolean showAbstract;
	static boolean showLogo;
	static boolean openApp;
	static int headerSize;
	static int placeSize;
	static int titleSize;
	static int colorBackground;
	static int colorFrame;
	static int colorHeader;
	static int colorPlace;
	static int colorTitle;
	static boolean headerBold;
	static boolean headerCond;
	static boolean placeBold;
	static boolean placeCond;
	static boolean titleBold;
	static boolean titleCond;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		for (int widgetId : appWidgetIds)
		{
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

			Intent svcIntent = new Intent(context, Receiver_WidgetList.class);
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// The data URI carries the extras, which makes each widget's intent distinct under
			// Intent.filterEquals, so each widget gets its own list adapter.
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
			views.setRemoteAdapter(R.id.Widget_list, svcIntent);

			// The layout has one header TextView for each bold/condensed combination; only the
			// chosen one is made visible below.
			int idHeader = selectView(headerBold, headerCond, R.id.Widget_headerNormal, R.id.Widget_headerBold, R.id.Widget_headerCond, R.id.Widget_headerBoldCond);

			views.setViewVisibility(R.id.Widget_headerBoldCond, idHeader == R.id.Widget_headerBoldCond ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.Widget_headerBold, idHeader == R.id.Widget_headerBold ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.Widget_headerCond, idHeader == R.id.Widget_headerCond ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.Widget_headerNormal, idHeader == R.id.Widget_headerNormal ? View.VISIBLE : View.GONE);

			views.setTextViewTextSize(idHeader, TypedValue.COMPLEX_UNIT_PT, headerSize);

			views.setInt(R.id.Widget_layout, "setBackgroundColor", colorBackground);
			// Tints the settings icon with the header text colour.
			views.setInt(R.id.Widget_settings, "setColorFilter", colorHeader);
			views.setTextColor(idHeader, colorHeader);
			views.setInt(R.id.Widget_frameTop, "setBackgroundColor", colorFrame);
			views.setInt(R.id.Widget_frameBottom, "setBackgroundColor", colorFrame);
			views.setInt(R.id.Widget_frameLeft, "setBackgroundColor", colorFrame);
			views.setInt(R.id.Widget_frameRight, "setBackgroundColor", colorFrame);

			// Picks the target for taps on list rows (template), both logos and the header.
			if (openApp)
			{
				Intent activityIntent = new Intent(context, Activity_NotificationFake.class);
				PendingIntent activityShowPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
				views.setPendingIntentTemplate(R.id.Widget_list, activityShowPendingIntent);
				views.setOnClickPendingIntent(R.id.Widget_logo, activityShowPendingIntent);
				views.setOnClickPendingIntent(R.id.Widget_dummyLogo, activityShowPendingIntent);
				views.setOnClickPendingIntent(idHeader, activityShowPendingIntent);
			}
			else
			{
				Intent aboutIntent = new Intent(context, Activity_About.class);
				PendingIntent aboutPendingIntent = PendingIntent.getActivity(context, 0, aboutIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				views.setPendingIntentTemplate(R.id.Widget_list, aboutPendingIntent);
				views.setOnClickPendingIntent(R.id.Widget_logo, aboutPendingIntent);
				views.setOnClickPendingIntent(R.id.Widget_dummyLogo, aboutPendingIntent);
				views.setOnClickPendingIntent(idHeader, aboutPendingIntent);
			}

			Intent settingIntent = new Intent(context, Activity_WidgetSettings.class);
			PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, settingIntent, 0);
			views.setOnClickPendingIntent(R.id.Widget_settings, settingPendingIntent);

			views.setViewVisibility(R.id.Widget_logo, showLogo ? View.VISIBLE : View.GONE);
			// Exactly one of the real and placeholder logos is visible.
			views.setViewVisibility(R.id.Widget_dummyLogo, showLogo ? View.GONE : View.VISIBLE);

			// komunikat w nagłówku
			//
			int unreadCnt = messages.size();
			// Zero shows the no-unread text; otherwise Tools.pluralName picks one of three plural
			// resources for the count.
			if (unreadCnt == 0)
				views.setTextViewText(idHeader, Tools.fromHtml(context.getString(R.string.Nie_masz_nieprzeczytanych_komunikatów)));
			else
				views.setTextViewText(idHeader, Tools.fromHtml(context.getString(R.string.Masz_X_X, unreadCnt,
						context.getString(Tools.pluralName(unreadCnt, R.string.nieprzeczytany_komunikat1, R.string.nieprzeczytany_komunikat2, R.string.nieprzeczytany_komunikat5)))));
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}



	@Override
	public void onEnabled(Context context)
	{
		// Makes sure the app directories exist when the first widget is added.
		Tools.makeAppDirectories(context);
		super.onEnabled(context);
	}



	/**
	 * Copies widget settings into static fields; onReceive calls it before super.onReceive, so
	 * onUpdate uses current values.
	 */
	static void getSetting(Context context)
	{
		showLevels = Settings.getBool(context, Settings.OPT_WIDGET_SHOW_LEVEL);
		showPlace = Settings.getBool(context, Settings.OPT_WIDGET_SHOW_PLACE);
		showAbstract = Settings.getBool(context, Settings.OPT_WIDGET_SHOW_ABSTRACT);
		showLogo = Settings.getBool(context, Settings.OPT_WIDGET_SHOW_LOGO);
		openApp = Settings.getBool(context, Settings.OPT_WIDGET_OPEN_APP);
		headerSize = Settings.getInt(context, Settings.OPT_WIDGET_HEADER_SIZE);
		placeSize = Settings.getInt(context, Settings.OPT_WIDGET_PLACE_SIZE);
		titleSize = Settings.getInt(context, Settings.OPT_WIDGET_TITLE_SIZE);
		colorBackground = Settings.getInt(context, Settings.OPT_WIDGET_COLOR_BACKGROUND);
		colorFrame = Settings.getInt(context, Settings.OPT_WIDGET_COLOR_FRAME);
		colorHeader = Settings.getInt(context, Settings.OPT_WIDGET_COLOR_HEADER);
		colorPlace = Settings.getInt(context, Settings.OPT_WIDGET_COLOR_PLACE);
		colorTitle = Settings.getInt(context, Settings.OPT_WIDGET_COLOR_TITLE);
		headerBold = Settings.getBool(context, Settings.OPT_WIDGET_BOLD_HEADER);
		headerCond = Settings.getBool(context, Settings.OPT_WIDGET_COND_HEADER);
		placeBold = Settings.getBool(context, Settings.OPT_WIDGET_BOLD_PLACE);
		placeCond = Settings.getBool(context, Settings.OPT_WIDGET_COND_PLACE);
		titleBold = Settings.getBool(context, Settings.OPT_WIDGET_BOLD_TITLE);
		titleCond = Settings.getBool(context, Settings.OPT_WIDGET_COND_TITLE);
		// Place and title variants are kept in static fields for building list rows.
		idPlace = selectView(placeBold, placeCond, R.id.Widget_list_placeNormal, R.id.Widget_list_placeBold, R.id.Widget_list_placeCond, R.id.Widget_list_placeBoldCond);
		idTitle = selectView(titleBold, titleCond, R.id.Widget_list_titleNormal, R.id.Widget_list_titleBold, R.id.Widget_list_titleCond, R.id.Widget_list_titleBoldCond);
	}



	/**
	 * Rebuilds the widget's message list from the repository. It keeps unread messages that are
	 * active for the current places, filters, categories, time and location, then sorts them.
	 */
	static void setMessages(Context context)
	{
		long lastTimeSaved = Repository.loadRepositoryUpdateTime(context);

		// The cached repository is reused unless it is empty or the saved update time differs from
		// the one it was loaded with.
		if (Receiver_Widget.repository.messagesSize() == 0 || lastTimeSaved != Receiver_Widget.repository.lastUpdateTime)
			Receiver_Widget.repository.loadFromFiles(context, true, true, false, true);

		Places places = new Places();
		places.loadFromFile(context);

		Filters filters = new Filters();
		filters.loadFromFile(context);

		GeoPoint devLocation = null;
		if (!Settings.getBool(context, Settings.OPT_ONLY_PLACES))
		{
			devLocation = new GeoPoint();
			Receiver_Location.getDevLocation(context, devLocation);
		}

		IdSet categories = new IdSet(context, "categoriesSelected", true);
		IdSet messagesDeleted = new IdSet(context, "messagesDeleted", true);
		IdSet messagesRead = new IdSet(context, "messagesRead", true);
		IdSet messagesLocated = new IdSet(context, "messagesLocated", true);
		int showLocated = Settings.getInt(context, Settings.OPT_SHOW_MESSAGES_LOCATED);

		long now = System.currentTimeMillis() / 1000L;
		int weekDay = Tools.getWeekDay();
		int hour = Tools.getHour();

		// The list is cleared and refilled under its own lock, so code synchronizing on it sees
		// either the old or the finished list.
		synchronized (Receiver_Widget.messages)
		{
			Receiver_Widget.messages.clear();

			Message m;
			String catName;
			Category c;

			for(Map.Entry<Integer, Message> mapEntry: Receiver_Widget.repository.messages.entrySet())
			{
				m = mapEntry.getValue();

				if (messagesRead.contains(m.messageId))		// komunikaty przeczytane
					continue;

				// Read messages were skipped above, so the wasRead argument here is always false.
				if (!m.isActive(places, filters, weekDay, hour, now, categories, messagesDeleted, -1, devLocation, null, messagesLocated, messagesRead.contains(m.messageId), showLocated))
					continue;

				c = Receiver_Widget.repository.getCategoryById(m.categoryId);
				catName = "";
				if (c != null)
				{
					catName = c.getName();
					// The name is written onto the cached repository message before the copy
					// below, so the copy carries it too.
					m.categoryName = catName;
				}

				// A new Message built from m is stored, not the repository's own object.
				Receiver_Widget.messages.add(new Message(m));
			}

			Collections.sort(Receiver_Widget.messages, new Activity_MessageList.MessageWidgetComparator());
		}
	}



	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			final String action = intent.getAction();
			// Only the update action is handled here; if no widget of this provider exists,
			// nothing is loaded.
			if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
			{
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisWidget = new ComponentName(context.getPackageName(), Receiver_Widget.class.getName());
				int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
				if (ids.length > 0)
				{
					getSetting(context);
					setMessages(context);
					appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.Widget_list);
				}
			}
		}
		catch (Exception ex)
		{
		}

		// AppWidgetProvider's dispatch calls onUpdate for the update action when the ids extra is
		// present.
		super.onReceive(context, intent);
	}



	/**
	 * Broadcasts the update action to this provider with the ids of every placed widget, which
	 * goes back through onReceive; failures are ignored.
	 */
	static void updateWidgets(Application application)
	{
		try
		{
			Context context = application.getApplicationContext();
			Intent intent = new Intent(context, Receiver_Widget.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(new ComponentName(application, Receiver_Widget.class)));
			context.sendBroadcast(intent);
		}
		catch (Exception ex)
		{
		}
	}



	/**
	 * View ids of the place and title variants chosen by getSetting.
	 */
	static int idPlace, idTitle;

	/**
	 * Maps the two style flags to one of four view ids; for example, bold=true and cond=false
	 * gives b, and both false gives normal.
	 */
	private static int selectView(boolean bold, boolean cond, int normal, int b, int c, int bc)
	{
		return bold ? (cond ? bc : b) : (cond ? c : normal);
	}
}
