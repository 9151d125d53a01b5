package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import server.FeedServer;

/** Activity_CategoryList, opened from Settings' categories button. */
public class CategoriesTest extends AppTest {

    /**
     * Firebase keeps its first app, its instance and its store in statics for the whole test run; a
     * new process starts without them, so its records land in this test's app.
     */
    static void freshFirebase() throws Exception {
        FirebaseApp.clearInstancesForTest();
        for (Class<?> c : new Class<?>[]{FirebaseMessaging.class, FirebaseInstanceId.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !ExecutorService.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
    }

    /** The topic subscriptions and unsubscriptions Firebase has queued for its server, in order. */
    static String topicOperations(Context app) {
        return app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
    }

    /** The feed requests the stand-in got, once the app's download has finished (at most 10 s). */
    static List<String> feedsWhenDone(FeedServer srv, Context app) {
        List<String> feeds = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idleFor(50);
            feeds.clear();
            for (String r : srv.requests()) if (r.startsWith("feed?")) feeds.add(r);
            if (!feeds.isEmpty() && !Settings.getBool(app, 36)) break;
        }
        return feeds;
    }

    @Before
    public void threeCategories() throws Exception {
        installed();
        Tools.saveStringToFile(app, "repository/categories",
                "1|1|pl|Pogoda|Ostrzeżenia pogodowe|en|Weather|Weather warnings|\n"
                        + "2|1|pl|Woda|Awarie wodociągów|en|Water|Water outages|\n"
                        + "9|0|pl|Alarmy|Alarmy krytyczne|en|Alerts|Critical alerts|\n", false);
        IdSet.add_atomic(app, "categoriesSelected", 1);
        IdSet.add_atomic(app, "categoriesSelected", 9);
        Settings.setInt(app, 14, Settings.LANGUAGE_PL);
        freshFirebase();
    }

    private Activity_Settings settings;
    private ShadowActivity.IntentForResult toCategories;

    private Activity_CategoryList openFromSettings() {
        settings = Robolectric.buildActivity(Activity_Settings.class, new Intent(app, Activity_Settings.class)).setup().get();
        settings.onCategoriesClick(null);
        toCategories = shadowOf(settings).getNextStartedActivityForResult();
        return Robolectric.buildActivity(Activity_CategoryList.class, toCategories.intent).setup().get();
    }

    private static View row(Activity_CategoryList list, String name) {
        RecyclerView rv = list.findViewById(R.id.CategoryList_RecyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.CategoryListCard_Name)).getText().toString().equals(name))
                return rv.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private static CheckBox box(Activity_CategoryList list, String name) {
        return row(list, name).findViewById(R.id.CategoryListCard_Checkbox);
    }

    private static String subtitle(Activity_CategoryList list) {
        return ((TextView) list.findViewById(R.id.CategoryList_HeaderSubtitle)).getText().toString();
    }

    @Test
    public void tickingSavesSelectionMovesTopicsAndAddingForcesFeed() throws Exception {
        FeedServer srv = FeedServer.start();
        System.setProperty("ostrzegator.server", srv.address());
        try {
            Activity_CategoryList list = openFromSettings();
            assertEquals("3 kategorie, 2 obserwowane", subtitle(list));
            assertTrue(box(list, "Pogoda").isChecked());
            assertFalse(box(list, "Woda").isChecked());

            row(list, "Woda").performClick();
            assertTrue(box(list, "Woda").isChecked());
            assertEquals("3 kategorie, 3 obserwowane", subtitle(list));
            box(list, "Pogoda").performClick();
            assertFalse(box(list, "Pogoda").isChecked());
            assertEquals("3 kategorie, 2 obserwowane", subtitle(list));
            box(list, "Alarmy").performClick();
            assertTrue(box(list, "Alarmy").isChecked());
            assertEquals("Ta kategoria jest na tyle istotna, że nie można wyłączyć jej obserwowania.",
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.Toast_text)).getText().toString());
            assertEquals("3 kategorie, 2 obserwowane", subtitle(list));

            list.onBackClick(null);
            assertEquals("2:9:", new IdSet(app, "categoriesSelected", true).asString(true));
            assertEquals(",S!ostrzegator-pl-2,U!ostrzegator-pl-1", topicOperations(app));
            assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("categoriesChanged", false));
            List<String> feeds = feedsWhenDone(srv, app);
            assertEquals(1, feeds.size());
            assertTrue(feeds.get(0), feeds.get(0).contains("&c=:2:9:"));

            shadowOf(settings).receiveResult(toCategories.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
            settings.onBackClick(null);
            assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("changeRequiresListRefresh", false));
        } finally {
            srv.stop();
        }
    }

    @Test
    public void untickingOnlyForcesNoFeedAndNoChangeSavesNothing() throws Exception {
        Activity_CategoryList list = openFromSettings();
        list.onBackClick(null);
        assertFalse(shadowOf(list).getResultIntent().getBooleanExtra("categoriesChanged", true));
        assertEquals("", topicOperations(app));

        Activity_CategoryList again = openFromSettings();
        row(again, "Pogoda").performClick();
        again.onBackClick(null);
        assertEquals("9:", new IdSet(app, "categoriesSelected", true).asString(true));
        assertEquals(",U!ostrzegator-pl-1", topicOperations(app));
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("categoriesChanged", false));
        assertFalse("no feed is forced", new File(app.getFilesDir(), "config/lastFeedAttempt").exists());
    }
}
