/*
 * Tests the category picker opened for result from Settings. Setup writes three categories with
 * Polish and English names, marks 1 and 9 selected and sets option 14 to Polish so rows show the
 * Polish names. openFromSettings keeps the Settings activity and its started intent so the list's
 * result can be handed back. Ticking changes the subtitle's counts; leaving the list saves the
 * set, changes the per-category topics and forces a feed only when a category is added.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import server.FeedServer;

/** Activity_CategoryList, opened from Settings' categories button. */
public class CategoriesTest extends AppTest {

    @Before
    public void threeCategories() {
        installed();
        // Each line is id|flag|pl|name|description|en|name|description|; Alarmy is the one line
        // with 0 in its second field.
        Tools.saveStringToFile(app, "repository/categories",
                "1|1|pl|Pogoda|Ostrzeżenia pogodowe|en|Weather|Weather warnings|\n"
                        + "2|1|pl|Woda|Awarie wodociągów|en|Water|Water outages|\n"
                        + "9|0|pl|Alarmy|Alarmy krytyczne|en|Alerts|Critical alerts|\n", false);
        // Two of three are selected, so the subtitle starts as 3 kategorie, 2 obserwowane.
        IdSet.add_atomic(app, "categoriesSelected", 1);
        IdSet.add_atomic(app, "categoriesSelected", 9);
        Settings.setInt(app, 14, Settings.LANGUAGE_PL);
    }

    private Activity_Settings settings;
    private ShadowActivity.IntentForResult toCategories;

    private Activity_CategoryList openFromSettings() {
        // Kept in a field so the list's result can later be returned to this same instance.
        settings = Robolectric.buildActivity(Activity_Settings.class, new Intent(app, Activity_Settings.class)).setup().get();
        settings.onCategoriesClick(null);
        toCategories = shadowOf(settings).getNextStartedActivityForResult();
        return Robolectric.buildActivity(Activity_CategoryList.class, toCategories.intent).setup().get();
    }

    private static View row(Activity_CategoryList list, String name) {
        RecyclerView rv = laidOut(list, R.id.CategoryList_RecyclerView);
        // Only children of the laid-out RecyclerView are searched.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (text(rv.getChildAt(i), R.id.CategoryListCard_Name).equals(name))
                return rv.getChildAt(i);
        // A missing name fails the test rather than returning null.
        throw new AssertionError("no row " + name);
    }

    private static CheckBox box(Activity_CategoryList list, String name) {
        return row(list, name).findViewById(R.id.CategoryListCard_Checkbox);
    }

    private static String subtitle(Activity_CategoryList list) {
        return text(list, R.id.CategoryList_HeaderSubtitle);
    }

    @Test
    public void tickingSavesSelectionMovesTopicsAndAddingForcesFeed() throws Exception {
        FeedServer srv = feedServer();
        Activity_CategoryList list = openFromSettings();
        assertEquals("3 kategorie, 2 obserwowane", subtitle(list));
        assertTrue(box(list, "Pogoda").isChecked());
        assertFalse(box(list, "Woda").isChecked());

        // Tapping the row toggles its box just as tapping the box does.
        row(list, "Woda").performClick();
        assertTrue(box(list, "Woda").isChecked());
        assertEquals("3 kategorie, 3 obserwowane", subtitle(list));
        box(list, "Pogoda").performClick();
        assertFalse(box(list, "Pogoda").isChecked());
        assertEquals("3 kategorie, 2 obserwowane", subtitle(list));
        // Alarmy cannot be unticked: it stays checked, a toast explains why and the count stays at
        // 2.
        box(list, "Alarmy").performClick();
        assertTrue(box(list, "Alarmy").isChecked());
        assertEquals("Ta kategoria jest na tyle istotna, że nie można wyłączyć jej obserwowania.", toastText());
        assertEquals("3 kategorie, 2 obserwowane", subtitle(list));

        list.onBackClick(null);
        // Saved ids as colon-terminated text: 2:9: after adding 2 and removing 1.
        assertEquals("2:9:", new IdSet(app, "categoriesSelected", true).asString(true));
        // One subscribe for the added category and one unsubscribe for the removed one, each named
        // ostrzegator-pl plus the id.
        assertEquals(",S!ostrzegator-pl-2,U!ostrzegator-pl-1", topicOperations());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("categoriesChanged", false));
        List<String> feeds = feedsWhenDone(srv);
        assertEquals(1, feeds.size());
        // The forced feed carries the new selection as c=:2:9:.
        assertTrue(feeds.get(0), feeds.get(0).contains("&c=:2:9:"));

        // Settings passes the change on as a request to refresh the list.
        returnTo(settings, toCategories, list);
        settings.onBackClick(null);
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("changeRequiresListRefresh", false));
    }

    @Test
    public void untickingOnlyForcesNoFeedAndNoChangeSavesNothing() throws Exception {
        Activity_CategoryList list = openFromSettings();
        list.onBackClick(null);
        // Leaving unchanged reports no change and touches no topic.
        assertFalse(shadowOf(list).getResultIntent().getBooleanExtra("categoriesChanged", true));
        assertEquals("", topicOperations());

        Activity_CategoryList again = openFromSettings();
        row(again, "Pogoda").performClick();
        again.onBackClick(null);
        assertEquals("9:", new IdSet(app, "categoriesSelected", true).asString(true));
        assertEquals(",U!ostrzegator-pl-1", topicOperations());
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("categoriesChanged", false));
        // A removal alone forces no feed, checked by the absence of the feed-attempt file.
        assertFalse("no feed is forced", new File(app.getFilesDir(), "config/lastFeedAttempt").exists());
    }
}
