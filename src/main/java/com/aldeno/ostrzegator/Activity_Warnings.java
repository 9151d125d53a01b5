/*
 * Shows warnings about location permission, notification settings and saved places, and closes
 * itself when none apply. onResume re-reads permissions, settings and places each time, finishes
 * if areWarningsCondition is false, and otherwise shows one panel for each clause that holds.
 * finish always returns RESULT_OK with a placesChanged flag, set when the place list opened from
 * here reports a change. areWarnings lets other code run the same test without opening the screen.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class Activity_Warnings extends Activity {
	private final static int ACTIVITY_RESULT_PLACES =1;

	/**
	 * Set true once Activity_PlaceList returns placesChanged true; only onCreate sets it back to
	 * false.
	 */
	private boolean placesChanged;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warnings);
		// setup variables
		placesChanged =false;
		// load texts
		loadTexts();
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("placesChanged", placesChanged);
		setResult(RESULT_OK,data);
		super.finish();
	}

	/**
	 * Same test that onResume uses, with the place count taken from the given Places object.
	 */
	static boolean areWarnings(Context context, Places places) {
		return areWarningsCondition(
			Tools.locationForegroundGranted(context), Tools.locationBackgroundGranted(context),
			Settings.getBool(context, Settings.OPT_SHOW_NOTIFICATIONS),
			Settings.getBool(context, Settings.OPT_ONLY_PLACES),
			places.places.size()
		);
	}

	@Override
	public void onResume() {
		super.onResume();
		// check if need to show this activity
		boolean runtimePermission_fine=Tools.locationForegroundGranted(this);
		boolean runtimePermission_back=Tools.locationBackgroundGranted(this);
		boolean showReportsNotifications=Settings.getBool(this, Settings.OPT_SHOW_NOTIFICATIONS);
		boolean showOnlyForPlaces=Settings.getBool(this, Settings.OPT_ONLY_PLACES);
		Places places=new Places();
		places.loadFromFile(this);
		// When nothing applies, the screen closes at once; finish still returns RESULT_OK with
		// placesChanged.
		if (!areWarningsCondition(runtimePermission_fine, runtimePermission_back, showReportsNotifications, showOnlyForPlaces, places.places.size())) {
			finish();
			return;
		}

		// show warnings if there is something to be informed about
		if (!runtimePermission_fine&&!showOnlyForPlaces)
			findViewById(R.id.Warnings_location).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.Warnings_location).setVisibility(View.GONE);

		// Background-location panel: on API 28 (Android 9) and lower it shows a checkbox, on newer
		// versions a button that opens the app settings instead.
		if (runtimePermission_fine&&!runtimePermission_back&&showReportsNotifications&&!showOnlyForPlaces) {
			findViewById(R.id.Warnings_backgroundLocation).setVisibility(View.VISIBLE);
			findViewById(R.id.Warnings_backgroundLocationCheckbox).setVisibility(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P ? View.VISIBLE : View.GONE);
			findViewById(R.id.Warnings_showSettings).setVisibility(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P ? View.GONE : View.VISIBLE);
		} else
			findViewById(R.id.Warnings_backgroundLocation).setVisibility(View.GONE);

		// For example, with places-only on and no saved places this panel shows whatever the
		// permissions are.
		if ((!runtimePermission_fine||showOnlyForPlaces)&&places.places.size()==0)
			findViewById(R.id.Warnings_noPlaces).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.Warnings_noPlaces).setVisibility(View.GONE);

	}

	@Override
	public void onPause() {
		// save settings of background location - android version under or equal 28
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.P&&findViewById(R.id.Warnings_backgroundLocation).getVisibility()==View.VISIBLE) {
			Settings.setBool(this, Settings.OPT_ALLOW_BACKGROUND_LOC, ((CheckBox) findViewById(R.id.Warnings_backgroundLocationCheckbox)).isChecked());
			Settings.saveSettings(this);
		}
		super.onPause();
	}

	private void loadTexts() {
		((TextView)findViewById(R.id.Warnings_locationInfo)).setText(Tools.fromHtml(Tools.getStringResource(this, R.raw.warning_location)));
		((TextView)findViewById(R.id.Warnings_noPlacesInfo)).setText(Tools.fromHtml(Tools.getStringResource(this, R.raw.warning_no_places)));
		((TextView)findViewById(R.id.Warnings_backgroundLocationInfo)).setText(Tools.fromHtml(Tools.getStringResource(this,
				Build.VERSION.SDK_INT<=Build.VERSION_CODES.P ? R.raw.warning_background_location_a : R.raw.warning_background_location_b
			)));
	}


	// *************************************************************************************************
	// *** Other procedures ****************************************************************************
	// *************************************************************************************************
	public void onBackClick(View view) {
		finish();
	}


	// *************************************************************************************************
	// *** onClick methods *****************************************************************************
	// *************************************************************************************************
	public void onShowSettings(View view) {
		// Opens the system app-details screen for this package, where the user can grant location
		// permission.
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(intent);
	}

	public void onShowPlaces(View view) {
		Intent intent = new Intent(this, Activity_PlaceList.class);
		startActivityForResult(intent, ACTIVITY_RESULT_PLACES);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the places screen carrying placesChanged true sets the flag; a
		// false result never clears it.
		if (requestCode== ACTIVITY_RESULT_PLACES&&resultCode==RESULT_OK)
			if (data.getBooleanExtra("placesChanged",false))
				placesChanged =true;
	}


	// *************************************************************************************************
	// *** other static methods ************************************************************************
	// *************************************************************************************************
	private static boolean areWarningsCondition(boolean runtimePermission_fine, boolean runtimePermission_back, boolean showReportsNotifications, boolean showOnlyForPlaces, int placesCount) {
		// Three clauses, one per panel in onResume: no fine location while not limited to places;
		// fine but no background location while notifications are on and not limited to places; no
		// saved places while fine location is missing or only places are used. Example: fine
		// granted, background denied, notifications on, places-only off gives true by the second
		// clause.
		return
			(!runtimePermission_fine&&!showOnlyForPlaces) ||
			(runtimePermission_fine&&!runtimePermission_back&&showReportsNotifications&&!showOnlyForPlaces) ||
			((!runtimePermission_fine||showOnlyForPlaces)&&placesCount==0) ;
	}


}
