/*
 * Shows the device's stored location on a map as an orange marker with an accuracy circle, beside
 * a text panel of status flags and fix details. onCreate requests the map asynchronously, and
 * onMapReady then calls setMyLocation at zoom 16 to place the camera and sync the seek bar. The
 * seek bar maps progress to zoom as progress+5, and mapZoom is shared between setMyLocation and
 * onProgressChanged. While resumed, a handler task refreshes the log panel about once a second.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Activity_MyLocation extends AppCompatActivity implements OnMapReadyCallback, SeekBar.OnSeekBarChangeListener {
	private GoogleMap map = null;
	private Marker marker;
	private Circle circle;
	/**
	 * Current camera zoom; the seek bar's progress is kept at mapZoom-5.
	 */
	private int mapZoom;

	@Override
	public void onMapReady(GoogleMap newMap) {
		/* mapa wczytana, przekazujemy obsługę do setMyLocation */
		map = newMap;
		// Without a map the activity finishes and shows a centred toast.
		if (map == null) {
			finish();
			Toast t = Toast.makeText(this, getString(R.string.MapNoMap), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
			t.show();
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			setMyLocation(16);
		}
	}

	public void setMyLocation(int zoom) {
		/* ustaw okienko lokalizacji */
		TextView t = (TextView) findViewById(R.id.mylocation_info);
		// With no known location only the text changes; the marker and camera stay as they were.
		if (OstrzegatorApplication.geoplaceSet.device_location == null) {
			t.setText(R.string.ReportUnknownLoc);
		} else {

			/* podmień znacznik na mapie */
			if (map != null) {
				double lat = OstrzegatorApplication.geoplaceSet.device_location.getLatitude();
				double lng = OstrzegatorApplication.geoplaceSet.device_location.getLongitude();
				// Accuracy is rounded to whole metres for the circle radius, e.g. 12.6 becomes 13.
				double radius = Math.round(OstrzegatorApplication.geoplaceSet.device_location.getAccuracy());
				set_marker(new LatLng(lat, lng), "" + getText(R.string.MapDevice), radius);
				// A positive zoom sets mapZoom before setProgress, so the resulting
				// onProgressChanged sees mapZoom equal to progress+5 and skips a second camera
				// move; zoom 16 gives progress 11. Zero or less only re-centres at the current
				// zoom.
				if(zoom>0)
				{
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
					mapZoom = zoom;
					SeekBar sb = (SeekBar) findViewById(R.id.mylocation_seekBar);
					sb.setProgress(mapZoom-5);
				}
				else
					map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
			}

			/* przygotuj tekst okienka */
			LocationManager location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Each flag is T or N: permission, GPS provider, then network provider, followed by
			// fix time, latitude, longitude and provider name.
			String s = "Upr: " + (Tools.locationForegroundGranted(this) ? "T" : "N") +


							"\nGPS: " + (location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "T" : "N") +
							"\nWifi/net: " + (location_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "T" : "N") +
							"\n" + Tools.t2s(OstrzegatorApplication.geoplaceSet.device_location.getTime()) +
							"\n" + OstrzegatorApplication.geoplaceSet.device_location.getLatitude() +
							"\n" + OstrzegatorApplication.geoplaceSet.device_location.getLongitude() +
							"\n" + OstrzegatorApplication.geoplaceSet.device_location.getProvider();
			t.setText(s);
		}
	}

	/**
	 * Creates the marker and circle on the first call and moves the same objects afterwards, so
	 * only one of each is on the map; does nothing before the map is set.
	 */
	private void set_marker(LatLng point, String title, double radius) {
		if (map != null) {
			if (marker == null) {
				marker = map.addMarker(new MarkerOptions()
						.position(point)
						.title(title)
						.icon(BitmapDescriptorFactory.defaultMarker(
								BitmapDescriptorFactory.HUE_ORANGE)));
			} else {
				marker.setPosition(point);
				marker.setTitle(title);
			}
			if (circle == null) {
				circle = map.addCircle(new CircleOptions()
						.center(new LatLng(point.latitude, point.longitude))
						.radius(radius)
						.fillColor(0x200080ff)
						.strokeColor(0x200080ff)
						.strokeWidth(2));
			} else {
				circle.setCenter(new LatLng(point.latitude, point.longitude));
				circle.setRadius(radius);
			}
		}
	}


	/* okno */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mylocation);

		OstrzegatorApplication.init(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("Lokalizacja");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		SeekBar sb = (SeekBar) findViewById(R.id.mylocation_seekBar);
		sb.setOnSeekBarChangeListener(this);

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mylocation_map)).getMapAsync(this);


	}

	@Override
	protected void onResume() {
		super.onResume();
		OstrzegatorApplication.stateChange(appState.resumed, this);
		// Removing first keeps repeated resumes from running two refresh loops; the first refresh
		// comes after 100 ms.
		mClockHandler.removeCallbacks(mUpdateClockTask);
		mClockHandler.postDelayed(mUpdateClockTask, 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		OstrzegatorApplication.stateChange(appState.paused, this);
		// The task reposts itself, so this removal is what stops the loop while paused.
		mClockHandler.removeCallbacks(mUpdateClockTask);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 0 gives zoom 5; the camera moves only when the derived zoom differs from
		// mapZoom.
		if(map!=null)
			if(mapZoom!=progress+5)
			{
				mapZoom = progress+5;
				map.moveCamera(CameraUpdateFactory.zoomTo(mapZoom));

			}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}


	/* watek logow */

	private final Handler mClockHandler = new Handler();


	private final Runnable mUpdateClockTask = new Runnable() {
		public void run() {
			// When settings is null the panel is left unchanged, but the task still reschedules
			// itself.
			if (OstrzegatorApplication.settings != null)
				synchronized (OstrzegatorApplication.logLock) {
					String logSrv = "";
					if (OstrzegatorApplication.developer) {
						logSrv = OstrzegatorApplication.settings.getString("komunikatyServLog", "");
						int w = logSrv.length();
						// Only the last 1000 characters are shown; a 1500-character log starts at
						// index 500.
						if (w > 1000)
							logSrv = logSrv.substring(w - 1000);
					} else
						logSrv = "logowanie wy\u0142\u0105czone";
					TextView t = (TextView) findViewById(R.id.mylocation_log);
					t.setText(logSrv);

					t = (TextView) findViewById(R.id.mylocation_logsize);
					if (OstrzegatorApplication.developer) {
						// ReportWaiting is used as a format string that receives the current time
						// as HH:mm:ss.
						String s = String.format((String) getText(R.string.ReportWaiting), new SimpleDateFormat("HH:mm:ss").format(new Date()));
						t.setText(s);
					} else
						t.setText("");
				}
			// Reposting after each run keeps a one-second refresh until onPause removes it.
			mClockHandler.postDelayed(mUpdateClockTask, 1000);
		}
	};
}
