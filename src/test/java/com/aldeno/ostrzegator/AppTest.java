package com.aldeno.ostrzegator;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the tests: a fresh install each test. Robolectric keeps the classes (and so the app's static
 * caches) from one test to the next, so those are put back as a new process would have them; the host's
 * sticky battery broadcast, which every device has, is sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    private static final Map<Object, Object[]> defaults = new HashMap<>();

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
        // no test reaches the app's real server: the tests that download start the stand-in
        System.setProperty("ostrzegator.server", "127.0.0.1:9");
    }

    /** A message in the app's own record format, active now, in a selected category. */
    String message(int id, int categoryId, long ageSeconds, String title, int level) {
        Message m = new Message();
        m.messageId = id;
        m.categoryId = categoryId;
        m.timeStart = System.currentTimeMillis() / 1000L - ageSeconds;
        m.title = title;
        m.body = "Treść " + title;
        m.level = level;
        m.appVersion = "";
        StringBuilder sb = new StringBuilder();
        m.appendToStringBuilder(sb);
        IdSet.add_atomic(app, "categoriesSelected", categoryId);
        return sb.toString();
    }

    /** The repository of an installed app that has finished its intro and downloaded a feed today. */
    void installed(String... messages) {
        Tools.saveStringToFile(app, "config/introPhase", "1000", false);
        Tools.saveStringToFile(app, "config/lastFeed", "" + System.currentTimeMillis(), false);
        Tools.saveStringToFile(app, "repository/categories", "1|1|pl|Pogoda|Ostrzeżenia pogodowe|en|Weather|Weather warnings|", false);
        Tools.saveStringToFile(app, "repository/messages", String.join("\n", messages), false);
        Tools.saveStringToFile(app, "repository/updateTime", "" + System.currentTimeMillis(), false);
    }

    /** Screens left resumed by a test keep their update timers: they end with the test's process. */
    @After
    public void endProcess() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof TimerUpdater)
                t.interrupt();
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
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
}
