/*
 * Runs a first-start sequence of phases 0 to 3 and saves the phase to show next in
 * config/introPhase, so a restart resumes there. Phase 0 asks for fine location and phase 1 may
 * ask for background location. Phase 2 requires its checkbox before going on, and phase 3 leads to
 * the message list. Each step hides the current layout and shows the next through showHidePhase,
 * which also rebinds scrollView and the down-button checks. Permission results arrive in
 * onRequestPermissionsResult and drive the same steps. A feed download starts on creation, and its
 * callback clears OPT_FULL_DOWNLOAD_IN_PROGRESS.
 */
package com.aldeno.ostrzegator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

public class Activity_Intro extends Activity implements TaskRunner.TaskFinishedListener<String> {

	ScrollView scrollView;

	private final TaskRunner<String> taskRunner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Tools.setTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);

		String phaseStr = Tools.loadOneLineFromFile(this, "config/introPhase");
		// A missing or unparsable file gives 0, so a first start begins at phase 0.
		int phase = Tools.s2i(phaseStr, 0);

		Settings.ensureLanguageLoaded(this);

		// Before API M, permissions are granted at install time, so the location request of phase
		// 0 is skipped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (phase == 0) {
				phase = 1;
			}
		}

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			findViewById(R.id.Intro_Phase1a_Checkbox).setVisibility(View.GONE);
		} else {
			findViewById(R.id.Intro_Phase1a_Checkbox).setVisibility(View.VISIBLE);
		}

		loadTexts();

		// Stored values above 3, such as 1000 after completion, reach the final else branch of
		// showHidePhase and show phase 3.
		showHidePhase(phase, true);

		// This activity is the listener, so callback_onTaskFinished receives the result with
		// Const.TASK_DOWNLOAD_FEED.
		Repository.feedDownload(this, false, taskRunner, this);
	}

	{
		taskRunner = new TaskRunner<>();
	}

	private void showHidePhase(int phase, boolean show) {

		LinearLayout phaseLayout;
		if (phase == 0) {
			phaseLayout = (LinearLayout) findViewById(R.id.Intro_Phase0);
			scrollView = (ScrollView) findViewById(R.id.Intro_Scroll0);

		} else if (phase == 1) {
			// Phase 1 has three layouts: 1a below API Q, 1b on Q and 1c above Q.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				phaseLayout = (LinearLayout) findViewById(R.id.Intro_Phase1a);
				scrollView = (ScrollView) findViewById(R.id.Intro_Scroll1a);

			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
				phaseLayout = (LinearLayout) findViewById(R.id.Intro_Phase1b);
				scrollView = (ScrollView) findViewById(R.id.Intro_Scroll1b);

			} else {
				phaseLayout = (LinearLayout) findViewById(R.id.Intro_Phase1c);
				scrollView = (ScrollView) findViewById(R.id.Intro_Scroll1c);

			}
		} else if (phase == 2) {
			phaseLayout = (LinearLayout) findViewById(R.id.Intro_Phase2);
			scrollView = (ScrollView) findViewById(R.id.Intro_Scroll2);

		} else {
			phaseLayout = (LinearLayout) findViewById(R.id.Intro_Phase3);
			scrollView = (ScrollView) findViewById(R.id.Intro_Scroll3);

		}

		phaseLayout.setVisibility(show ? View.VISIBLE : View.GONE);

		if (show) {

			if (phase == 3) {
				findViewById(R.id.Intro_ButtonDown).setVisibility(View.GONE);
			} else {
				// Scrolling rechecks the button. The delayed call runs the same check after 1000
				// ms, so the button is set even if the user never scrolls.
				scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> showHideDownButton(scrollView));
				new Handler(Looper.getMainLooper()).postDelayed(() -> showHideDownButton(scrollView), 1000);
			}
		}
	}

	private void showHideDownButton(ScrollView scrollView) {

		runOnUiThread(() -> {
			View downButton = findViewById(R.id.Intro_ButtonDown);

			View view = scrollView.getChildAt(0);
			// diff is the content height left below the viewport. For example, a child bottom of
			// 2000, a height of 1500 and scrollY of 450 give 50, which is at most 100, so the
			// button is hidden.
			int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

			if (diff <= 100) {
				downButton.setVisibility(View.GONE);
			} else {
				downButton.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setPhaseToGo(int phase) {
		// append is false, so the file keeps only the latest phase.
		Tools.saveStringToFile(this, "config/introPhase", "" + phase, false);
	}

	private void loadTexts() {

		((TextView) findViewById(R.id.Intro_Phase0_Text)).setText(Tools.fromHtml(Tools.getStringResource(this, R.raw.intro_phase0_text)));

		((TextView) findViewById(R.id.Intro_Phase1a_Text)).setText(Tools.fromHtml(Tools.getStringResource(this, R.raw.intro_phase1a_text)));
		((TextView) findViewById(R.id.Intro_Phase1b_Text)).setText(Tools.fromHtml(Tools.getStringResource(this, R.raw.intro_phase1b_text)));
		((TextView) findViewById(R.id.Intro_Phase1c_Text)).setText(Tools.fromHtml(Tools.getStringResource(this, R.raw.intro_phase1c_text)));

		((TextView) findViewById(R.id.Intro_Phase2_Text)).setText(Tools.fromHtml(Tools.getStringResource(this, R.raw.intro_phase2_text)));
		((TextView) findViewById(R.id.Intro_Phase2_Text)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void onPhase0next(View view) {

		// Below API M this button does nothing, but onCreate never leaves a stored 0 at phase 0 on
		// those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			askPermissionsLocation();
		}
	}

	public void onPhase1next(View view) {

		// The checkbox choice is saved whether or not the permission is asked for next.
		Settings.setBool(this, Settings.OPT_ALLOW_BACKGROUND_LOC, ((CheckBox) findViewById(R.id.Intro_Phase1a_Checkbox)).isChecked());
		Settings.saveSettings(this);

		// ACCESS_BACKGROUND_LOCATION is requested only on API Q and above with the box checked.
		// Otherwise the flow goes straight to phase 2.
		if (((CheckBox) findViewById(R.id.Intro_Phase1a_Checkbox)).isChecked() == false || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

			showHidePhase(1, false);
			showHidePhase(2, true);
			setPhaseToGo(2);
		} else {

			askPermissionBackgroundLocation();

		}
	}

	public void onPhase2next(View view) {
		// Phase 3 is reachable only with this checkbox checked. Otherwise a toast is shown and the
		// phase stays.
		if (((CheckBox) findViewById(R.id.Intro_Phase2_Checkbox)).isChecked()) {
			showHidePhase(2, false);
			showHidePhase(3, true);
			setPhaseToGo(3);
		} else {
			Tools.toast(this, getString(R.string.Musisz_zaakceptować_zasady_aby_przejść_dalej), Toast.LENGTH_SHORT);
		}
	}

	public void onPhase3next(View view) {
		// 1000 lies beyond every phase number, and showHidePhase shows any value above 3 as phase
		// 3.
		setPhaseToGo(1000);
		Settings.setBool(this, Settings.OPT_SHOW_NOTIFICATIONS, true);
		Settings.saveSettings(this);

		Intent intent = new Intent(this, Activity_MessageList.class);
		startActivity(intent);
		// finish removes the intro from the back stack, so back does not return to it.
		finish();
	}

	public void onPlacesClick(View view) {

		Intent intent = new Intent(this, Activity_PlaceList.class);
		startActivity(intent);
	}

	public void onCategoriesClick(View view) {

		Intent intent = new Intent(this, Activity_CategoryList.class);
		startActivity(intent);
	}

	private void askPermissionsLocation() {

		// If the permission is already granted, no dialog is shown and the flow moves to phase 1
		// at once.
		if (!Tools.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Const.PERM_REQUEST_LOC_CODE);

		} else {

			showHidePhase(0, false);
			showHidePhase(1, true);
			setPhaseToGo(1);
		}
	}

	private void askPermissionBackgroundLocation() {

		if (!Tools.checkPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

			requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, Const.PERM_REQUEST_LOC_BACK_CODE);

		} else {

			showHidePhase(1, false);
			showHidePhase(2, true);
			setPhaseToGo(2);
		}
	}

	/**
	 * super is not called, and the annotation silences the lint warning about that.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		if (permsRequestCode == Const.PERM_REQUEST_LOC_CODE) {

			// If fine location is denied, or the request ends with no result, phase 1 (background
			// location) is skipped entirely.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				showHidePhase(0, false);
				showHidePhase(1, true);
				setPhaseToGo(1);

				// Foreground location listening starts as soon as fine location is granted.
				Receiver_Location.startListeningForeground(this, false);

			} else {

				showHidePhase(0, false);
				showHidePhase(2, true);
				setPhaseToGo(2);
			}

		} else if (permsRequestCode == Const.PERM_REQUEST_LOC_BACK_CODE) {

			// The background-location result is not checked, so phase 2 follows whether it was
			// granted or denied.
			showHidePhase(1, false);
			showHidePhase(2, true);
			setPhaseToGo(2);
		}
	}

	public void onScrollDown(View view) {

		// 100000 is beyond any content height, and ScrollView clamps it to the bottom.
		scrollView.smoothScrollTo(0, 100000);
	}

	@Override
	public void callback_onTaskFinished(int taskId, String result, Exception exception) {

		if (taskId == Const.TASK_DOWNLOAD_FEED) {

			// The flag is cleared whether the download succeeded or threw.
			Settings.setBool(this, Settings.OPT_FULL_DOWNLOAD_IN_PROGRESS, false);
		}
	}
}
