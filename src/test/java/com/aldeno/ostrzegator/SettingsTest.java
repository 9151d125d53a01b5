/*
 * Drives Activity_Settings under Robolectric through its click handlers, its activity controller
 * and the settings file. Sections expand one at a time and survive recreation. Each checkbox row
 * toggles the numbered option it is paired with, and the option is written on pause. Pick menus
 * save a gesture and a theme, with a new theme recreating the screen. The tests also cover the
 * font-scale bar, the language switch and its topic and feed effects, the quiet-hour time dialogs,
 * and the result extras the message list acts on. The helpers open the screen through a shared
 * controller, search the view tree by type and text, and click checkbox rows.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.FeedServer;

/** Activity_Settings, opened from the list's main menu, and what the list does with its result. */
public class SettingsTest extends AppTest {

    /**
     * Kept so tests can pause or recreate the same screen; after recreate, controller.get()
     * returns the new instance, not the old one.
     */
    private ActivityController<Activity_Settings> controller;

    private Activity_Settings open() {
        // setup() runs the screen through create, start and resume, so views and saved state are
        // ready when it returns.
        controller = Robolectric.buildActivity(Activity_Settings.class, new Intent(app, Activity_Settings.class)).setup();
        return controller.get();
    }

    /**
     * Depth-first search that returns the first view of the given type whose text equals text,
     * with null matching any text. A non-null text is only valid for TextView kinds such as
     * Button, because the match casts the view to TextView.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        // Null when no view in the tree matches.
        return null;
    }

    /**
     * Clicks the row that holds the checkbox, not the box itself, so the row's own click handler
     * does the toggling.
     */
    private static void clickRowOf(Activity a, int checkBoxId) {
        ((View) a.findViewById(checkBoxId).getParent()).performClick();
    }

    @Test
    public void sectionsOpenAndCloseAcrossRecreationAndBackLeavesLast() {
        Activity_Settings s = open();
        View notifications = s.findViewById(R.id.Settings_notificationsSection);
        // Both start hidden; the developer test shows devOnOff only after option 16 is set.
        assertEquals(View.GONE, notifications.getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.Settings_devOnOff).getVisibility());

