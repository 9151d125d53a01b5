/*
 * Drives the widget settings activity under Robolectric and checks three behaviours. The
 * collapsible sections open one at a time, close and survive recreation. Checkbox, size and font
 * choices change a live sample and reach both a placed widget and the stored settings once the
 * activity pauses. Each colour row opens a picker seeded with the stored colour and keeps the
 * chosen one. Widgets are placed through the shadow AppWidgetManager, and stored keys are read
 * back only after freshProcess().
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget's settings screen: sections, elements, sizes and fonts, colours; saved on leaving. */
public class WidgetSettingsTest extends AppTest {

    /**
     * Kept so tests can recreate and pause the activity; settings must be fetched again after
     * every recreate, because recreation yields a new activity instance.
     */
    private ActivityController<Activity_WidgetSettings> screen;
    private Activity_WidgetSettings settings;
    private ShadowAppWidgetManager widgets;

    @Before
    public void open() {
        // The shadow lets a test place a widget with createWidget and later read back the views
        // the app pushed to it with getViewFor.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and ready for clicks.
        screen = Robolectric.buildActivity(Activity_WidgetSettings.class).setup();
        settings = screen.get();
    }

    private int visibility(int id) {
        return settings.findViewById(id).getVisibility();
    }

    @Test
    public void sectionsOpenOneAtATimeAndCollapseBeforeLeaving() {
        // At start every section is collapsed and every section header is shown.
        assertEquals(View.GONE, visibility(R.id.WidgetSettings_sizesSection));
        assertEquals(View.VISIBLE, visibility(R.id.WidgetSettings_colorsOnOff));

        // Opening one section hides the other section headers, so only one section can be open at
        // a time.
        click(settings, R.id.WidgetSettings_sizesOnOff);
        assertEquals(View.VISIBLE, visibility(R.id.WidgetSettings_sizesSection));
        assertEquals(View.GONE, visibility(R.id.WidgetSettings_elementsOnOff));
        assertEquals(View.GONE, visibility(R.id.WidgetSettings_colorsSection));

        // The open section survives recreation, as after a rotation.
        screen.recreate();
        settings = screen.get();
        assertEquals(View.VISIBLE, visibility(R.id.WidgetSettings_sizesSection));

        // Back first collapses the open section and brings the headers back instead of finishing
        // the activity.
        settings.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.WidgetSettings_sizesSection));
        assertEquals(View.VISIBLE, visibility(R.id.WidgetSettings_elementsOnOff));
        assertFalse(settings.isFinishing());

        click(settings, R.id.WidgetSettings_colorsOnOff);
        // OK behaves like Back: with a section open it only collapses it, and only the second
        // press finishes the activity.
        settings.onOkClick(null);
        assertEquals(View.GONE, visibility(R.id.WidgetSettings_colorsSection));
        assertFalse(settings.isFinishing());
        settings.onOkClick(null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void rotatedWithAllSectionsCollapsedKeepsEverySectionHeader() {
        // Recreation with nothing open must not hide any header or open any section.
        screen.recreate();
        settings = screen.get();
        assertEquals(View.VISIBLE, visibility(R.id.WidgetSettings_elementsOnOff));
        assertEquals(View.VISIBLE, visibility(R.id.WidgetSettings_colorsOnOff));
        assertEquals(View.GONE, visibility(R.id.WidgetSettings_sizesSection));
    }

    @Test
    public void elementsSizesAndFontsAreSavedOnLeavingAndWidgetFollows() throws Exception {
        // A widget is placed before the changes so that the save on pause has a widget to update.
        int id = widgets.createWidget(Receiver_Widget.class, R.layout.widget);
        CheckBox logo = settings.findViewById(R.id.WidgetSettings_showLogo);
        assertTrue(logo.isChecked());
        logo.performClick();
        click(settings, R.id.WidgetSettings_openApp);

        SeekBar headerSize = settings.findViewById(R.id.WidgetSettings_headerSize);
        TextView sample = settings.findViewById(R.id.WidgetSettings_headerSizeLabel);
        // The header size bar starts at 70; at 125 the sample shows 15.5 pt, while the widget and
        // key 27 get 15, so the stored size is whole points.
        assertEquals(70, headerSize.getProgress());
        headerSize.setProgress(125);
        assertEquals(pt(15.5f), sample.getTextSize(), 0.01);
        // Each click changes the sample's typeface: after the first it is condensed at normal
        // weight, after the second medium.
        click(settings, R.id.WidgetSettings_headerBold);
        assertEquals(Typeface.create("sans-serif-condensed", Typeface.NORMAL), sample.getTypeface());
        click(settings, R.id.WidgetSettings_headerCondensed);
        assertEquals(Typeface.create("sans-serif-medium", Typeface.NORMAL), sample.getTypeface());

        // Pausing is what saves and pushes to widgets; idle() runs the work it posts before the
        // widget's views are read.
        screen.pause();
        idle();
        View widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.Widget_logo).getVisibility());
        TextView header = widget.findViewById(R.id.Widget_headerBold);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(pt(15), header.getTextSize(), 0.01);

        // Keys are read after freshProcess() so the stored values are what is checked.
        freshProcess();
        assertFalse(Settings.getBool(app, 25));
        assertFalse(Settings.getBool(app, 26));
        assertEquals(15, Settings.getInt(app, 27));
        assertTrue(Settings.getBool(app, 37));
        assertFalse(Settings.getBool(app, 38));
    }

    @Test
    public void eachColourRowOpensPickerAndChosenColoursAreSaved() throws Exception {
        int id = widgets.createWidget(Receiver_Widget.class, R.layout.widget);
        // Order matters: row i opens the picker with id i + 1 and stored key 30 + i, so the header
        // row (i = 2) uses id 3 and key 32.
        int[] swatches = {R.id.WidgetSettings_backgroundColor, R.id.WidgetSettings_frameColor, R.id.WidgetSettings_headerColor,
                R.id.WidgetSettings_placeColor, R.id.WidgetSettings_titleColor};
        for (int i = 0; i < swatches.length; i++) {
            ((View) settings.findViewById(swatches[i]).getParent()).performClick();
            idle();
            DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
            assertEquals(i + 1, picker.getArguments().getInt("id"));
            assertEquals(Settings.getInt(app, 30 + i), picker.getArguments().getInt("color"));
            // Dismissing and idling removes this picker, so the next lookup by tag finds the newly
            // opened one.
            picker.dismiss();
            idle();

            // Each row gets a distinct colour, 0xff102030 + i, so a mix-up between rows would show
            // in the asserts.
            settings.onColorSelected(i + 1, 0xff102030 + i);
            assertEquals(0xff102030 + i, ((ColorDrawable) settings.findViewById(swatches[i]).getBackground()).getColor());
        }

        screen.pause();
        idle();
        View widget = widgets.getViewFor(id);
        // 0xff102032 came from the header row (i = 2) and 0xff102031 from the frame row (i = 1).
        assertEquals(0xff102032, ((TextView) widget.findViewById(R.id.Widget_headerCond)).getCurrentTextColor());
        assertEquals(0xff102031, ((ColorDrawable) widget.findViewById(R.id.Widget_frameTop).getBackground()).getColor());

        freshProcess();
        for (int i = 0; i < swatches.length; i++)
            assertEquals(0xff102030 + i, Settings.getInt(app, 30 + i));
    }
}
