/*
 * Drives the ignore-pattern screens through their real entry points and checks what they show,
 * what they write to the pattern file and what they hand back to the screen that opened them.
 * Helpers open Activity_Filter either from a message card's menu or from the pattern list reached
 * through Settings. They keep the opener and the launch intent in fields so a test can later pass
 * the editor's result back with receiveResult. Patterns are seeded through Filters.saveToFile and
 * read back raw from config/messageFilters, whose text the assertions compare field by field.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Activity_Filter and Activity_FilterList, opened from the list's message menu and from Settings. */
public class FilterTest extends AppTest {

    /**
     * Checkbox ids in weekday order, so index 2 is Filter_Day3Checkbox, the day twoPatterns'
     * second pattern marks and the pattern list shows as Wednesday.
     */
    private static final int[] DAY_CHECKBOX = {R.id.Filter_Day1Checkbox, R.id.Filter_Day2Checkbox, R.id.Filter_Day3Checkbox,
            R.id.Filter_Day4Checkbox, R.id.Filter_Day5Checkbox, R.id.Filter_Day6Checkbox, R.id.Filter_Day7Checkbox};

    /**
     * Kept from filterFromListMenu so a test can deliver the editor's result back to the same list
     * instance.
     */
    private Activity_MessageList list;
    private Activity_FilterList filterList;
    /**
     * Launch intent of the last editor opened; receiveResult is given it so the returned result
     * goes to that request.
     */
    private Intent filterIntent;

    /**
     * Builds an active message with the given age, title and level, sets the sender signature that
     * a new pattern copies, and returns the recorded form that installed() takes.
     */
    private String msg(int id, long ageSeconds, String title, String signature, int level) {
        Message m = activeMessage(id, 1, ageSeconds, title, level);
        m.signature = signature;
        return record(m);
    }