        // Opening one section hides the other headers, here the komunikaty one.
        s.onSectionClick(s.findViewById(R.id.Settings_notificationsOnOff));
        assertEquals(View.VISIBLE, notifications.getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.Settings_komunikatyOnOff).getVisibility());
        // Opening another section closes the open one, so at most one is expanded.
        s.onSectionClick(s.findViewById(R.id.Settings_appearanceOnOff));
        assertEquals(View.GONE, notifications.getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.Settings_appearanceSection).getVisibility());

        // The expanded section must come back after recreation, as on a turned screen.
        controller.recreate();
        s = controller.get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.Settings_appearanceSection).getVisibility());

        // With a section open, back only collapses it and brings the headers back; it does not
        // finish the screen.
        s.onBackClick(null);
        assertEquals(View.GONE, s.findViewById(R.id.Settings_appearanceSection).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.Settings_komunikatyOnOff).getVisibility());
        // A second back, with no section open, is the one expected to finish the screen.
        assertFalse(s.isFinishing());
        controller.recreate();
        s = controller.get();
        assertEquals("a turned screen keeps the headers", View.VISIBLE, s.findViewById(R.id.Settings_komunikatyOnOff).getVisibility());
        // Now no section is open, so back finishes the screen.
        s.onBackClick(null);
        assertTrue(s.isFinishing());
    }

    @Test
    public void eachCheckboxSavesItsOption() {
        // The location permission and one stored place are set up before open(), so the screen is
        // built with them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Tools.saveStringToFile(app, "config/places", "Dom|522297|210122|12.0|\n", false);
        Activity_Settings s = open();
        // Pairs each checkbox id with the option number it stores.
        int[][] boxes = {
                {R.id.Settings_BackLoc_CheckBox, 4}, {R.id.Settings_Loc_CheckBox, 5}, {R.id.Settings_ShowNotifications_CheckBox, 3},
                {R.id.Settings_ShortList_CheckBox, 7}, {R.id.Settings_UnreadFirst_CheckBox, 8}, {R.id.Settings_Zip_CheckBox, 2},
                {R.id.Settings_Sound_CheckBox, 17}, {R.id.Settings_Night_CheckBox, 18}, {R.id.Settings_NewMargin_CheckBox, 43},
                {R.id.Settings_ForceSort_CheckBox, 44}, {R.id.Settings_LoadImages_CheckBox, 45}};
        List<String> expected = new ArrayList<>();
        for (int[] b : boxes) {
            // The expected value is the opposite of the current one in "0"/"1" form, because one
            // click toggles it. For example, option 3 false expects "3=1".
            expected.add(b[1] + "=" + (Settings.getBool(app, b[1]) ? "0" : "1"));
            clickRowOf(s, b[0]);
        }
        // This row stores option 6 as "2" after one click, not as a 0/1 value.
        clickRowOf(s, R.id.Settings_ShowReadLocated_CheckBox);
        expected.add("6=2");

        // Pausing writes the settings, so saved() reads what reached storage, not the in-memory
        // values.
        controller.pause();

        List<String> actual = new ArrayList<>();
        for (int[] b : boxes) actual.add(b[1] + "=" + saved(b[1]));
        actual.add("6=" + saved(6));
        // Comparing the whole lists reports every wrong option in one failure, not just the first.
        assertEquals(expected, actual);
    }

    @Test
    public void gestureAndThemePickListsSaveAndNewThemeRecreatesScreen() {
        Activity_Settings s = open();
        View gestures = s.findViewById(R.id.Settings_MenuGesture);
        TextView left = s.findViewById(R.id.Settings_gestureLeft);

        // Tapping the left gesture label opens the gesture pick menu.
        s.onGestureClick(left);
        assertEquals(View.VISIBLE, gestures.getVisibility());
        // Picking the item tagged "5" closes both the menu and its curtain, stores "5" as option
        // 10 and relabels the left gesture. The test also expects "4" stored as option 13.
        s.onMenuGestureClick(gestures.findViewWithTag("5"));
        assertEquals(View.GONE, gestures.getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.Settings_MenuCurtain).getVisibility());
        assertEquals("5", saved(10));
        assertEquals("zaznacz komunikat", left.getText().toString());
        assertEquals("4", saved(13));

        s.onSectionClick(s.findViewById(R.id.Settings_appearanceOnOff));
        // The theme menu is opened from inside the appearance section, which is expanded first.
        s.onColorClick(s.findViewById(R.id.Settings_colors));
        View themes = s.findViewById(R.id.Settings_MenuTheme);
        assertEquals(View.VISIBLE, themes.getVisibility());
        s.onMenuThemeClick(themes.findViewWithTag("1"));
        // The recreate after a theme pick is posted, so the looper must run before
        // controller.get() returns the new screen.
        idle();

        assertEquals("1", saved(1));
        Activity_Settings recreated = controller.get();
        assertTrue(recreated != s);
        // Tag "1" is expected to give the dark theme and tag "2" the white one, and each
        // recreation must reopen the appearance section.
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(recreated).callGetThemeResId());
        assertEquals("ciemne", text(recreated, R.id.Settings_colors));
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.Settings_appearanceSection).getVisibility());
        // A second pick on the recreated screen checks that its menu works again after recreation.
        recreated.onColorClick(recreated.findViewById(R.id.Settings_colors));
        recreated.onMenuThemeClick(recreated.findViewById(R.id.Settings_MenuTheme).findViewWithTag("2"));
        idle();
        assertEquals(R.style.AppTheme_White, (int) shadowOf(controller.get()).callGetThemeResId());
    }

    @Test
    public void fontScaleSampleFollowsSeekBarAndIsSaved() {
        Activity_Settings s = open();
        SeekBar bar = s.findViewById(R.id.Settings_fontScale);
        TextView sample = s.findViewById(R.id.Settings_fontScaleSample);
        assertEquals("normalny", sample.getText().toString());
        // Taken at the middle setting, as the base for the scaled sizes below.
        float normal = sample.getTextSize();

        bar.setProgress(4);
        assertEquals("wielki", sample.getText().toString());
        // Progress 4 gives 1.2 times and progress 0 gives 0.8 times the base size, within half a
        // pixel.
        assertEquals(normal * 1.2f, sample.getTextSize(), 0.5f);
        bar.setProgress(0);
        assertEquals("malutki", sample.getText().toString());
        assertEquals(normal * 0.8f, sample.getTextSize(), 0.5f);
        bar.setProgress(3);
        controller.pause();
        // Progress 3 is stored as "1" only when the screen pauses.
        assertEquals("1", saved(15));
    }

    @Test
    public void languageChangeMovesTopicsAndForcesFeed() throws Exception {
        installed();
        // Category 1 is selected, so it is the one whose topic must move to the new language.
        IdSet.add_atomic(app, "categoriesSelected", 1);
        Settings.setInt(app, 14, Settings.LANGUAGE_PL);
        FeedServer srv = feedServer();
        Activity_Settings s = open();
        click(s, R.id.Settings_language_EN);
        controller.pause();

        assertEquals("1", saved(14));
        assertEquals("en", Settings.currentLangStr);
        // The recorded topic operations change category 1 from the pl topic name to the en one, in
        // that order.
        assertEquals(",U!ostrzegator-pl-1,S!ostrzegator-en-1", topicOperations());
        // Waits until the server has answered and expects exactly one forced feed request, made in
        // the new language.
        List<String> feeds = feedsWhenDone(srv);
        assertEquals(1, feeds.size());
        assertTrue(feeds.get(0), feeds.get(0).contains("&l=en&"));
        s.finish();
        // The list is told to refresh after a language change.
        assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("changeRequiresListRefresh", false));
    }

    @Test
    public void settingsSavedWhileTheFileIsReadKeepTheStoredOnes() throws Exception {
        Settings.setBool(app, 3, true);
        Settings.saveSettings(app);
        String stored = Tools.loadStringFromFile(app, "config/settings");
        // Option 16 is changed in memory only; the save below must not write it.
        Settings.setBool(app, 16, true);

        // A save attempted while the settings file is being read leaves the earlier contents in
        // place.
        whileFileIsRead("config/settings", () -> Settings.saveSettings(app));

        assertEquals(stored, Tools.loadStringFromFile(app, "config/settings"));
    }

    @Test
    public void quietHoursAreSetInTimeDialog() {
        Activity_Settings s = open();
        s.onSetTimeClick(s.findViewById(R.id.Settings_nightFrom));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        TimePicker picker = find(content, TimePicker.class, null);
        // The from-time dialog opens at 22.
        assertEquals(22, picker.getHour());
        picker.setHour(23);
        picker.setMinute(30);
        find(content, Button.class, "OK").performClick();

        assertFalse(dialog.isShowing());
        // The time is stored as hour times 100 plus minute: 23:30 gives 2330.
        assertEquals(2330, Settings.getInt(app, 20));
        String label = text(s, R.id.Settings_nightFrom);
        // The label may follow either a 24-hour or a 12-hour format, so both forms pass.
        assertTrue(label, label.matches("(23:30|11:30\\W+PM)"));

        s.onSetTimeClick(s.findViewById(R.id.Settings_nightTo));
        content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The to-time dialog opens at 10; only the hour is changed, so 6:00 is stored as "600".
        assertEquals(10, find(content, TimePicker.class, null).getHour());
        find(content, TimePicker.class, null).setHour(6);
        find(content, Button.class, "OK").performClick();
        controller.pause();
        assertEquals("2330", saved(20));
        assertEquals("600", saved(21));
    }

    @Test
    public void restoringDeletedAndShortListAreActedOnByTheList() {
        installed(message(1, 1, 600, "Burza", 3), message(2, 1, 300, "Upał", 2));
        // Message 2 is deleted, so the list at first shows only message 1.
        IdSet.add_atomic(app, "messagesDeleted", 2);
        Activity_MessageList list = startList();
        RecyclerView rv = list.findViewById(R.id.MessageList_RecyclerView);
        assertEquals(1, rv.getAdapter().getItemCount());

        list.onMenuClick(null);
        list.onSettingsClick(null);
        // The list starts settings for a result; its intent is reused below to build the settings
        // screen as the list would.
        ShadowActivity.IntentForResult toSettings = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Activity_Settings.class.getName(), toSettings.intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Activity_Settings.class, toSettings.intent).setup();
        Activity_Settings s = controller.get();
        s.onRestoreMessages(null);
        assertEquals("Przywrócono usunięte komunikaty.", toastText());
        // Restoring leaves messagesDeleted empty.
        assertEquals("", new IdSet(app, "messagesDeleted", true).asString(true));
        clickRowOf(s, R.id.Settings_ShortList_CheckBox);
        // Pause saves the short-list option before back sets the result that returnTo hands to the
        // list.
        controller.pause();
        s.onBackClick(null);
        returnTo(list, toSettings, s);

        // The list acts on the result: message 2 is back, listSize is 1, and the first row has
        // view type 1.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(1, Activity_MessageList.listSize);
        assertEquals(1, rv.getAdapter().getItemViewType(0));
    }

    @Test
    public void buttonsOpenCategoriesFiltersAndPlacesAndTheirResultsAreReported() {
        Activity_Settings s = open();
        s.onCategoriesClick(null);
        // Each click records one started-for-result intent, read back in click order.
        ShadowActivity.IntentForResult categories = shadowOf(s).getNextStartedActivityForResult();
        s.onFiltersClick(null);
        ShadowActivity.IntentForResult filters = shadowOf(s).getNextStartedActivityForResult();
        s.onPlacesClick(null);
        ShadowActivity.IntentForResult places = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Activity_CategoryList.class.getName(), categories.intent.getComponent().getClassName());
        assertEquals(Activity_FilterList.class.getName(), filters.intent.getComponent().getClassName());
        assertEquals(Activity_PlaceList.class.getName(), places.intent.getComponent().getClassName());

        // Changed filters and changed places map to three extras on back: filter reload, places
        // reload and list refresh.
        shadowOf(s).receiveResult(filters.intent, Activity.RESULT_OK, new Intent().putExtra("filterChanged", true));
        shadowOf(s).receiveResult(places.intent, Activity.RESULT_OK, new Intent().putExtra("placesChanged", true));
        s.onBackClick(null);
        Intent result = shadowOf(s).getResultIntent();
        assertTrue(result.getBooleanExtra("changeRequiresFilterReload", false));
        assertTrue(result.getBooleanExtra("changeRequiresPlacesReload", false));
        assertTrue(result.getBooleanExtra("changeRequiresListRefresh", false));
    }

    @Test
    public void developerSectionForcesFeedAndResetsIntro() throws Exception {
        installed();
        // Option 16 makes the developer section visible.
        Settings.setBool(app, 16, true);
        Settings.setBool(app, 3, true);
        FeedServer srv = feedServer();
        Activity_Settings s = open();
        assertEquals(View.VISIBLE, s.findViewById(R.id.Settings_devOnOff).getVisibility());
        // One click on the Zip row is expected to store option 2 as "0", and the forced feed
        // request then carries z=0.
        clickRowOf(s, R.id.Settings_Zip_CheckBox);
        s.onFeedClick(null);
        assertEquals("0", saved(2));
        List<String> feeds = feedsWhenDone(srv);
        assertEquals(1, feeds.size());
        assertTrue(feeds.get(0), feeds.get(0).contains("&z=0&"));

        // Deleting introPhase and clearing option 3 makes a newly created list finish and start
        // the intro, as on a fresh install.
        s.onFirstRunClick(null);
        assertFalse(new File(app.getFilesDir(), "config/introPhase").exists());
        assertEquals("0", saved(3));
        Activity_MessageList list = Robolectric.buildActivity(Activity_MessageList.class).create().get();
        assertTrue(list.isFinishing());
        assertEquals(Activity_Intro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
