/*
 * Edits one ignore pattern: category, sender signature, which of five levels, and either "always"
 * or per-weekday hour ranges. The screen opens from a serialized message in the "message" extra,
 * with fields split on "|", to create a pattern, or from a "filterIndex" extra to edit a stored
 * one; with neither it closes. Saving or deleting writes the Filters file, returns filterChanged
 * and filterIndex in the result intent and refreshes widgets. The seven day rows are reached
 * through the flat idsDays table, which holds LENGTH ids per day.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

public class Activity_Filter extends Activity {

    /**
     * Loaded from file only when an existing pattern is edited.
     */
    private Filters filters = null;
    /**
     * Stays -1 unless set from the message or the edited pattern; in setupFromFilter a negative
     * value is shown as any category.
     */
    private int categoryId = -1;
    private String signature = "";
    private String categoryName = "";
    /**
     * -1 means a new pattern: onSaveClick adds it instead of replacing one.
     */
    private int editedFilterIndex = -1;
    /**
     * Reported to the caller as "filterChanged".
     */
    private boolean filterChange = false;


    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Tools.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        filters = new Filters(this);

        Settings.ensureLanguageLoaded(this);

        Intent intent = getIntent();
        String msgData = intent.getStringExtra("message");
        editedFilterIndex = intent.getIntExtra("filterIndex", -1);

        // The message extra wins when both extras are present.
        if (msgData != null) {
            setupFromMessage(msgData);
        } else if (editedFilterIndex >= 0) {
            setupFromFilter();
        } else {
            // finish does not end onCreate, so the listener loop below still runs.
            finish();
        }

        // Each day's seekbar listener writes its hours as HH:00, zero-padded below 10, for example
        // 7 gives "07:00" and 24 gives "24:00". i2 is a copy of the loop index because the lambda
        // can only capture an effectively final variable.
        for (int i = 0; i < idsDays.length; i += LENGTH) {
            final int i2 = i;
            CrystalRangeSeekbar seek = findViewById(idsDays[i + POS_RANGE_SEEK]);
            seek.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                TextView t = findViewById(idsDays[i2 + POS_FROM]);
                if (minValue.intValue() < 10) {
                    t.setText("0" + String.valueOf(minValue) + ":00");
                } else {
                    t.setText(String.valueOf(minValue) + ":00");
                }
                TextView t2 = findViewById(idsDays[i2 + POS_TO]);
                if (maxValue.intValue() < 10) {
                    t2.setText("0" + String.valueOf(maxValue) + ":00");
                } else {
                    t2.setText(String.valueOf(maxValue) + ":00");
                }
            });
        }

    }   // onCreate()



    // constants for positions of particular elements in idsDays
    private static final int POS_CHECKBOX = 0;
    private static final int POS_LAYOUT = 1;
    private static final int POS_RANGE_SEEK = 2;
    private static final int POS_FROM = 3;
    private static final int POS_TO = 4;

    /**
     * Ids per day; the id for day d (0-based) is idsDays[d * LENGTH + POS_x], for example day 3's
     * range seekbar is at 3 * 5 + 2 = 17.
     */
    private static final int LENGTH = 5;
    // constants for identifiers for days
    final int[] idsDays = {
            R.id.Filter_Day1Checkbox,
            R.id.Filter_Day1Select,
            R.id.Filter_Day1Range,
            R.id.Filter_Day1From,
            R.id.Filter_Day1To,

            R.id.Filter_Day2Checkbox,
            R.id.Filter_Day2Select,
            R.id.Filter_Day2Range,
            R.id.Filter_Day2From,
            R.id.Filter_Day2To,

            R.id.Filter_Day3Checkbox,
            R.id.Filter_Day3Select,
            R.id.Filter_Day3Range,
            R.id.Filter_Day3From,
            R.id.Filter_Day3To,

            R.id.Filter_Day4Checkbox,
            R.id.Filter_Day4Select,
            R.id.Filter_Day4Range,
            R.id.Filter_Day4From,
            R.id.Filter_Day4To,

            R.id.Filter_Day5Checkbox,
            R.id.Filter_Day5Select,
            R.id.Filter_Day5Range,
            R.id.Filter_Day5From,
            R.id.Filter_Day5To,

            R.id.Filter_Day6Checkbox,
            R.id.Filter_Day6Select,
            R.id.Filter_Day6Range,
            R.id.Filter_Day6From,
            R.id.Filter_Day6To,

            R.id.Filter_Day7Checkbox,
            R.id.Filter_Day7Select,
            R.id.Filter_Day7Range,
            R.id.Filter_Day7From,
            R.id.Filter_Day7To};



    private void setupFromMessage (String msgData) {

        ((TextView) findViewById(R.id.Filter_Intro)).setText(R.string.Następujące_komunikaty_będą_ignorowane);

        Message msg = new Message();
        // The category and signature are copied so the new pattern matches that category and
        // sender exactly.
        msg.parse(this, msgData.split("\\|"), false);
        categoryId = msg.categoryId;
        signature = msg.signature;
        Repository repository = new Repository();
        // The repository is loaded here only to turn the category id into a name; an unknown
        // category closes the screen.
        repository.loadFromFiles(this, false, true, false, true);
        Category category = repository.getCategoryById(msg.categoryId);
        if (category == null) {
            finish();
            return;
        }
        categoryName = category.getName();

        ((TextView) findViewById(R.id.Filter_Category)).setText(Tools.fromHtml(getString(R.string.Kategoria_,
                categoryName)));
        ((TextView) findViewById(R.id.Filter_Signature)).setText(Tools.fromHtml(getString(R.string.Nadawca_,
                Tools.removeSource(msg.signature))));

        ((CheckBox)findViewById(R.id.Filter_Level1)).setChecked(msg.level == 1);
        ((CheckBox)findViewById(R.id.Filter_Level2)).setChecked(msg.level == 2);
        ((CheckBox)findViewById(R.id.Filter_Level3)).setChecked(msg.level == 3);
        ((CheckBox)findViewById(R.id.Filter_Level4)).setChecked(msg.level == 4);
        ((CheckBox)findViewById(R.id.Filter_Level5)).setChecked(msg.level == 5);

        // A new pattern has nothing to delete, so only save and the info text are shown.
        findViewById(R.id.Filter_HeaderDeleteIcon).setVisibility(View.GONE);
        findViewById(R.id.Filter_HeaderSaveIcon).setVisibility(View.VISIBLE);
        findViewById(R.id.Filter_Info).setVisibility(View.VISIBLE);

        CheckBox always = findViewById(R.id.Filter_IgnoreAlways);
        // New patterns default to always ignore. setChecked does not fire the click handler, so
        // onIgnoreAlwaysClick is called by hand to hide the days layout.
        always.setChecked(true);
        onIgnoreAlwaysClick(always);

        for (int i = 0; i < idsDays.length; i += LENGTH) {
            CheckBox dayCheckbox = findViewById(idsDays[i + POS_CHECKBOX]);
            dayCheckbox.setChecked(true);
            // callOnClick fires the checkbox's click listener without toggling it, so the listener
            // sees the state set just above.
            dayCheckbox.callOnClick();
            CrystalRangeSeekbar sb = findViewById(idsDays[i + POS_RANGE_SEEK]);
            // Every day starts with the full 0-24 hour range and a minimum gap of one hour.
            sb
                    .setMinStartValue(0)
                    .setMaxStartValue(24)
                    .setGap(1)
                    .apply();
        }

    }  // setupFromMessage()



    private void setupFromFilter () {

        ((TextView) findViewById(R.id.Filter_Intro)).setText(R.string.Następujące_komunikaty_są_ignorowane);

        // editedFilterIndex is taken as a position in the sorted list, so sorting happens before
        // the lookup.
        filters.loadFromFile(this);
        filters.sort();
        // An index out of range, for example after the file changed, closes the screen.
        if ((editedFilterIndex < 0) || (editedFilterIndex >= filters.filters.size())) {
            finish();
            return;
        }
        Filters.Filter filter = filters.filters.get(editedFilterIndex);

        categoryId = filter.categoryId;
        // A negative category id stands for any category, so no repository lookup is needed.
        if (categoryId >= 0) {
            Repository repository = new Repository();
            repository.loadFromFiles(this, false, true, false, true);
            Category category = repository.getCategoryById(categoryId);
            if (category == null) {
                finish();
                return;
            }
            categoryName = category.getName();
        } else {
            categoryName = getString(R.string.dowolna);
        }

        ((TextView) findViewById(R.id.Filter_Category)).setText(Tools.fromHtml(getString(R.string.Kategoria_,
                categoryName)));
        signature = filter.signature;
        // Only the displayed text becomes "any"; the stored signature stays empty.
        String shownSignature = filter.signature.length() > 0 ? signature : getString(R.string.dowolny);
        ((TextView) findViewById(R.id.Filter_Signature)).setText(Tools.fromHtml(getString(R.string.Nadawca_,
                Tools.removeSource(shownSignature))));

        ((CheckBox)findViewById(R.id.Filter_Level1)).setChecked(filter.levels[1]);
        ((CheckBox)findViewById(R.id.Filter_Level2)).setChecked(filter.levels[2]);
        ((CheckBox)findViewById(R.id.Filter_Level3)).setChecked(filter.levels[3]);
        ((CheckBox)findViewById(R.id.Filter_Level4)).setChecked(filter.levels[4]);
        ((CheckBox)findViewById(R.id.Filter_Level5)).setChecked(filter.levels[5]);

        // Editing an existing pattern shows the delete icon and hides the info text.
        findViewById(R.id.Filter_HeaderDeleteIcon).setVisibility(View.VISIBLE);
        findViewById(R.id.Filter_HeaderSaveIcon).setVisibility(View.VISIBLE);
        findViewById(R.id.Filter_Info).setVisibility(View.GONE);

        CheckBox always = findViewById(R.id.Filter_IgnoreAlways);
        always.setChecked(filter.alwaysIgnore);
        onIgnoreAlwaysClick(always);

        // filter.dayTime, dayTimeFrom and dayTimeTo are indexed by day, 0 to 6.
        for (int i = 0; i < 7; i++) {
            CheckBox dayCheckbox = findViewById(idsDays[i * LENGTH + POS_CHECKBOX]);
            dayCheckbox.setChecked(filter.dayTime[i]);
            dayCheckbox.callOnClick();
            CrystalRangeSeekbar sb = findViewById(idsDays[i * LENGTH + POS_RANGE_SEEK]);
            sb
                    .setMinStartValue(filter.dayTimeFrom[i])
                    .setMaxStartValue(filter.dayTimeTo[i])
                    .setGap(1)
                    .apply();
        }

    }   // setupFromFilter()




    public void onBackClick (View v) {
        finish();
    }



    public void onDelClick (View v) {

        // The result carries filterIndex -1 because the entry no longer exists, and filterChange
        // is always true here.
        filters.deleteFilter(editedFilterIndex);
        filterChange = true;
        filters.saveToFile(this);

        Tools.toast(this, getString(R.string.Usunięto_wzorzec_ignorowania), Toast.LENGTH_SHORT);
        Intent output = new Intent();
        output.putExtra("filterChanged", filterChange);
        output.putExtra("filterIndex", -1);
        setResult(Activity.RESULT_OK, output);
        finish();
        // finish only schedules closing, so the widget refresh still runs.
        Receiver_Widget.updateWidgets(this.getApplication());

    }



    /**
     * A pattern needs at least one level, and also either "always" or at least one checked day;
     * the first checked day ends the search.
     */
    private boolean validate () {

        boolean allLevelsUnselected =
                !(((CheckBox)findViewById(R.id.Filter_Level1)).isChecked() ||
                        ((CheckBox)findViewById(R.id.Filter_Level2)).isChecked() ||
                        ((CheckBox)findViewById(R.id.Filter_Level3)).isChecked() ||
                        ((CheckBox)findViewById(R.id.Filter_Level4)).isChecked() ||
                        ((CheckBox)findViewById(R.id.Filter_Level5)).isChecked());

        if (allLevelsUnselected) {
            Tools.toast(this, getString(R.string.Co_najmniej_jeden_poziom_musi_być_zaznaczony), Toast.LENGTH_SHORT);
            return false;
        }

        if (((CheckBox)findViewById(R.id.Filter_IgnoreAlways)).isChecked())
            return true;

        for (int i = 0; i < 7; i++) {
            if (((CheckBox) findViewById(idsDays[i * LENGTH + POS_CHECKBOX])).isChecked())
                return true;
        }

        Tools.toast(this, getString(R.string.Co_najmniej_jeden_dzień_musi_być_zaznaczony), Toast.LENGTH_SHORT);
        return false;

    }



    public void onSaveClick (View v) {

        if (!validate())
            return;

        // One slot per day, 0 to 6; from and to are whole hours read from the seekbars.
        boolean[] times = new boolean[7];
        int[] from = new int[7];
        int[] to = new int[7];

        for (int i = 0; i < 7; i++) {
            times[i] = ((CheckBox) findViewById(idsDays[i * LENGTH + POS_CHECKBOX])).isChecked();
            from[i] = ((CrystalRangeSeekbar) findViewById(idsDays[i * LENGTH + POS_RANGE_SEEK]))
                    .getSelectedMinValue().intValue();
            to[i] = ((CrystalRangeSeekbar) findViewById(idsDays[i * LENGTH + POS_RANGE_SEEK]))
                    .getSelectedMaxValue().intValue();
        }

        Filters.Filter filter = new Filters.Filter(categoryId, signature,
                ((CheckBox)findViewById(R.id.Filter_Level1)).isChecked(),
                ((CheckBox)findViewById(R.id.Filter_Level2)).isChecked(),
                ((CheckBox)findViewById(R.id.Filter_Level3)).isChecked(),
                ((CheckBox)findViewById(R.id.Filter_Level4)).isChecked(),
                ((CheckBox)findViewById(R.id.Filter_Level5)).isChecked(),
                ((CheckBox)findViewById(R.id.Filter_IgnoreAlways)).isChecked(),
                times, from, to);

        // Adding and replacing both report whether the list changed, and the file is rewritten
        // only then; the saved toast shows either way.
        if (editedFilterIndex == -1) {
            filterChange = filters.addFilter(filter);
        } else {
            filterChange = filters.replaceFilter(editedFilterIndex, filter);
        }

        if (filterChange) {
            filters.saveToFile(this);
        }
        Tools.toast(this, getString(R.string.Zapisano_wzorzec_ignorowania), Toast.LENGTH_SHORT);

        Intent output = new Intent();
        output.putExtra("filterChanged", filterChange);
        // For a new pattern this stays -1.
        output.putExtra("filterIndex", editedFilterIndex);
        setResult(Activity.RESULT_OK, output);
        finish();
        Receiver_Widget.updateWidgets(this.getApplication());

    }



    public void onIgnoreAlwaysClick (View v) {

        CheckBox ignoreAlways = (CheckBox) v;
        // "Always" hides all day rows, because times do not apply then.
        findViewById(R.id.Filter_DaysLayout).setVisibility(ignoreAlways.isChecked() ? View.GONE : View.VISIBLE);

    }



    public void onDayClick (View v) {

        // The tag holds the 1-based day number as text (1 if unparsable), so subtracting 1 gives
        // the day index. For example, tag "3" gives index 2 and that day's hours row idsDays[2 * 5
        // + 1].
        int tag = Tools.s2i(v.getTag().toString(), 1) -1;

        findViewById(idsDays[tag * LENGTH + POS_LAYOUT]).setVisibility(
                ((CheckBox)v).isChecked() ? View.VISIBLE : View.GONE);

    }




}   // Activity_Filter ()
