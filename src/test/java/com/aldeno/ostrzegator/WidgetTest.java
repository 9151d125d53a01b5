/*
 * Checks the home-screen widget end to end under Robolectric: the manifest entries a launcher
 * relies on, the header count and rows built from installed messages and settings, updates after
 * pushes and reading, where taps lead, and the list factory on its own. Messages are installed
 * through the base test's helpers. A widget is placed with the shadow AppWidgetManager and
 * refreshed with Receiver_Widget.updateWidgets, and rows come from Receiver_WidgetList's factory.
 * The host view does not fill the list, so hostList attaches an adapter that asks the factory for
 * each row and applies it as a host would.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/** The home-screen widget: header, rows, taps, refreshes, and the row factory of a fresh process. */
public class WidgetTest extends AppTest {

    private ShadowAppWidgetManager widgets;

    @Before
    public void widgetHost() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** A message() line with a place name. */
    private String placed(String line, String title, String place) {
        // Appends the place right after the "Treść <title>|||" marker; a line without that exact
        // marker comes back unchanged, and its row would have no place.
        return line.replace("Treść " + title + "|||", "Treść " + title + "|||" + place);
    }

    /** A widget placed on the home screen, after the app's refresh. */
    private View placeWidget() {
        int id = widgets.createWidget(Receiver_Widget.class, R.layout.widget);
        // The refresh is requested explicitly, and idle() runs the work it posts, so the returned
        // view already shows the header and settings.
        Receiver_Widget.updateWidgets(app);
        idle();
        return widgets.getViewFor(id);
    }

