/*
 * Shows the app's preferences screen and keeps it in step with the stored Settings values.
 * onCreate builds the gesture and colour option lists and restores the one expanded section;
 * onResume copies stored values into checkboxes, radio buttons, the font seek bar and tag-driven
 * pseudo-spinners, then records a baseline of the values that affect the message list. onPause
 * writes every control back to Settings and, when the language changed, moves Firebase topic
 * subscriptions and starts a feed download. finish compares the controls with the baseline and
 * returns flags telling the caller whether to refresh the list or reload filters and places. Child
 * screens and the ringtone picker report back through onActivityResult, and gesture and theme
 * choices use popup menus over a curtain view placed next to the tapped control.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Implements the task listener so that Repository.feedDownload, started from onPause or
 * onFeedClick, can report back to callback_onTaskFinished.
 */
public class Activity_Settings extends Activity implements TaskRunner.TaskFinishedListener<String> {
	// SHARED PROPERTIES:
	private static final int ACTIVITY_RESULT_CATEGORIES = 1;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult dispatches on them, so each
	 * must stay distinct.
	 */
	private static final int ACTIVITY_RESULT_SOUND = 2;
	private static final int ACTIVITY_RESULT_FILTERS = 3;
	private static final int ACTIVITY_RESULT_PLACES = 4;
	// PROPERTIES:
	final ArrayList<SpinnerModel> listGestures = new ArrayList<>();
	/**
	 * Both lists are indexed by the integer stored in Settings: loadSpinner calls list.get(value)
	 * directly, so the order they are filled in onCreate fixes what each stored number means.
	 */
	final ArrayList<SpinnerModel> listColors = new ArrayList<>();
	/**
	 * Passed to Repository.feedDownload so downloads run through this runner and finish in
	 * callback_onTaskFinished.
	 */
	private final TaskRunner<String> taskRunner = new TaskRunner<>();
	/**
	 * Index into the parallel section arrays of the expanded section, or -1 when all are
	 * collapsed; kept across recreation through onSaveInstanceState.
	 */
	private int showingSection = -1;
	/**
	 * Raised by child-screen results or by restoring messages, and only ever reported back to the
	 * caller in finish, never cleared after onCreate.
	 */
	private boolean changeRequiresListRefresh, changeRequiresFiltersReload, changeRequiresPlacesReload;
	/**
	 * Baselines captured at the end of onResume; finish compares them with the current controls to
	 * decide whether the caller's list needs refreshing.
	 */
	private int selectedLang;
	private boolean newMargin;
	private boolean forceSort;
	/**
	 * Snapshot in the "1|0|…" form built by getListImportantValues.
	 */
	private String importantValuesInit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// theme has to be set before super.onCreate()
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Starts every reload flag at false so only changes made during this visit are reported.
		changeRequiresListRefresh = changeRequiresFiltersReload = changeRequiresPlacesReload = false;
		// Must run before collapseSections or showSection below, because both read sectionVisible
		// to decide which section headers appear.
		developer = Settings.getBool(this, Settings.OPT_DEVELOPER_ON);
		sectionVisible[sectionVisible.length - 1] = developer;
		// The dark colour setting is hidden below Android 6.0.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			findViewById(R.id.Setting_colorsDark).setVisibility(View.GONE);
		}
		// Section index 4 (the app section) is shown only up to Android 9.
		sectionVisible[4] = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
		// A saved value of -1 means nothing was expanded, so that case collapses everything like a
		// fresh start.
		if (savedInstanceState != null && savedInstanceState.getInt("showingSection") != -1) {
			showingSection = savedInstanceState.getInt("showingSection");
			showSection(showingSection);
		} else {
			collapseSections();
		}
		// Order must match the stored gesture numbers, e.g. stored value 2 shows the third entry.
		listGestures.add(new SpinnerModel(getString(R.string.gest_nic), R.drawable.ic_bed));
		listGestures.add(new SpinnerModel(getString(R.string.gest_odczytaj), R.drawable.ic_eye));
		listGestures.add(new SpinnerModel(getString(R.string.gest_usuń), R.drawable.ic_delete2));
		listGestures.add(new SpinnerModel(getString(R.string.gest_oznacz), R.drawable.ic_message_unread2));
		listGestures.add(new SpinnerModel(getString(R.string.gest_menu), R.drawable.ic_menu_horizontal));
		listGestures.add(new SpinnerModel(getString(R.string.gest_markuj), R.drawable.ic_check));
		listColors.add(new SpinnerModel(getString(R.string.domyślne), R.drawable.ic_palette));
		listColors.add(new SpinnerModel(getString(R.string.ciemne), R.drawable.ic_palette));
		listColors.add(new SpinnerModel(getString(R.string.białe), R.drawable.ic_palette));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Read back in onCreate to re-expand the same section after recreation.
		savedInstanceState.putInt("showingSection", showingSection);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void finish() {
		// Language, margin and forced-sort changes need a list redraw even though they are not in
		// the important-values string, except language which is in both.
		boolean refreshList = (selectedLang != getSelectedLang()) || (newMargin != getNewMargin()) || (forceSort != getForceSort());
		if (refreshList) changeRequiresListRefresh = true;
		Intent result = new Intent();
		result.putExtra("changeRequiresFilterReload", changeRequiresFiltersReload);
		result.putExtra("changeRequiresPlacesReload", changeRequiresPlacesReload);
		// Any filter or place reload also implies a refresh; the string compare catches toggles
		// such as unread-first going from "1|…" at the baseline to "0|…" now.
		result.putExtra("changeRequiresListRefresh", (selectedLang != getSelectedLang()) || changeRequiresListRefresh || changeRequiresFiltersReload || changeRequiresPlacesReload || !importantValuesInit.equals(getListImportantValues()));
		setResult(Activity.RESULT_OK, result);
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without foreground location permission the background-location checkbox is disabled and
		// its stored value is neither loaded here nor saved in onPause.
		boolean foregroundLocationGranted = Tools.locationForegroundGranted(this);
		findViewById(R.id.Settings_BackLoc_CheckBox).setEnabled(foregroundLocationGranted);
		if (foregroundLocationGranted) {
			loadCheckbox(R.id.Settings_BackLoc_CheckBox, Settings.OPT_ALLOW_BACKGROUND_LOC);
		}
		loadSpinner(R.id.Settings_gestureClick, Settings.OPT_GESTURE_CLICK, listGestures);
		loadSpinner(R.id.Settings_gestureLongClick, Settings.OPT_GESTURE_LONG_CLICK, listGestures);
		loadSpinner(R.id.Settings_gestureLeft, Settings.OPT_GESTURE_LEFT, listGestures);
		loadSpinner(R.id.Settings_gestureRight, Settings.OPT_GESTURE_RIGHT, listGestures);
		loadSpinner(R.id.Settings_colors, Settings.OPT_COLOR_THEME, listColors);
		loadCheckbox(R.id.Settings_Loc_CheckBox, Settings.OPT_ONLY_PLACES);
		// With no saved places the places-only option cannot apply, so it is unchecked, greyed and
		// an explanation is shown; onPause then stores false.
		int placeCount = (new Places(this)).places.size();
		if (placeCount == 0) {
			findViewById(R.id.Settings_Loc_CheckBox).setEnabled(false);
			((CheckBox) findViewById(R.id.Settings_Loc_CheckBox)).setChecked(false);
			((TextView) findViewById(R.id.Settings_Loc_Label)).setTextColor(Tools.getAttrColor(this, R.attr.colorTextFaded));
			findViewById(R.id.Settings_Loc_Desc2).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.Settings_Loc_CheckBox).setEnabled(true);
			((TextView) findViewById(R.id.Settings_Loc_Label)).setTextColor(Tools.getAttrColor(this, R.attr.colorText));
			findViewById(R.id.Settings_Loc_Desc2).setVisibility(View.GONE);
		}
		loadCheckbox(R.id.Settings_ShowNotifications_CheckBox, Settings.OPT_SHOW_NOTIFICATIONS);
		loadShowLocated();
		loadCheckbox(R.id.Settings_ShortList_CheckBox, Settings.OPT_SHOW_SHORT_LIST);
		loadCheckbox(R.id.Settings_UnreadFirst_CheckBox, Settings.OPT_SHOW_UNREAD_FIRST);
		loadCheckbox(R.id.Settings_Zip_CheckBox, Settings.OPT_FEED_USE_ZIP);
		loadCheckbox(R.id.Settings_Sound_CheckBox, Settings.OPT_NOTIFICATION_USE_SOUND);
		loadCheckbox(R.id.Settings_Night_CheckBox, Settings.OPT_NIGHT_QUIET);
		loadCheckbox(R.id.Settings_NewMargin_CheckBox, Settings.OPT_MARK_NEW_MARGIN);
		loadCheckbox(R.id.Settings_ForceSort_CheckBox, Settings.OPT_FORCE_UNREAD_SORT);
		loadCheckbox(R.id.Settings_LoadImages_CheckBox, Settings.OPT_LOAD_IMAGES);
		// Both handlers read only the checkbox state, so calling them after loading sets dependent
		// visibility without a real click.
		onUnreadFirstClick(findViewById(R.id.Settings_UnreadFirst_CheckBox)); // call it now as though user just clicked it, set visibility for forceSort checkbox
		onShowNotificationsClick(findViewById(R.id.Settings_ShowNotifications_CheckBox)); // call it now as though user just clicked it, set visibility for night time options
		setNightTime();
		loadRadioButtons(new int[]{R.id.Settings_language_PL, R.id.Settings_language_EN}, Settings.OPT_MSG_LANGUAGE);
		findViewById(R.id.Settings_BackLoc_Text2).setVisibility(foregroundLocationGranted ? View.GONE : View.VISIBLE);
		SeekBar seekBar = findViewById(R.id.Settings_fontScale);
		// Stored scale runs from -2 to 2 and the seek bar from 0 to 4, hence the offset of 2 here
		// and in onPause.
		seekBar.setProgress(Settings.getInt(this, Settings.OPT_FONT_SCALE) + 2);
		setFontSizeSample();
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
				setFontSizeSample();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Taken after all controls are loaded; since onResume runs again whenever the screen
		// returns from a child activity or the ringtone picker, the baseline is retaken each time.
		importantValuesInit = getListImportantValues();
		selectedLang = getSelectedLang();
		newMargin = getNewMargin();
		forceSort = getForceSort();
	}

	/**
	 * Seek bar progress p gives (1 + (p - 2) * 0.1) * 20 sp, e.g. p = 0 gives 16 sp and p = 4
	 * gives 24 sp; the label array is indexed by p, so progress must stay within 0..4.
	 */
	private void setFontSizeSample() {
		int progress = ((SeekBar) findViewById(R.id.Settings_fontScale)).getProgress();
		TextView sample = findViewById(R.id.Settings_fontScaleSample);
		sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((progress - 2) * 0.1f + 1.0f) * 20.0f);
		int[] stringIds = {R.string.malutki, R.string.mały, R.string.normalny, R.string.duży, R.string.wielki};
		sample.setText(stringIds[progress]);
	}

	@Override
	protected void onPause() {
		// Mirrors onResume: the background-location value is saved only when the checkbox could
		// have been loaded and enabled.
		if (Tools.locationForegroundGranted(this)) {
			saveCheckbox(R.id.Settings_BackLoc_CheckBox, Settings.OPT_ALLOW_BACKGROUND_LOC);
		}
		saveCheckbox(R.id.Settings_ShowNotifications_CheckBox, Settings.OPT_SHOW_NOTIFICATIONS);
		saveShowLocated();
		saveCheckbox(R.id.Settings_Loc_CheckBox, Settings.OPT_ONLY_PLACES);
		saveCheckbox(R.id.Settings_ShortList_CheckBox, Settings.OPT_SHOW_SHORT_LIST);
		saveCheckbox(R.id.Settings_UnreadFirst_CheckBox, Settings.OPT_SHOW_UNREAD_FIRST);
		saveCheckbox(R.id.Settings_Zip_CheckBox, Settings.OPT_FEED_USE_ZIP);
		saveCheckbox(R.id.Settings_Sound_CheckBox, Settings.OPT_NOTIFICATION_USE_SOUND);
		saveCheckbox(R.id.Settings_Night_CheckBox, Settings.OPT_NIGHT_QUIET);
		saveCheckbox(R.id.Settings_NewMargin_CheckBox, Settings.OPT_MARK_NEW_MARGIN);
		saveCheckbox(R.id.Settings_ForceSort_CheckBox, Settings.OPT_FORCE_UNREAD_SORT);
		saveCheckbox(R.id.Settings_LoadImages_CheckBox, Settings.OPT_LOAD_IMAGES);
		saveRadioButtons(new int[]{R.id.Settings_language_PL, R.id.Settings_language_EN}, Settings.OPT_MSG_LANGUAGE);
		Settings.setInt(this, Settings.OPT_FONT_SCALE, ((SeekBar) findViewById(R.id.Settings_fontScale)).getProgress() - 2);
		// Compares with the baseline from onResume to detect a language switch made on this visit.
		if (selectedLang != getSelectedLang()) {
			// The previous language string has to be read before forceLanguageReload replaces it,
			// or the old topics could not be unsubscribed.
			String langPrev = Settings.currentLangStr;
			Settings.forceLanguageReload(this);
			// Initialises Firebase only when no app instance exists, before FirebaseMessaging is
			// used.
			if (FirebaseApp.getApps(this).isEmpty()) {
				FirebaseApp.initializeApp(this);
			}
			// move topic subscriptions to the new language
			for (int id : (new IdSet(this, "categoriesSelected", true)).getSet()) {
				FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/ostrzegator-" + langPrev + "-" + id);
				FirebaseMessaging.getInstance().subscribeToTopic("/topics/ostrzegator-" + Settings.currentLangStr + "-" + id);
			}
			// Refetches the feed so messages arrive in the new language; completion lands in
			// callback_onTaskFinished.
			Repository.feedDownload(this, true, taskRunner, this);
		}
		// Persists all values set above in one step, before the activity is paused.
		Settings.saveSettings(this);
		super.onPause();
	}

	/**
	 * Encodes seven control states as "1"/"0" joined by "|" with a trailing "|", e.g.
	 * "1|0|1|0|0|1|0|"; only equality of two such strings is ever tested.
	 */
	private String getListImportantValues() {
		return (((CheckBox) findViewById(R.id.Settings_UnreadFirst_CheckBox)).isChecked() ? "1" : "0") + "|" +
				(((CheckBox) findViewById(R.id.Settings_ShortList_CheckBox)).isChecked() ? "1" : "0") + "|" +
				(((CheckBox) findViewById(R.id.Settings_Loc_CheckBox)).isChecked() ? "1" : "0") + "|" +
				(((CheckBox) findViewById(R.id.Settings_ShowReadLocated_CheckBox)).isChecked() ? "1" : "0") + "|" +
				(((CheckBox) findViewById(R.id.Settings_ShowUnreadLocated_CheckBox)).isChecked() ? "1" : "0") + "|" +
				(((RadioButton) findViewById(R.id.Settings_language_PL)).isChecked() ? "1" : "0") + "|" +
				(((RadioButton) findViewById(R.id.Settings_language_EN)).isChecked() ? "1" : "0") + "|" +
				"";
	}

	/**
	 * The stored number is used as an index into radioIds; a value outside the array leaves every
	 * button as it was.
	 */
	void loadRadioButtons(int[] radioIds, int option) {
		int selectedOption = Settings.getInt(this, option);
		if (selectedOption >= 0 && selectedOption < radioIds.length) {
			((RadioButton) findViewById(radioIds[selectedOption])).setChecked(true);
		}
	}

	/**
	 * Stores the index of the checked button; if none is checked the option keeps its old value.
	 */
	void saveRadioButtons(int[] radioIds, int option) {
		for (int id = 0; id < radioIds.length; id++) {
			if (((RadioButton) findViewById(radioIds[id])).isChecked()) {
				Settings.setInt(this, option, id);
			}
		}
	}

	/**
	 * Returns 1 for English and 0 otherwise, the same order as the radio id array passed to
	 * load/saveRadioButtons.
	 */
	int getSelectedLang() {
		return ((RadioButton) findViewById(R.id.Settings_language_EN)).isChecked() ? 1 : 0;
	}

	boolean getNewMargin() {
		return ((CheckBox) findViewById(R.id.Settings_NewMargin_CheckBox)).isChecked();
	}

	boolean getForceSort() {
		return ((CheckBox) findViewById(R.id.Settings_ForceSort_CheckBox)).isChecked();
	}

	/**
	 * The view tag has the form "<spinner digit>_<value>"; the first character identifies the
	 * spinner for showHideMenuGesture and the part after "_" is read by onGestureClick, e.g. tag
	 * "2_0" with stored value 3 becomes "2_3". The stored value must be a valid index into list.
	 */
	void loadSpinner(int spinnerId, int option, ArrayList<SpinnerModel> list) {
		TextView control = findViewById(spinnerId);
		int value = Settings.getInt(this, option);
		control.setTag(control.getTag().toString().substring(0, 1) + "_" + value);
		control.setText(list.get(value).text);
		control.setCompoundDrawablesWithIntrinsicBounds(list.get(value).imageId, 0, R.drawable.ic_arrow_down_small, 0);
	}

	void loadCheckbox(int checkboxId, int option) {
		((CheckBox) findViewById(checkboxId)).setChecked(Settings.getBool(this, option));
	}

	/**
	 * The located-messages option is a bit field: bit 0x1 for read messages and 0x2 for unread
	 * ones.
	 */
	void loadShowLocated() {
		int showLocated = Settings.getInt(this, Settings.OPT_SHOW_MESSAGES_LOCATED);
		((CheckBox) findViewById(R.id.Settings_ShowReadLocated_CheckBox)).setChecked((showLocated & 0x1) != 0);
		((CheckBox) findViewById(R.id.Settings_ShowUnreadLocated_CheckBox)).setChecked((showLocated & 0x2) != 0);
	}

	/**
	 * Rebuilds the bit field from both checkboxes, e.g. both checked gives 3, only unread gives 2.
	 */
	void saveShowLocated() {
		int showLocated = 0;
		if (((CheckBox) findViewById(R.id.Settings_ShowReadLocated_CheckBox)).isChecked()) {
			showLocated |= 0x1;
		}
		if (((CheckBox) findViewById(R.id.Settings_ShowUnreadLocated_CheckBox)).isChecked()) {
			showLocated |= 0x2;
		}
		Settings.setInt(this, Settings.OPT_SHOW_MESSAGES_LOCATED, showLocated);
	}

	void saveCheckbox(int checkboxId, int option) {
		Settings.setBool(this, option, ((CheckBox) findViewById(checkboxId)).isChecked());
	}

	/**
	 * The on-screen back button first collapses an open section and only leaves the screen when
	 * none is open.
	 */
	public void onBackClick(View view) {
		if (showingSection != -1) {
			collapseSections();
		} else {
			finish();
		}
	}

	/**
	 * Back first closes an open popup menu, then an expanded section, and only then leaves the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.Settings_MenuCurtain).getVisibility() == View.VISIBLE) {
			onMenuCurtainClick(null);
		} else {
			if (showingSection != -1) {
				collapseSections();
			} else {
				super.onBackPressed();
			}
		}
	}

	public void onCheckBoxLayoutClick(View view) {
		Tools.onCheckBoxLayoutClick(view);
	}

	/**
	 * Clearing the deleted-messages set changes what the list shows, so a refresh is requested for
	 * finish to report.
	 */
	public void onRestoreMessages(View view) {
		IdSet.clear_atomic(this, "messagesDeleted");
		Tools.toast(this, getString(R.string.Przywrócono_usunięte_komunikaty), Toast.LENGTH_SHORT);
		changeRequiresListRefresh = true;
	}

	/**
	 * The child screen returns "categoriesChanged" through onActivityResult.
	 */
	public void onCategoriesClick(View view) {
		Intent intent = new Intent(Activity_Settings.this, Activity_CategoryList.class);
		startActivityForResult(intent, ACTIVITY_RESULT_CATEGORIES);
	}

	/**
	 * The child screen returns "filterChanged" through onActivityResult.
	 */
	public void onFiltersClick(View view) {
		Intent intent = new Intent(Activity_Settings.this, Activity_FilterList.class);
		startActivityForResult(intent, ACTIVITY_RESULT_FILTERS);
	}

	/**
	 * The child screen returns "placesChanged" through onActivityResult.
	 */
	public void onPlacesClick(View view) {
		Intent intent = new Intent(Activity_Settings.this, Activity_PlaceList.class);
		startActivityForResult(intent, ACTIVITY_RESULT_PLACES);
	}

	@Override
	protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch requires RESULT_OK before reading data, so a cancelled child screen changes
		// nothing.
		if ((requestCode == ACTIVITY_RESULT_CATEGORIES) && (resultCode == Activity.RESULT_OK)) {
			if (data.getBooleanExtra("categoriesChanged", false)) {
				changeRequiresListRefresh = true;
			}
		} else if ((requestCode == ACTIVITY_RESULT_FILTERS) && (resultCode == Activity.RESULT_OK)) {
			if (data.getBooleanExtra("filterChanged", false)) {
				changeRequiresFiltersReload = true;
			}
		} else if ((requestCode == ACTIVITY_RESULT_PLACES) && (resultCode == Activity.RESULT_OK)) {
			if (data.getBooleanExtra("placesChanged", false)) {
				changeRequiresPlacesReload = true;
			}
		} else if ((requestCode == ACTIVITY_RESULT_SOUND) && (resultCode == Activity.RESULT_OK)) {
			// A null URI means the user picked silence; it is stored as an empty string, which
			// onSoundClick turns back into a null existing URI.
			Uri sound = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (sound != null) {
				Settings.setString(Activity_Settings.this, Settings.OPT_NOTIFICATION_SOUND, sound.toString());
			} else {
				Settings.setString(Activity_Settings.this, Settings.OPT_NOTIFICATION_SOUND, "");    // silent
			}
			// Persisted at once rather than waiting for the next onPause.
			Settings.saveSettings(Activity_Settings.this);
		}
	}

	public void onFeedClick(View view) {
		// The zip choice is saved before the download so the request uses the checkbox's current
		// state.
		saveCheckbox(R.id.Settings_Zip_CheckBox, Settings.OPT_FEED_USE_ZIP);
		Settings.saveSettings(this);
		Repository.feedDownload(this, true, taskRunner, this);
	}

	@Override
	public void callback_onTaskFinished(int taskId, String feedContent, Exception taskException) {
		// Only the feed-download task clears the in-progress flag; the content and any exception
		// are not used here.
		if (taskId == Const.TASK_DOWNLOAD_FEED) {
			Settings.setBool(this, Settings.OPT_FULL_DOWNLOAD_IN_PROGRESS, false);
		}
	}

	//*************** COLLAPSIBLE SECTIONS ***************
	private final int[] sectionId = {
			R.id.Settings_komunikatySection,
			R.id.Settings_notificationsSection,
			R.id.Settings_appearanceSection,
			R.id.Settings_gesturesSection,
			R.id.Settings_appSection,
			R.id.Settings_devSection,
	};
	/**
	 * sectionId, sectionOnOffId and sectionVisible are parallel arrays: the same index names a
	 * section's body, its header and whether the header may appear.
	 */
	private final int[] sectionOnOffId = {
			R.id.Settings_komunikatyOnOff,
			R.id.Settings_notificationsOnOff,
			R.id.Settings_appearanceOnOff,
			R.id.Settings_gesturesOnOff,
			R.id.Settings_appOnOff,
			R.id.Settings_devOnOff,
	};
	/**
	 * Only defaults: onCreate overwrites the last entry with the developer flag and index 4 by
	 * Android version.
	 */
	private final boolean[] sectionVisible = {
			true,
			true,
			true,
			true,
			true,
			false,
	};

	/**
	 * Shows every permitted header, hides every body and announces the hiding only for a body that
	 * was actually open.
	 */
	private void collapseSections() {
		showingSection = -1;
		for (int section = 0; section < sectionId.length; section++) {
			View onOff = findViewById(sectionOnOffId[section]);
			onOff.setVisibility(sectionVisible[section] ? View.VISIBLE : View.GONE);
			View item = findViewById(sectionId[section]);
			if (item.getVisibility() == View.VISIBLE) {
				item.setVisibility(View.GONE);
				item.announceForAccessibility(getText(R.string.Schowano_sekcję_ustawień_TB));
			}
		}
	}

	/**
	 * Only the chosen section keeps its header and body; other headers are hidden as well, so back
	 * must collapse to bring them back. Announcements fire only on a real visibility change.
	 */
	private void showSection(int showSection) {
		showingSection = showSection;
		for (int section = 0; section < sectionId.length; section++) {
			if (section == showSection) {
				TextView onOff = (TextView) findViewById(sectionOnOffId[section]);
				if (findViewById(sectionId[section]).getVisibility() == View.GONE) {
					onOff.announceForAccessibility(getString(R.string.Pokazano_sekcję_ustawień_TB, onOff.getText()));
				}
				findViewById(sectionOnOffId[section]).setVisibility(View.VISIBLE);
				findViewById(sectionId[section]).setVisibility(View.VISIBLE);
			} else {
				View item = findViewById(sectionId[section]);
				if (item.getVisibility() == View.VISIBLE) {
					item.announceForAccessibility(getString(R.string.Schowano_sekcję_ustawień_TB));
				}
				findViewById(sectionOnOffId[section]).setVisibility(View.GONE);
				findViewById(sectionId[section]).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The tapped header's tag holds the section index used by showSection.
	 */
	public void onSectionClick(View view) {
		showSection(Tools.s2i(view.getTag().toString(), 0));
	}

	/**
	 * Night times are stored as an HHMM integer, e.g. 2230 is split into hour 22 and minute 30.
	 * The dialog is built in code; its OK button writes the picked time back and refreshes the
	 * labels.
	 */
	public void onSetTimeClick(View view) {
		boolean isNightFrom = view.getTag().equals("nightFrom");
		int time = Settings.getInt(this, isNightFrom ? Settings.OPT_NIGHT_FROM : Settings.OPT_NIGHT_TO);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(getString(isNightFrom ? R.string.cisza_od : R.string.cisza_do));
		text.setPadding(30, 20, 30, 20);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		layout.addView(text);
		final TimePicker picker = new TimePicker(this);
		picker.setIs24HourView(true);
		// setHour/setMinute exist only from Android 6.0; older versions use the deprecated
		// current-hour methods.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			picker.setHour(time / 100);
			picker.setMinute(time % 100);
		} else {
			picker.setCurrentHour(time / 100);
			picker.setCurrentMinute(time % 100);
		}
		layout.addView(picker);
		final Button button = new Button(this);
		button.setText(getString(R.string.OK));
		layout.addView(button);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final Dialog dialog = builder.create();
		// Recombines the picker into HHMM, e.g. 7:05 becomes 705, under the option chosen from the
		// tag.
		button.setOnClickListener((event) -> {
			if (isNightFrom) {
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
					Settings.setInt(Activity_Settings.this, Settings.OPT_NIGHT_FROM, picker.getHour() * 100 + picker.getMinute());
				} else {
					Settings.setInt(Activity_Settings.this, Settings.OPT_NIGHT_FROM, picker.getCurrentHour() * 100 + picker.getCurrentMinute());
				}
			} else {
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
					Settings.setInt(Activity_Settings.this, Settings.OPT_NIGHT_TO, picker.getHour() * 100 + picker.getMinute());
				} else {
					Settings.setInt(Activity_Settings.this, Settings.OPT_NIGHT_TO, picker.getCurrentHour() * 100 + picker.getCurrentMinute());
				}
			}
			dialog.dismiss();
			setNightTime();
		});
		dialog.show();
	}

	/**
	 * Only the time part of the calendar matters; the fixed date is a carrier so DateUtils can
	 * format, e.g. stored 700 shows as 7:00 in the device's time format.
	 */
	private void setNightTime() {
		int nightFrom = Settings.getInt(this, Settings.OPT_NIGHT_FROM);
		int nightTo = Settings.getInt(this, Settings.OPT_NIGHT_TO);
		GregorianCalendar nightFromCalendar = new GregorianCalendar(2000, 1, 1, nightFrom / 100, nightFrom % 100);
		((Button) findViewById(R.id.Settings_nightFrom)).setText(DateUtils.formatDateTime(this, nightFromCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
		GregorianCalendar nightToCalendar = new GregorianCalendar(2000, 1, 1, nightTo / 100, nightTo % 100);
		((Button) findViewById(R.id.Settings_nightTo)).setText(DateUtils.formatDateTime(this, nightToCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
	}

	/**
	 * Preselects the current sound in the picker: "unset" shows the system default, an empty
	 * string shows silence and anything else is parsed as a URI.
	 */
	public void onSoundClick(View view) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.Wybierz_dźwięk));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		String uriStr = Settings.getString(this, Settings.OPT_NOTIFICATION_SOUND);
		if (uriStr.equals("unset")) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		} else {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uriStr.length() == 0 ? null : Uri.parse(uriStr));
		}
		startActivityForResult(intent, ACTIVITY_RESULT_SOUND);
	}

	/**
	 * Sends the package name under several extra keys, as different Android versions read
	 * different ones.
	 */
	public void onSystemNotificationClick(View view) {
		try {    // the system settings screen may be unavailable
			Intent intent = new Intent();
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", getPackageName());
			intent.putExtra("app_uid", getApplicationInfo().uid);
			intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
			startActivity(intent);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Set from OPT_DEVELOPER_ON in onCreate; it shows the developer section and changes which
	 * notification controls appear.
	 */
	boolean developer = false;

	/**
	 * Developers see sound and night controls whenever notifications are on, plus the new-sound
	 * and info views on Android 8.0+. Others see the sound and night controls only below 8.0, and
	 * only the new-sound control from 8.0 on.
	 */
	public void onShowNotificationsClick(View view) {
		boolean showNotifications = ((CheckBox) view).isChecked();
		if (developer) {
			findViewById(R.id.settings_Sound_Bubble).setVisibility(showNotifications ? View.VISIBLE : View.GONE);
			findViewById(R.id.Settings_Night_Bubble).setVisibility(showNotifications ? View.VISIBLE : View.GONE);
			findViewById(R.id.Settings_NewSound_Bubble).setVisibility(showNotifications && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? View.VISIBLE : View.GONE);
			findViewById(R.id.Settings_developerInfo).setVisibility(showNotifications && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? View.VISIBLE : View.GONE);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				findViewById(R.id.settings_Sound_Bubble).setVisibility(showNotifications ? View.VISIBLE : View.GONE);
				findViewById(R.id.Settings_Night_Bubble).setVisibility(showNotifications ? View.VISIBLE : View.GONE);
				findViewById(R.id.Settings_NewSound_Bubble).setVisibility(View.GONE);
				findViewById(R.id.Settings_developerInfo).setVisibility(View.GONE);
			} else {
				findViewById(R.id.settings_Sound_Bubble).setVisibility(View.GONE);
				findViewById(R.id.Settings_Night_Bubble).setVisibility(View.GONE);
				findViewById(R.id.Settings_NewSound_Bubble).setVisibility(showNotifications ? View.VISIBLE : View.GONE);
				findViewById(R.id.Settings_developerInfo).setVisibility(View.GONE);
			}
		}
	}

	public void onFirstRunClick(View view) {
		// Removing the intro-phase file and clearing option 3 is persisted at once; the checkbox
		// follows, so onPause saves the cleared value again.
		Tools.removeFile(this, "config/introPhase");
		Settings.setBool(this, Settings.OPT_SHOW_NOTIFICATIONS, false);
		Settings.saveSettings(this);
		loadCheckbox(R.id.Settings_ShowNotifications_CheckBox, Settings.OPT_SHOW_NOTIFICATIONS);
	}

	//*************** CONTEXT MENUS
	public int getStatusBarHeight() {
		// Looks up the platform's status bar dimension by name; returns 0 when the resource is not
		// found.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			return getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	/**
	 * Spinner number (0..3) taken from the first tag character of the control that opened the
	 * gesture menu; onMenuGestureClick uses it to pick which option to write.
	 */
	int activeGestureSpinner = -1;

	/**
	 * A negative currentGesture hides the menu and curtain; otherwise the entry whose tag equals
	 * the current value is bolded, the menu is shown and placed next to the clicked control. The
	 * hide path never touches clickedButton, so it may be null.
	 */
	void showHideMenuGesture(int menuId, View clickedButton, int currentGesture) {
		LinearLayout menu = findViewById(menuId);
		if (currentGesture < 0) {
			menu.setVisibility(View.GONE);
			findViewById(R.id.Settings_MenuCurtain).setVisibility(View.GONE);
			findViewById(R.id.Settings_MenuCurtain).announceForAccessibility(getString(R.string.Schowano_listę_wyboru_TB));
		} else {
			findViewById(R.id.Settings_MenuCurtain).announceForAccessibility(getString(R.string.Pokazała_się_lista_wyboru_TB));
			for (int i = 0; i < menu.getChildCount(); i++) {
				View view = menu.getChildAt(i);
				if (view instanceof TextView) {
					((TextView) view).setTypeface(null, view.getTag().toString().equals("" + currentGesture) ? Typeface.BOLD : Typeface.NORMAL );
				}
			}
			menu.setVisibility(View.VISIBLE);
			findViewById(R.id.Settings_MenuCurtain).setVisibility(View.VISIBLE);
			int menuHeight = menu.getHeight();    // to check if menu can be placed below the button
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int statusBarHeight = getStatusBarHeight();
			int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels - statusBarHeight;
			int location[] = new int[2];
			clickedButton.getLocationOnScreen(location);
			location[1] -= statusBarHeight;
			int buttonHeight = clickedButton.getHeight();
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) menu.getLayoutParams();
			// The menu goes below the control when it fits, else above; e.g. a control at y 1500
			// with height 100 and a 400-pixel menu on an 1800-pixel screen gives 2000, so the
			// menu's top is set to 1100.
			if ((location[1] + buttonHeight + menuHeight) < screenHeight) {
				lp.setMargins(location[0] * 2, location[1] + buttonHeight, 0, 0);
			} else {
				lp.setMargins(location[0] * 2, location[1] - menuHeight, 0, 0);
			}
			menu.setLayoutParams(lp);
			activeGestureSpinner = Tools.s2i(clickedButton.getTag().toString().substring(0, 1), 0);
		}
	}

	public void onGestureClick(View view) {
		// The text after "<digit>_" in the tag is the currently stored gesture, bolded in the
		// menu.
		showHideMenuGesture(R.id.Settings_MenuGesture, view, Tools.s2i(view.getTag().toString().substring(2), 0));
	}

	/**
	 * Hides both popups, since only one can be open and the curtain does not record which.
	 */
	public void onMenuCurtainClick(View view) {
		showHideMenuGesture(R.id.Settings_MenuGesture, view, -1);
		showHideMenuGesture(R.id.Settings_MenuTheme, view, -1);
	}

	/**
	 * Writes the picked gesture to the option of the spinner that opened the menu and redraws that
	 * spinner; an index outside 0..3 writes nothing but still saves and closes.
	 */
	public void onMenuGestureClick(View view) {
		int newGesture = Tools.s2i(view.getTag().toString(), 0);
		switch (activeGestureSpinner) {
			case 0:
				Settings.setInt(this, Settings.OPT_GESTURE_CLICK, newGesture);
				loadSpinner(R.id.Settings_gestureClick, Settings.OPT_GESTURE_CLICK, listGestures);
				break;
			case 1:
				Settings.setInt(this, Settings.OPT_GESTURE_LONG_CLICK, newGesture);
				loadSpinner(R.id.Settings_gestureLongClick, Settings.OPT_GESTURE_LONG_CLICK, listGestures);
				break;
			case 2:
				Settings.setInt(this, Settings.OPT_GESTURE_LEFT, newGesture);
				loadSpinner(R.id.Settings_gestureLeft, Settings.OPT_GESTURE_LEFT, listGestures);
				break;
			case 3:
				Settings.setInt(this, Settings.OPT_GESTURE_RIGHT, newGesture);
				loadSpinner(R.id.Settings_gestureRight, Settings.OPT_GESTURE_RIGHT, listGestures);
				break;
		}
		Settings.saveSettings(this);
		showHideMenuGesture(R.id.Settings_MenuGesture, view, -1);
	}

	public void onColorClick(View view) {
		showHideMenuGesture(R.id.Settings_MenuTheme, view, Tools.s2i(view.getTag().toString().substring(2), 0));
	}

	public void onMenuThemeClick(View view) {
		// The tapped menu entry's tag is the colour-theme number.
		int newColor = Tools.s2i(view.getTag().toString(), 0);
		// Recreating only on a real change avoids rebuilding the screen when the same theme is
		// picked; recreate is needed because the theme is applied in onCreate before
		// super.onCreate.
		if (newColor != Settings.getInt(this, Settings.OPT_COLOR_THEME)) {
			Settings.setInt(this, Settings.OPT_COLOR_THEME, newColor);
			Settings.saveSettings(this);
			loadSpinner(R.id.Settings_colors, Settings.OPT_COLOR_THEME, listColors);
			recreate();
		}
		showHideMenuGesture(R.id.Settings_MenuTheme, view, -1);
	}

	/**
	 * The force-sort option is shown only while unread-first is checked.
	 */
	public void onUnreadFirstClick(View view) {
		CheckBox unreadFirst = findViewById(R.id.Settings_UnreadFirst_CheckBox);
		findViewById(R.id.Settings_ForceSort_Layout).setVisibility(unreadFirst.isChecked() ? View.VISIBLE : View.GONE);
	}

	//*************** CLASSES ***************
	static class SpinnerModel {
		/**
		 * Label and drawable resource id for one popup choice, shown by loadSpinner on the
		 * pseudo-spinner control.
		 */
		final String text;
		final Integer imageId;

		public SpinnerModel(String text, Integer imageId) {
			this.text = text;
			this.imageId = imageId;
		}
	}
}
