package com.aldeno.ostrzegator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.channels.FileLock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import server.FeedServer;

/**
 * Base of the tests: a fresh install each test. Robolectric keeps the classes (and so the app's static
 * caches) from one test to the next, so those are put back as a new process would have them; the host's
 * sticky battery broadcast, which every device has, is sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    private static final Map<Object, Object[]> defaults = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<FeedServer> servers = new ArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Object[] options = (Object[]) field(Settings.class, "options").get(null);
        for (Object o : options) {
            SettingOption so = (SettingOption) o;
            Object[] d = defaults.computeIfAbsent(so, k -> new Object[]{so.valueInt, so.valueString});
            so.valueInt = (Integer) d[0];
            so.valueString = (String) d[1];
        }
        field(Settings.class, "optionsLoaded").set(null, false);
        Settings.currentLang = -1;
        Settings.currentLangStr = "pl";
        Settings.langIsPolish = true;
        Receiver_Location.lastLocation = null;
        field(Receiver_Location.class, "locationMode").set(null, -2);
        Receiver_Widget.messages.clear();
        ApplicationState.activityNames.clear();
        ApplicationState.activityContexts.clear();
        field(ApplicationState.class, "instance").set(null, null);
        ApplicationState.init(app);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        app.sendStickyBroadcast(battery);
        Tools.makeAppDirectories(app);
        // the widget's style and rows and the scheduler's alarm, as a new process has them
        for (Field f : Receiver_Widget.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == boolean.class) f.setBoolean(null, false);
            else if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) f.setInt(null, 0);
        Repository widgetRepository = (Repository) field(Receiver_Widget.class, "repository").get(null);
        widgetRepository.messages = null;
        widgetRepository.lastUpdateTime = 0;
        field(Receiver_Scheduler.class, "pendingIntent").set(null, null);
        // Firebase keeps its app, its instances and its topic store in statics, made with the first test's context
        FirebaseApp.clearInstancesForTest();
        for (Class<?> c : new Class<?>[]{FirebaseMessaging.class, FirebaseInstanceId.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !ExecutorService.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        // Play services read the manifest's version once a run, and keep it: read here, by the first test's own
        // context, and not later by a thread of an ended test, which would find no version
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        // no test reaches the app's real server: the tests that download start the stand-in
        System.setProperty("ostrzegator.server", "127.0.0.1:9");
    }

    /** A message active now: started ageSeconds ago, with a body made of its title. */
    static Message activeMessage(int id, int categoryId, long ageSeconds, String title, int level) {
        Message m = new Message();
        m.messageId = id;
        m.categoryId = categoryId;
        m.timeStart = System.currentTimeMillis() / 1000L - ageSeconds;
        m.title = title;
        m.body = "Treść " + title;
        m.level = level;
        m.appVersion = "";
        return m;
    }

    /** The message's range: a circle of radiusMetres round one point, in 1/10000 degree. */
    static void inRange(Message m, int lat, int lng, int radiusMetres) {
        m.placeRange = new GeoPoint[]{new GeoPoint(lat, lng)};
        m.placeRangeCnt = 1;
        m.placeRangeRadius = radiusMetres;
    }

    /** The message as a record line in Message.appendToStringBuilder format, also selecting its category. */
    String record(Message m) {
        StringBuilder sb = new StringBuilder();
        m.appendToStringBuilder(sb);
        IdSet.add_atomic(app, "categoriesSelected", m.categoryId);
        return sb.toString();
    }

    /** A message in the app's own record format, active now, in a selected category. */
    String message(int id, int categoryId, long ageSeconds, String title, int level) {
        return record(activeMessage(id, categoryId, ageSeconds, title, level));
    }

    /** The repository of an installed app that has finished its intro and downloaded a feed today. */
    void installed(String... messages) {
        Tools.saveStringToFile(app, "config/introPhase", "1000", false);
        Tools.saveStringToFile(app, "config/lastFeed", "" + System.currentTimeMillis(), false);
        Tools.saveStringToFile(app, "repository/categories", "1|1|pl|Pogoda|Ostrzeżenia pogodowe|en|Weather|Weather warnings|", false);
        Tools.saveStringToFile(app, "repository/messages", String.join("\n", messages), false);
        Tools.saveStringToFile(app, "repository/updateTime", "" + System.currentTimeMillis(), false);
    }

    /**
     * Screens left resumed by a test keep their update timers: they end with the test's process, as do the
     * feed servers it started. The screens started through startScreen are paused first.
     */
    @After
    public void endProcess() {
        try {
            for (ActivityController<?> screen : screens) screen.pause();
        } finally {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof TimerUpdater)
                    t.interrupt();
            for (FeedServer srv : servers) srv.stop();
        }
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the job while another reader holds a shared lock on the app's file, so the app's exclusive lock is refused. */
    void whileFileIsRead(String fName, Runnable job) throws IOException {
        try (FileInputStream reader = new FileInputStream(new File(app.getFilesDir(), fName));
             FileLock held = reader.getChannel().lock(0, Long.MAX_VALUE, true)) {
            job.run();
        }
    }

    /** Runs the main looper until the app's background tasks have posted their results. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs what the main looper has due now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s, and asserts it. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) idleFor(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the feed server's stand-in on its data file and points the app at it; it stops after the test. */
    FeedServer feedServer() throws IOException {
        return serving(FeedServer.start());
    }

    /** The same, on the given data (the format of feed-data.txt). */
    FeedServer feedServer(String data) throws IOException {
        return serving(FeedServer.start(data));
    }

    private FeedServer serving(FeedServer srv) {
        servers.add(srv);
        System.setProperty("ostrzegator.server", srv.address());
        return srv;
    }

    /** The feed requests the stand-in got, once the app's download has finished (at most 10 s). */
    List<String> feedsWhenDone(FeedServer srv) {
        List<String> feeds = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idleFor(50);
            feeds.clear();
            for (String r : srv.requests()) if (r.startsWith("feed?")) feeds.add(r);
            if (!feeds.isEmpty() && !Settings.getBool(app, 36)) break;
        }
        return feeds;
    }

    /** A push on a topic of the app's, as Firebase hands it to Receiver_FCM. */
    static void push(String key, String value) {
        Bundle data = new Bundle();
        data.putString("from", "/topics/ostrzegator-pl-1");
        data.putString(key, value);
        Robolectric.setupService(Receiver_FCM.class).onMessageReceived(new RemoteMessage(data));
    }

    /** Topic operations Firebase has queued for its sync, in order: "S!topic" subscribes, "U!topic" unsubscribes. */
    String topicOperations() {
        return app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
    }

    /** A new fix of the device, as Receiver_Location takes it. */
    void deviceAt(double lat, double lng) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        Receiver_Location.onNewLocation(app, loc);
    }

    /** Option n as saved in config/settings (one line per option). */
    String saved(int option) {
        return Tools.loadStringFromFile(app, "config/settings").split("\n")[option];
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Sets the screen up as the program starts it; it is paused after the test, which ends its timers. */
    <T extends Activity> T startScreen(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    Activity_MessageList startList() {
        return startScreen(Activity_MessageList.class, null);
    }

    /** The report screen for a report category record, as the category list starts it. */
    Activity_Report report(String reportCategory) {
        return Robolectric.buildActivity(Activity_Report.class, new Intent(app, Activity_Report.class).putExtra("reportCategory", reportCategory)).setup().get();
    }

    /** Hands a finished child's result to the screen that started it. */
    static void returnTo(Activity parent, ShadowActivity.IntentForResult started, Activity child) {
        ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(started.intent, c.getResultCode(), c.getResultIntent());
    }

    /** The view measured and laid out on a 1080 x 1920 screen. */
    static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    static RecyclerView laidOut(Activity activity, int id) {
        return laidOut((RecyclerView) activity.findViewById(id));
    }

    /** The message list's rows, laid out. */
    static List<View> rows(Activity_MessageList list) {
        RecyclerView rv = laidOut(list, R.id.MessageList_RecyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    static List<String> titles(Activity_MessageList list) {
        return texts(laidOut(list, R.id.MessageList_RecyclerView), R.id.MessageListCard_Title);
    }

    /** The titles once the list's posted refreshes have run (a second of the main looper's clock). */
    static List<String> titlesAfterASecond(Activity_MessageList list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return titles(list);
    }

    /** The text of view id in each child of the list, in order. */
    static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The text of the app's own toast view, last shown. */
    static String toastText() {
        return text(ShadowToast.getLatestToast().getView(), R.id.Toast_text);
    }

    /** A string resource as the screens show it, its HTML rendered. */
    String html(int id, Object... args) {
        return Tools.fromHtml(app.getString(id, args)).toString();
    }

    static GoogleMap mapOf(FragmentActivity screen, int fragmentId) {
        return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(fragmentId)).getGoogleMap();
    }

    /** A size in points, in pixels as a TextView reports it. */
    float pt(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, size, app.getResources().getDisplayMetrics());
    }
}
