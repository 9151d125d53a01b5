/*
 * Edits the home-screen widget's look: shown elements, tap behaviour, text sizes, fonts and five
 * colors. onResume copies stored settings into checkboxes, seek bars and color fields; onPause
 * writes all of them back, saves settings and asks Receiver_Widget to update the widgets, so every
 * pause keeps the current state. Four collapsible sections act as an accordion tracked by
 * showingSection, and OK or back collapses an open section before leaving. Each color swatch opens
 * a ColorPickerDialog whose id comes back in onColorSelected to choose the field and swatch to
 * change.
 */
package com.aldeno.ostrzegator;

import androidx.fragment.app.FragmentActivity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class Activity_WidgetSettings extends FragmentActivity implements ColorPickerDialogListener {

	/**
	 * One id per color, used as the swatch view tag parsed in onColorClick, as the picker dialog
	 * id, and in the switch of onColorSelected, so all three must agree.
	 */
	final static int DIALOG_COLOR_BACKGROUND=1;
	final static int DIALOG_COLOR_FRAME=2;
	final static int DIALOG_COLOR_HEADER=3;
	final static int DIALOG_COLOR_PLACE=4;
	final static int DIALOG_COLOR_TITLE=5;

	/**
	 * Current colors, held between picker choices and onPause, which stores them.
	 */
	private int colorBackground;
	private int colorFrame;
	private int colorHeader;
	private int colorPlace;
	private int colorTitle;

	/**
	 * -1 means every section is collapsed; otherwise an index into sectionId and sectionOnOffId,
	 * which list the four sections in the same order. Kept across rotation through
	 * onSaveInstanceState.
	 */
	private int showingSection=-1;
	private final int[] sectionId= new int[]{
			R.id.WidgetSettings_elementsSection,
			R.id.WidgetSettings_behaviourSection,
			R.id.WidgetSettings_sizesSection,
			R.id.WidgetSettings_colorsSection
	};
	private final int[] sectionOnOffId= new int[]{
			R.id.WidgetSettings_elementsOnOff,
			R.id.WidgetSettings_behaviourOnOff,
			R.id.WidgetSettings_sizesOnOff,
			R.id.WidgetSettings_colorsOnOff
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_settings);
		if (savedInstanceState!=null && savedInstanceState.getInt("showingSection")!=-1) {
			// Reopens the section that was expanded before rotation; otherwise all start collapsed.
			showingSection = savedInstanceState.getInt("showingSection");
			showSection(showingSection);
		} else
			collapseSections();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// variables that persists rotation
		savedInstanceState.putInt("showingSection", showingSection);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// elements section
		loadCheckbox(R.id.WidgetSettings_showLevel, Settings.OPT_WIDGET_SHOW_LEVEL);
		loadCheckbox(R.id.WidgetSettings_showPlace, Settings.OPT_WIDGET_SHOW_PLACE);
		loadCheckbox(R.id.WidgetSettings_showAbstract, Settings.OPT_WIDGET_SHOW_ABSTRACT);
		loadCheckbox(R.id.WidgetSettings_showLogo, Settings.OPT_WIDGET_SHOW_LOGO);
		// behaviour section
		loadCheckbox(R.id.WidgetSettings_openApp, Settings.OPT_WIDGET_OPEN_APP);
		// sizes section
		loadSeekBar(R.id.WidgetSettings_headerSize, R.id.WidgetSettings_headerSizeLabel, Settings.OPT_WIDGET_HEADER_SIZE);
		loadSeekBar(R.id.WidgetSettings_placeSize, R.id.WidgetSettings_placeSizeLabel, Settings.OPT_WIDGET_PLACE_SIZE);
		loadSeekBar(R.id.WidgetSettings_titleSize, R.id.WidgetSettings_titleSizeLabel, Settings.OPT_WIDGET_TITLE_SIZE);
		loadCheckbox(R.id.WidgetSettings_headerBold, Settings.OPT_WIDGET_BOLD_HEADER);
		loadCheckbox(R.id.WidgetSettings_headerCondensed, Settings.OPT_WIDGET_COND_HEADER);
		loadCheckbox(R.id.WidgetSettings_titleBold, Settings.OPT_WIDGET_BOLD_TITLE);
		loadCheckbox(R.id.WidgetSettings_titleCondensed, Settings.OPT_WIDGET_COND_TITLE);
		loadCheckbox(R.id.WidgetSettings_placeBold, Settings.OPT_WIDGET_BOLD_PLACE);
		loadCheckbox(R.id.WidgetSettings_placeCondensed, Settings.OPT_WIDGET_COND_PLACE);
		// colors section
		colorBackground=Settings.getInt(this, Settings.OPT_WIDGET_COLOR_BACKGROUND);
		colorFrame=Settings.getInt(this, Settings.OPT_WIDGET_COLOR_FRAME);
		colorHeader=Settings.getInt(this, Settings.OPT_WIDGET_COLOR_HEADER);
		colorPlace=Settings.getInt(this, Settings.OPT_WIDGET_COLOR_PLACE);
		colorTitle=Settings.getInt(this, Settings.OPT_WIDGET_COLOR_TITLE);
		// Calling onColorSelected here both sets each color field again and paints the matching
		// swatch.
		onColorSelected(DIALOG_COLOR_BACKGROUND, colorBackground);
		onColorSelected(DIALOG_COLOR_FRAME, colorFrame);
		onColorSelected(DIALOG_COLOR_HEADER, colorHeader);
		onColorSelected(DIALOG_COLOR_PLACE, colorPlace);
		onColorSelected(DIALOG_COLOR_TITLE, colorTitle);

		// set fonts
		onHeaderBoldClick(findViewById(R.id.WidgetSettings_headerBold));
		onTitleBoldClick(findViewById(R.id.WidgetSettings_titleBold));
		onPlaceBoldClick(findViewById(R.id.WidgetSettings_placeBold));
	}

	/**
	 * Runs on every pause, including after OK or back finish the screen, so changes are kept
	 * without a separate save step; settings are saved before Receiver_Widget.updateWidgets is
	 * called.
	 */
	@Override
	protected void onPause() {
		// elements section
		saveCheckbox(R.id.WidgetSettings_showLevel, Settings.OPT_WIDGET_SHOW_LEVEL);
		saveCheckbox(R.id.WidgetSettings_showPlace, Settings.OPT_WIDGET_SHOW_PLACE);
		saveCheckbox(R.id.WidgetSettings_showAbstract, Settings.OPT_WIDGET_SHOW_ABSTRACT);
		saveCheckbox(R.id.WidgetSettings_showLogo, Settings.OPT_WIDGET_SHOW_LOGO);
		// behaviour section
		saveCheckbox(R.id.WidgetSettings_openApp, Settings.OPT_WIDGET_OPEN_APP);
		// sizes section
		saveSeekBar(R.id.WidgetSettings_headerSize, Settings.OPT_WIDGET_HEADER_SIZE);
		saveSeekBar(R.id.WidgetSettings_placeSize, Settings.OPT_WIDGET_PLACE_SIZE);
		saveSeekBar(R.id.WidgetSettings_titleSize, Settings.OPT_WIDGET_TITLE_SIZE);
		saveCheckbox(R.id.WidgetSettings_headerBold, Settings.OPT_WIDGET_BOLD_HEADER);
		saveCheckbox(R.id.WidgetSettings_headerCondensed, Settings.OPT_WIDGET_COND_HEADER);
		saveCheckbox(R.id.WidgetSettings_titleBold, Settings.OPT_WIDGET_BOLD_TITLE);
		saveCheckbox(R.id.WidgetSettings_titleCondensed, Settings.OPT_WIDGET_COND_TITLE);
		saveCheckbox(R.id.WidgetSettings_placeBold, Settings.OPT_WIDGET_BOLD_PLACE);
		saveCheckbox(R.id.WidgetSettings_placeCondensed, Settings.OPT_WIDGET_COND_PLACE);
		// colors section
		Settings.setInt(this, Settings.OPT_WIDGET_COLOR_BACKGROUND, colorBackground);
		Settings.setInt(this, Settings.OPT_WIDGET_COLOR_FRAME, colorFrame);
		Settings.setInt(this, Settings.OPT_WIDGET_COLOR_HEADER, colorHeader);
		Settings.setInt(this, Settings.OPT_WIDGET_COLOR_PLACE, colorPlace);
		Settings.setInt(this, Settings.OPT_WIDGET_COLOR_TITLE, colorTitle);
		// save settings
		Settings.saveSettings(this);
		// update widget
		Receiver_Widget.updateWidgets(getApplication());
		super.onPause();
	}

	void loadCheckbox(int id, int setting) {
		((CheckBox)findViewById(id)).setChecked(Settings.getBool(this, setting));
	}

	void saveCheckbox(int id, int setting) {
		Settings.setBool(this, setting, ((CheckBox)findViewById(id)).isChecked());
	}

	/**
	 * Example: a stored size of 12 gives progress 90 and a 12 pt label; a stored value below 3
	 * gives a negative progress, which SeekBar clamps to its minimum.
	 */
	void loadSeekBar(int id, final int idLabel, int setting) {
		SeekBar seekBar=findViewById(id);
		// The listener is attached before setProgress so the loaded value can reach the label. A
		// progress already restored after rotation fires no callback, so the label is also set here.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					((TextView)findViewById(idLabel)).setTextSize(TypedValue.COMPLEX_UNIT_PT, (float) (3.0+0.10*progress));
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			}
		);
		// label size = 3.0 + progress/10, so progress = setting*10-30
		seekBar.setProgress(Settings.getInt(this, setting)*10-30);
		((TextView)findViewById(idLabel)).setTextSize(TypedValue.COMPLEX_UNIT_PT, (float) (3.0+0.10*seekBar.getProgress()));
	}

	/**
	 * Example: progress 95 gives 9.5 + 3.0 = 12.5, stored as 12, so only whole sizes are kept and
	 * the preview may have been larger than what is saved.
	 */
	void saveSeekBar(int id, int setting) {
		// inverse of the mapping in loadSeekBar, truncated to int
		Settings.setInt(this, setting, (int)(((SeekBar)findViewById(id)).getProgress()*0.1F+3.0F));
	}

	/**
	 * With a section open the first press only collapses it; the next press finishes, which runs
	 * onPause and saves.
	 */
	public void onOkClick(View view) {
		if (showingSection!=-1)
			collapseSections();
		else
			finish();
	}

	@Override
	public void onBackPressed() {
		// Same two-step behaviour as the OK button: collapse first, then leave.
		if (showingSection!=-1)
			collapseSections();
		else
			super.onBackPressed();
	}

	@Override
	public void onDialogDismissed(int dialogId) {
		// not used
	}

	/**
	 * The view tag, parsed by Tools.s2i with 0 as default, picks the dialog title and starting
	 * color. A tag outside 1–5 gets the generic title and color 0, and since the same id goes to
	 * the dialog, onColorSelected later ignores that choice in its default branch.
	 */
	public void onColorClick(View view) {
		int dialogId=Tools.s2i(view.getTag().toString(), 0);
		int dialogTitle;
		int dialogColor;
		switch (dialogId) {
			case DIALOG_COLOR_BACKGROUND:
				dialogTitle=R.string.tło_widżetu;
				dialogColor=colorBackground;
				break;
			case DIALOG_COLOR_FRAME:
				dialogTitle=R.string.ramka;
				dialogColor=colorFrame;
				break;
			case DIALOG_COLOR_HEADER:
				dialogTitle=R.string.nagłówek_widżetu;
				dialogColor=colorHeader;
				break;
			case DIALOG_COLOR_PLACE:
				dialogTitle=R.string.nazwa_miejsca;
				dialogColor=colorPlace;
				break;
			case DIALOG_COLOR_TITLE:
				dialogTitle=R.string.nagłówek_komunikatu;
				dialogColor=colorTitle;
				break;
			default:
				dialogTitle=R.string.Wybierz_kolor;
				dialogColor=0;
				break;
		}
		// The alpha slider is on, so chosen colors can carry transparency.
		ColorPickerDialog.newBuilder()
				.setColor(dialogColor)
				.setDialogTitle(dialogTitle)
				.setShowAlphaSlider(true)
				.setDialogType(ColorPickerDialog.TYPE_CUSTOM)
				.setAllowPresets(true)
				.setPresetsButtonText(R.string.Paleta)
				.setSelectedButtonText(R.string.OK)
				.setCustomButtonText(R.string.Próbnik)
				.setDialogId(dialogId)
				.show(this);
	}

	/**
	 * Called by the picker and by onResume; for a known id it updates the color field and paints
	 * the swatch, for any other id it returns without change.
	 */
	@Override
	public void onColorSelected(int dialogId, int color) {
		TextView view;
		switch (dialogId) {
			case DIALOG_COLOR_BACKGROUND:
				view=findViewById(R.id.WidgetSettings_backgroundColor);
				colorBackground=color;
				break;
			case DIALOG_COLOR_FRAME:
				view=findViewById(R.id.WidgetSettings_frameColor);
				colorFrame=color;
				break;
			case DIALOG_COLOR_HEADER:
				view=findViewById(R.id.WidgetSettings_headerColor);
				colorHeader =color;
				break;
			case DIALOG_COLOR_PLACE:
				view=findViewById(R.id.WidgetSettings_placeColor);
				colorPlace=color;
				break;
			case DIALOG_COLOR_TITLE:
				view=findViewById(R.id.WidgetSettings_titleColor);
				colorTitle=color;
				break;
			default:
				return;
		}
		view.setBackgroundColor(color);
	}

	/**
	 * The parameter shadows the field of the same name, hence this.sectionId for the array.
	 * Opening one section hides every other section's header as well as its body; an index outside
	 * 0–3 hides all of them while still being stored in showingSection.
	 */
	private void showSection(int sectionId) {
		showingSection=sectionId;
		for (int i=0; i<this.sectionId.length; i++)
			if (i==sectionId) {
				findViewById(this.sectionOnOffId[i]).setVisibility(View.VISIBLE);
				findViewById(this.sectionId[i]).setVisibility(View.VISIBLE);
			} else {
				findViewById(this.sectionOnOffId[i]).setVisibility(View.GONE);
				findViewById(this.sectionId[i]).setVisibility(View.GONE);
			}
	}

	/**
	 * Returns to the overview: all four headers visible and every body hidden.
	 */
	private void collapseSections() {
		showingSection=-1;
		for (int i=0; i<sectionOnOffId.length; i++) {
			findViewById(sectionOnOffId[i]).setVisibility(View.VISIBLE);
			findViewById(sectionId[i]).setVisibility(View.GONE);
		}
	}

	/**
	 * The tag is parsed by Tools.s2i with 0 as default, which selects the first section.
	 */
	public void onSectionClick(View view) {
		showSection(Tools.s2i(view.getTag().toString(), 0));
	}

	/**
	 * Bold is shown by a heavier font family, not by Typeface.BOLD: bold and condensed gives
	 * sans-serif-condensed, bold alone sans-serif-medium, condensed alone
	 * sans-serif-condensed-light, neither sans-serif-light.
	 */
	private static Typeface CreateFont(boolean bold, boolean condensed) {
		if (bold) {
			if (condensed)
				return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
			else
				return Typeface.create("sans-serif-medium", Typeface.NORMAL);
		}
		if (condensed)
			return Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	/**
	 * The view argument is unused; state comes from both checkboxes, so onResume can call this
	 * with any view.
	 */
	public void onHeaderBoldClick(View view) {
		boolean bold=((CheckBox)findViewById(R.id.WidgetSettings_headerBold)).isChecked();
		boolean condensed=((CheckBox)findViewById(R.id.WidgetSettings_headerCondensed)).isChecked();
		((TextView)findViewById(R.id.WidgetSettings_headerSizeLabel)).setTypeface(CreateFont(bold, condensed));
	}

	/**
	 * Same pattern for the place label, reading the place bold and condensed checkboxes.
	 */
	public void onPlaceBoldClick(View view) {
		boolean bold=((CheckBox)findViewById(R.id.WidgetSettings_placeBold)).isChecked();
		boolean condensed=((CheckBox)findViewById(R.id.WidgetSettings_placeCondensed)).isChecked();
		((TextView)findViewById(R.id.WidgetSettings_placeSizeLabel)).setTypeface(CreateFont(bold, condensed));
	}

	/**
	 * Same pattern for the title label, reading the title bold and condensed checkboxes.
	 */
	public void onTitleBoldClick(View view) {
		boolean bold=((CheckBox)findViewById(R.id.WidgetSettings_titleBold)).isChecked();
		boolean condensed=((CheckBox)findViewById(R.id.WidgetSettings_titleCondensed)).isChecked();
		((TextView)findViewById(R.id.WidgetSettings_titleSizeLabel)).setTypeface(CreateFont(bold, condensed));
	}

}