    /** The list's message menu, "ignore similar", on the row with this title. */
    private Activity_Filter filterFromListMenu(String title) {
        list = startList();
        // Rows are found by title, not position, because the list orders messages itself, newest
        // first in savedPatternHidesMatchingMessagesFromList.
        int row = titlesAfterASecond(list).indexOf(title);
        rows(list).get(row).findViewById(R.id.MessageListCard_Menu).performClick();
        list.findViewById(R.id.MessageList_MessageMenu).findViewWithTag("filter").performClick();
        // The editor is started for a result, so its intent is taken from the for-result queue
        // rather than from getNextStartedActivity.
        filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Activity_Filter.class.getName(), filterIntent.getComponent().getClassName());
        return Robolectric.buildActivity(Activity_Filter.class, filterIntent).setup().get();
    }

    /** Settings' filters button opens the pattern list. */
    private void openFilterList() {
        Activity_Settings settings = Robolectric.buildActivity(Activity_Settings.class).setup().get();
        settings.onFiltersClick(null);
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Activity_FilterList.class.getName(), intent.getComponent().getClassName());
        filterList = Robolectric.buildActivity(Activity_FilterList.class, intent).setup().get();
    }

    /** A tap on a row of the pattern list opens Activity_Filter to edit it. */
    private Activity_Filter editFromFilterList(int row) {
        laidOut(filterList, R.id.FilterList_RecyclerView).getChildAt(row).performClick();
        filterIntent = shadowOf(filterList).getNextStartedActivityForResult().intent;
        assertEquals(Activity_Filter.class.getName(), filterIntent.getComponent().getClassName());
        // The tapped row's position travels as the filterIndex extra; the editor sends back -1
        // after saving a new pattern or deleting one.
        assertEquals(row, filterIntent.getIntExtra("filterIndex", -1));
        return Robolectric.buildActivity(Activity_Filter.class, filterIntent).setup().get();
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private String savedPatterns() {
        File f = new File(app.getFilesDir(), "config/messageFilters");
        // A missing file reads as an empty string, and trailing whitespace is trimmed so a single
        // stored pattern compares equal to its line without the newline.
        return f.exists() ? Tools.loadStringFromFile(app, "config/messageFilters").trim() : "";
    }

    /** Two stored patterns: IMGW's levels 3 and 4 in category 1 always, and any level-5 message on Wednesdays 8 to 16. */
    private void twoPatterns() {
        // First pattern: category 1, the given sender, levels 3 and 4 of five, ignored always,
        // every day from 0 to 24.
        boolean[] allDays = {true, true, true, true, true, true, true};
        int[] from0 = new int[7];
        int[] to24 = {24, 24, 24, 24, 24, 24, 24};
        Filters filters = new Filters();
        filters.addFilter(new Filters.Filter(1, "IMGW", false, false, true, true, false, true, allDays, from0, to24));
        // Second pattern: category -1 and an empty sender, which the list shows as any, level 5
        // only, not always, and only on the third day from 8 to 16.
        filters.addFilter(new Filters.Filter(-1, "", false, false, false, false, true, false,
                new boolean[]{false, false, true, false, false, false, false}, new int[]{0, 0, 8, 0, 0, 0, 0}, new int[]{24, 24, 16, 24, 24, 24, 24}));
        // Written straight to the pattern file, so the screens under test load it as stored data.
        filters.saveToFile(app);
    }

    /** Drags the thumb nearest to value from to value to, on a bar laid out as 0..24. */
    private static void drag(CrystalRangeSeekbar bar, int from, int to) {
        float d = bar.getResources().getDisplayMetrics().density;
        // The bar is measured and laid out by hand at 260 by 40 dp so that value v lies at 10 +
        // 10·v dp: 0 at 10 dp, 7 at 80 dp, 16 at 170 dp, 24 at 250 dp.
        bar.measure(View.MeasureSpec.makeMeasureSpec((int) (260 * d), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (40 * d), View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, (int) (260 * d), (int) (40 * d));
        long t = SystemClock.uptimeMillis();
        float y = 20 * d;
        // Pressing on the start value grabs the nearer thumb: drag(bar, 0, 7) moves the left one
        // and drag(bar, 24, 16) the right one; coordinates are scaled by density to match the
        // layout.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (10 + 10 * from) * d, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (10 + 10 * to) * d, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, (10 + 10 * to) * d, y, 0));
    }

    @Test
    public void newPatternFromMessageForItsCategoryAndSender() {
        installed(msg(1, 600, "Burza", "IMGW", 3));
        Activity_Filter filter = filterFromListMenu("Burza");

        // A new pattern uses the "will be ignored" intro; editing a stored one uses the "are
        // ignored" wording, checked in filterListShowsPatternsAndATapEditsOne.
        assertEquals(app.getString(R.string.Następujące_komunikaty_będą_ignorowane), text(filter, R.id.Filter_Intro));
        assertEquals("Kategoria: Weather", text(filter, R.id.Filter_Category));
        assertEquals("Nadawca: IMGW", text(filter, R.id.Filter_Signature));
        // A new pattern starts with only the message's own level ticked and set to always, so the
        // day rows stay hidden and there is no delete icon.
        assertTrue(checked(filter, R.id.Filter_Level3));
        assertFalse(checked(filter, R.id.Filter_Level2));
        assertTrue(checked(filter, R.id.Filter_IgnoreAlways));
        assertEquals(View.GONE, filter.findViewById(R.id.Filter_DaysLayout).getVisibility());
        assertEquals(View.GONE, filter.findViewById(R.id.Filter_HeaderDeleteIcon).getVisibility());

        // Adds level 5 to the preset level 3.
        click(filter, R.id.Filter_Level5);
        click(filter, R.id.Filter_HeaderSaveIcon);

        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertTrue(shadowOf(filter).getResultIntent().getBooleanExtra("filterChanged", false));
        // -1 marks a new pattern, as opposed to the row index sent when editing from the list.
        assertEquals(-1, shadowOf(filter).getResultIntent().getIntExtra("filterIndex", 0));
        assertEquals(app.getString(R.string.Zapisano_wzorzec_ignorowania), toastText());
        // As these tests show it, a stored line holds category, sender, five level flags (here
        // levels 3 and 5), the always flag, then for each of seven days a ticked flag with from
        // and to hours; a new pattern ticks every day from 0 to 24.
        assertEquals("1|IMGW|0|0|1|0|1|1|" + "1|0|24|".repeat(7), savedPatterns());
    }

    @Test
    public void hourRangesPerDayFollowTheRangeBarAndAreSaved() {
        installed(msg(1, 600, "Burza", "IMGW", 3));
        Activity_Filter filter = filterFromListMenu("Burza");

        // Unticking always reveals the per-day rows, each preset to the whole day.
        click(filter, R.id.Filter_IgnoreAlways);
        assertEquals(View.VISIBLE, filter.findViewById(R.id.Filter_DaysLayout).getVisibility());
        assertEquals(View.VISIBLE, filter.findViewById(R.id.Filter_Day3Select).getVisibility());
        assertEquals("00:00", text(filter, R.id.Filter_Day3From));
        assertEquals("24:00", text(filter, R.id.Filter_Day3To));
        // Every day but the third is unticked, and an unticked day hides its hour selector.
        for (int day : DAY_CHECKBOX)
            if (day != R.id.Filter_Day3Checkbox)
                click(filter, day);
        assertEquals(View.GONE, filter.findViewById(R.id.Filter_Day1Select).getVisibility());

        CrystalRangeSeekbar bar = filter.findViewById(R.id.Filter_Day3Range);
        // Left thumb from 0 to 7, then right thumb from 24 to 16, leaving day 3 at 07:00 to 16:00.
        drag(bar, 0, 7);
        drag(bar, 24, 16);
        assertEquals("07:00", text(filter, R.id.Filter_Day3From));
        assertEquals("16:00", text(filter, R.id.Filter_Day3To));

        click(filter, R.id.Filter_HeaderSaveIcon);

        assertTrue(filter.isFinishing());
        // Always is now 0 and only day 3 is ticked, holding 7 and 16; unticked days keep their
        // stored 0 to 24.
        assertEquals("1|IMGW|0|0|1|0|0|0|" + "0|0|24|0|0|24|1|7|16|" + "0|0|24|".repeat(4), savedPatterns());
    }

    @Test
    public void saveNeedsALevelAndUnlessAlwaysADay() {
        installed(msg(1, 600, "Burza", "IMGW", 3));
        Activity_Filter filter = filterFromListMenu("Burza");

        // Unticking the only ticked level leaves none, so saving is refused with a toast and the
        // editor stays open.
        click(filter, R.id.Filter_Level3);
        click(filter, R.id.Filter_HeaderSaveIcon);
        assertEquals(app.getString(R.string.Co_najmniej_jeden_poziom_musi_być_zaznaczony), toastText());
        assertFalse(filter.isFinishing());

        // Level 1 ticked, always off and every day unticked: now the day rule refuses the save,
        // and nothing reaches the file.
        click(filter, R.id.Filter_Level1);
        click(filter, R.id.Filter_IgnoreAlways);
        for (int day : DAY_CHECKBOX)
            click(filter, day);
        click(filter, R.id.Filter_HeaderSaveIcon);
        assertEquals(app.getString(R.string.Co_najmniej_jeden_dzień_musi_być_zaznaczony), toastText());
        assertFalse(filter.isFinishing());
        assertEquals("", savedPatterns());

        // Turning always back on drops the day requirement even though every day is still
        // unticked.
        click(filter, R.id.Filter_IgnoreAlways);
        click(filter, R.id.Filter_HeaderSaveIcon);
        assertTrue(filter.isFinishing());
        // Only level 1 is left, because the earlier click on level 3 removed the message's own
        // level.
        assertTrue(savedPatterns().startsWith("1|IMGW|1|0|0|0|0|1|"));
    }

    @Test
    public void savedPatternHidesMatchingMessagesFromList() {
        // Two messages share a sender, but the new pattern copies only the first one's level 2, so
        // the level-4 message stays visible.
        installed(msg(1, 3000, "Smog", "GIOŚ", 2), msg(2, 2000, "Pył", "GIOŚ", 4), msg(3, 1000, "Burza", "IMGW", 2));
        Activity_Filter filter = filterFromListMenu("Smog");

        click(filter, R.id.Filter_HeaderSaveIcon);
        // The editor's result is passed to the list the way Android returns it, before the rows
        // are read again.
        shadowOf(list).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());

        // Rows run newest first: ages 1000 then 2000 seconds.
        assertEquals(List.of("Burza", "Pył"), titlesAfterASecond(list));
    }

    @Test
    public void hourRangePatternHidesOnlyOnItsDayWithinItsHours() {
        // Weekday index and hour come from the same Tools helpers the app uses, so the patterns
        // line up with whatever day and hour the test runs at.
        int today = Tools.getWeekDay(), hour = Tools.getHour();
        installed(msg(1, 3000, "Smog", "GIOŚ", 2), msg(2, 2000, "Burza", "IMGW", 2), msg(3, 1000, "Pożar", "PSP", 2));
        boolean[] onlyToday = new boolean[7], onlyTomorrow = new boolean[7];
        onlyToday[today] = true;
        onlyTomorrow[(today + 1) % 7] = true;
        // from..to spans hour to hour+1 and contains the current hour; 0..untilNow ends at the
        // current hour.
        int[] from = new int[7], to = new int[7], untilNow = new int[7];
        Arrays.fill(from, hour);
        Arrays.fill(to, hour + 1);
        Arrays.fill(untilNow, hour);
        Filters filters = new Filters();
        // Three level-2, not-always patterns in category 1: the first covers today at the current
        // hour, the second covers today up to the current hour, the third covers tomorrow.
        filters.addFilter(new Filters.Filter(1, "GIOŚ", false, true, false, false, false, false, onlyToday, from, to));
        filters.addFilter(new Filters.Filter(1, "IMGW", false, true, false, false, false, false, onlyToday, new int[7], untilNow));
        filters.addFilter(new Filters.Filter(1, "PSP", false, true, false, false, false, false, onlyTomorrow, from, to));
        filters.saveToFile(app);

        list = startList();

        // Only the first message is hidden, so an end hour equal to the current hour does not
        // cover it, and a pattern for another day has no effect today.
        assertEquals(List.of("Pożar", "Burza"), titlesAfterASecond(list));
    }

    @Test
    public void filterListShowsPatternsAndATapEditsOne() {
        installed();
        twoPatterns();
        openFilterList();

        RecyclerView rv = laidOut(filterList, R.id.FilterList_RecyclerView);
        // Two stored patterns give two rows, and row 0 shows the any-sender pattern although
        // twoPatterns adds it second.
        assertEquals(2, rv.getChildCount());
        View any = rv.getChildAt(0), imgw = rv.getChildAt(1);
        assertEquals("Kategoria: dowolna", text(any, R.id.FilterListCard_Category));
        assertEquals("Nadawca: dowolny", text(any, R.id.FilterListCard_Signature));
        // One level is named in the singular form; several are listed. An always pattern hides the
        // time line.
        assertEquals("Poziom: krytyczny", text(any, R.id.FilterListCard_Levels));
        assertEquals("Ignorowane tylko w środę od 8:00 do 16:00", text(any, R.id.FilterListCard_Time));
        assertEquals("Kategoria: Weather", text(imgw, R.id.FilterListCard_Category));
        assertEquals("Nadawca: IMGW", text(imgw, R.id.FilterListCard_Signature));
        assertEquals("Poziomy: średni, wysoki", text(imgw, R.id.FilterListCard_Levels));
        assertEquals(View.GONE, imgw.findViewById(R.id.FilterListCard_Time).getVisibility());

        Activity_Filter filter = editFromFilterList(1);
        assertEquals(app.getString(R.string.Następujące_komunikaty_są_ignorowane), text(filter, R.id.Filter_Intro));
        // Editing pre-ticks the stored levels; unticking level 4 and saving leaves level 3, which
        // row 1 shows once the result is delivered.
        assertTrue(checked(filter, R.id.Filter_Level3) && checked(filter, R.id.Filter_Level4));
        click(filter, R.id.Filter_Level4);
        click(filter, R.id.Filter_HeaderSaveIcon);
        shadowOf(filterList).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());

        assertEquals("Poziom: średni", text(laidOut(filterList, R.id.FilterList_RecyclerView).getChildAt(1), R.id.FilterListCard_Levels));
    }

    @Test
    public void longPressOnAPatternRunsTheLongPressGesture() {
        installed();
        twoPatterns();
        // Option 13 is the long-press gesture, set here to delete.
        Settings.setInt(app, 13, Settings.GESTURE_DELETE);
        Settings.saveSettings(app);
        openFilterList();

        // Row 0 is the any-sender pattern, so the file keeps only the other one, on a single line.
        laidOut(filterList, R.id.FilterList_RecyclerView).getChildAt(0).performLongClick();

        assertTrue(savedPatterns().startsWith("1|IMGW|"));
        assertFalse(savedPatterns().contains("\n"));
        assertEquals(1, laidOut(filterList, R.id.FilterList_RecyclerView).getAdapter().getItemCount());
    }

    @Test
    public void editingAPatternLoadsItsHoursAndDeleteRemovesIt() {
        installed();
        twoPatterns();
        openFilterList();

        // Editing a stored pattern shows the delete icon, unlike a new one, and loads its day
        // flags and hours into the per-day rows.
        Activity_Filter filter = editFromFilterList(0);

        assertEquals("Kategoria: dowolna", text(filter, R.id.Filter_Category));
        assertEquals("Nadawca: dowolny", text(filter, R.id.Filter_Signature));
        assertEquals(View.VISIBLE, filter.findViewById(R.id.Filter_HeaderDeleteIcon).getVisibility());
        assertFalse(checked(filter, R.id.Filter_IgnoreAlways));
        assertFalse(checked(filter, R.id.Filter_Day1Checkbox));
        assertEquals(View.GONE, filter.findViewById(R.id.Filter_Day1Select).getVisibility());
        assertTrue(checked(filter, R.id.Filter_Day3Checkbox));
        assertEquals(View.VISIBLE, filter.findViewById(R.id.Filter_Day3Select).getVisibility());
        assertEquals("08:00", text(filter, R.id.Filter_Day3From));
        assertEquals("16:00", text(filter, R.id.Filter_Day3To));

        click(filter, R.id.Filter_HeaderDeleteIcon);

        assertTrue(filter.isFinishing());
        assertTrue(shadowOf(filter).getResultIntent().getBooleanExtra("filterChanged", false));
        // After a delete the editor sends back -1, as for a new pattern, with filterChanged set so
        // the list reloads.
        assertEquals(-1, shadowOf(filter).getResultIntent().getIntExtra("filterIndex", 0));
        assertEquals(app.getString(R.string.Usunięto_wzorzec_ignorowania), toastText());
        assertTrue(savedPatterns().startsWith("1|IMGW|"));
        assertFalse(savedPatterns().contains("\n"));

        shadowOf(filterList).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        RecyclerView rv = laidOut(filterList, R.id.FilterList_RecyclerView);
        assertEquals(1, rv.getChildCount());
        assertEquals("Nadawca: IMGW", text(rv.getChildAt(0), R.id.FilterListCard_Signature));
    }

    @Test
    public void deleteGestureRemovesPatternAndEmptyListShowsHint() {
        installed();
        Filters filters = new Filters();
        // A single level-3 always pattern; its all-false day arrays are not checked because always
        // is set.
        filters.addFilter(new Filters.Filter(1, "IMGW", false, false, true, false, false, true, new boolean[7], new int[7], new int[7]));
        filters.saveToFile(app);
        openFilterList();
        assertEquals(View.GONE, filterList.findViewById(R.id.FilterList_EmptyInfoLayout).getVisibility());

        RecyclerView rv = laidOut(filterList, R.id.FilterList_RecyclerView);
        View row = rv.getChildAt(0);
        // Touches sit at the row's vertical middle and run from x 100 to 900 px in ten 80 px steps
        // 30 ms apart: a rightward swipe across the row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 30L * i, MotionEvent.ACTION_MOVE, 100 + 80 * i, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, 900, y, 0));
        // Idling a second lets the work posted by the swipe run before the file and views are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("", savedPatterns());
        // With no pattern left the recycler is hidden and the empty hint shown instead.
        assertEquals(View.VISIBLE, filterList.findViewById(R.id.FilterList_EmptyInfoLayout).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
        assertTrue(text(filterList, R.id.FilterList_EmptyInfo).startsWith("Nie masz jeszcze wzorców ignorowania."));
        // Back still reports filterChanged, so the opener reloads after a delete made in the list
        // itself.
        filterList.onBackClick(null);
        assertTrue(shadowOf(filterList).getResultIntent().getBooleanExtra("filterChanged", false));
    }
}