    /** The list's factory as the widget host gets it: bound, created, told the data changed. */
    private RemoteViewsService.RemoteViewsFactory rows() {
        // Widget id 1 is passed as a host would, and the same intent is handed to
        // onGetViewFactory.
        Intent intent = new Intent(app, Receiver_WidgetList.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(Receiver_WidgetList.class, intent).create().bind().get().onGetViewFactory(intent);
        // onCreate and then onDataSetChanged, the order a host calls them before asking for count
        // and rows.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** A row as the host applies it. */
    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        RemoteViews views = factory.getViewAt(position);
        // The flag makes apply treat the row as a list child, so click fill-in intents set on it
        // take effect; the tap test relies on this.
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return views.apply(app, new ListView(app));
    }

    /** The widget's list as the host fills it from the factory (Robolectric's host view does not bind it). */
    private ListView hostList(View widget) {
        RemoteViewsService.RemoteViewsFactory rows = rows();
        ListView list = widget.findViewById(R.id.Widget_list);
        // Only count, id and view are needed to lay out rows; getItem is never used and returns
        // null.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return rows.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) { return row(rows, position); }
        });
        return laidOut(list);
    }

    @Test
    public void launcherFindsProviderWithItsLayoutAndListService() throws Exception {
        PackageManager pm = app.getPackageManager();
        List<ResolveInfo> providers = pm.queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        // Exactly one receiver in the package must answer the widget update broadcast, and it must
        // be Receiver_Widget.
        assertEquals(1, providers.size());
        assertEquals(Receiver_Widget.class.getName(), providers.get(0).activityInfo.name);

        XmlResourceParser info = app.getResources().getXml(providers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips the document start up to the first start tag, which is the root element.
        while (info.next() != XmlPullParser.START_TAG) { }
        assertEquals("appwidget-provider", info.getName());
        assertEquals(R.layout.widget, info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
        // Only a caller holding BIND_REMOTEVIEWS, such as a widget host, may bind the list
        // service.
        assertEquals(android.Manifest.permission.BIND_REMOTEVIEWS,
                pm.getServiceInfo(new ComponentName(app, Receiver_WidgetList.class), 0).permission);
    }

    @Test
    public void widgetShowsUnreadActiveMessagesNewestFirstInChosenStyle() {
        // Seven messages; 2 is marked read and 4 deleted below, leaving five, and the expected
        // list runs from message 7 down to 1: Przymrozki, Upał, Wiatr, Mgła, Burze.
        installed(placed(message(1, 1, 5000, "Burze", 4), "Burze", "Kraków"), message(2, 1, 4000, "Przeczytany", 3),
                message(3, 1, 3000, "Mgła", 2), message(4, 1, 2000, "Usunięty", 2), message(5, 1, 1500, "Wiatr", 3),
                message(6, 1, 1200, "Upał", 5), placed(message(7, 1, 1000, "Przymrozki", 1), "Przymrozki", "Tarnów"));
        IdSet.add_atomic(app, "messagesRead", 2);
        IdSet.add_atomic(app, "messagesDeleted", 4);
        // With key 39 set and 40 cleared, rows use the bold title view. Key 29 sets the title size
        // to 12 pt, 34 the title colour and 32 the header colour, as the asserts show.
        Settings.setBool(app, 39, true);
        Settings.setBool(app, 40, false);
        Settings.setInt(app, 29, 12);
        Settings.setInt(app, 34, 0xff00ff00);
        Settings.setInt(app, 32, 0xff0000ff);

        View widget = placeWidget();

        // The header keeps its default style here, so the condensed header view is the visible
        // one.
        TextView header = widget.findViewById(R.id.Widget_headerCond);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.Widget_headerNormal).getVisibility());
        // The header wording follows Polish count forms; 2, 1 and none are checked in the next
        // test.
        assertEquals("Masz 5 nieprzeczytanych komunikatów", header.getText().toString());
        assertEquals(0xff0000ff, header.getCurrentTextColor());

        ListView list = hostList(widget);
        assertEquals(List.of("Przymrozki", "Upał", "Wiatr", "Mgła", "Burze"), texts(list, R.id.Widget_list_titleBold));

        View first = list.getChildAt(0);
        TextView title = first.findViewById(R.id.Widget_list_titleBold);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.Widget_list_titleCond).getVisibility());
        assertEquals(0xff00ff00, title.getCurrentTextColor());
        assertEquals(pt(12), title.getTextSize(), 0.01);
        // The place is shown with a colon appended.
        assertEquals("Tarnów:", text(first, R.id.Widget_list_placeCond));
        // The first row's message was built with 1 as its last argument and shows 0xB053B257; the
        // fifth, Burze, built with 4, shows 0xB0D80D0D.
        assertEquals(0xB053B257, ((TextView) first.findViewById(R.id.Widget_list_circle)).getCurrentTextColor());
        assertEquals(0xB0D80D0D, ((TextView) list.getChildAt(4).findViewById(R.id.Widget_list_circle)).getCurrentTextColor());
    }

    @Test
    public void widgetFollowsPushesAndReadingInTheList() {
        installed(message(1, 1, 3000, "Pierwszy", 2), message(2, 1, 2000, "Drugi", 2), message(3, 1, 1000, "Trzeci", 2));
        View widget = placeWidget();

        // After this push the header counts two unread of the three installed messages.
        push("m", "*D|3|");
        idle();
        assertEquals("Masz 2 nieprzeczytane komunikaty", text(widget, R.id.Widget_headerCond));

        Activity_MessageList list = startList();
        // Clicking a row in the app's own list marks it read, and the widget follows without an
        // explicit refresh, leaving one unread.
        rows(list).get(0).performClick();
        idle();
        assertEquals("Masz 1 nieprzeczytany komunikat", text(widget, R.id.Widget_headerCond));
        // The condensed title view is visible by default, unlike the earlier test where settings
        // chose bold.
        assertEquals("Pierwszy", text(hostList(widget).getChildAt(0), R.id.Widget_list_titleCond));

        // The read set is changed directly here, so the test requests a refresh itself before
        // checking the header.
        IdSet.add_atomic(app, "messagesRead", 1);
        Receiver_Widget.updateWidgets(app);
        idle();
        assertEquals("Nie masz nieprzeczytanych komunikatów", text(widget, R.id.Widget_headerCond));
    }

    @Test
    public void tapsOpenAppSettingsAndAbout() {
        installed(message(1, 1, 1000, "Burze", 4));
        View widget = placeWidget();

        // Header and row taps both lead to Activity_NotificationFake, and the settings button
        // leads to Activity_WidgetSettings.
        widget.findViewById(R.id.Widget_headerCond).performClick();
        assertEquals(Activity_NotificationFake.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        hostList(widget).getChildAt(0).findViewById(R.id.Widget_list_titleCond).performClick();
        assertEquals(Activity_NotificationFake.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.Widget_settings).performClick();
        assertEquals(Activity_WidgetSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With key 26 cleared and a refresh, a logo tap is still expected to start About. The null
        // check turns "nothing started" into a failed comparison rather than a
        // NullPointerException.
        Settings.setBool(app, 26, false);
        Receiver_Widget.updateWidgets(app);
        idle();
        widget.findViewById(R.id.Widget_logo).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_About.class.getName(), about == null ? null : about.getComponent().getClassName());
    }

    @Test
    public void listFactoryInFreshProcessGivesRows() {
        installed(message(1, 1, 2000, "Starszy", 2), placed(message(2, 1, 1000, "Nowszy", 3), "Nowszy", "Kraków"));

        // No widget is placed; the factory is built and filled on its own, as in a fresh process.
        RemoteViewsService.RemoteViewsFactory rows = rows();

        assertEquals(2, rows.getCount());
        View first = row(rows, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.Widget_list_titleCond).getVisibility());
        // Nowszy, message 2, comes first, matching the order checked in the list test.
        assertEquals("Nowszy", text(first, R.id.Widget_list_titleCond));
        assertEquals("Kraków:", text(first, R.id.Widget_list_placeCond));
    }
}
