/*
 * Draws the location track stored in "logs/loc" on a Google map as one polyline and fits the
 * camera to it. The header shows the number of points and the earliest and latest time. Each
 * stored line reads "time|lat|lng", with time in seconds and coordinates in ten-thousandths of a
 * degree. The map field stays null until onMapReady delivers it, so clear and reload only touch
 * the file or return early before then.
 */
package com.aldeno.ostrzegator;

import android.Manifest;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

public class Activity_DebugMap extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Set only in onMapReady, which the map fragment calls asynchronously after getMapAsync.
     */
    private GoogleMap map = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Tools.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debugmap);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.DebugMap_Map);
        // Without the fragment there is nothing to show, so the user is told and the activity
        // closes.
        if (mapFragment == null) {
            Tools.toast(this, getString(R.string.Nie_można_otworzyć_mapy), Toast.LENGTH_LONG);
            finish();
            return;
        }

        mapFragment.getMapAsync(this);

    }   // onCreate()



    public void onBackClick (View v) {
        finish();
    }  // onBackClick()



    @Override
    public void onMapReady (GoogleMap map) {

        if (map == null) {
            finish();
            Tools.toast(this, getString(R.string.Mapy_googla_nie_są_zainstalowane), Toast.LENGTH_LONG);
            return;
        }
        this.map = map;
        try {
            // The my-location layer is turned on only with coarse location permission; a
            // SecurityException is swallowed and only leaves that layer off.
            if (Tools.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                this.map.setMyLocationEnabled(true);
            }
        } catch (SecurityException ignored) {}
        this.map.getUiSettings().setCompassEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        setMap();
    }   // onMapReady()



    private void setMap () {

        String locations = Tools.loadStringFromFile(this, "logs/loc");
        // Lines of two characters or fewer, such as a trailing empty line, are skipped below.
        String[] lines = locations.split("\n");

        PolylineOptions line = new PolylineOptions()
                .color(-R.anim.abc_fade_in)
                .geodesic(true)
                .width(3)
                .jointType(JointType.ROUND);

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int count = 0;
        int min = 0;
        int max = 0;
        for (String s : lines) {

            if (s.length() <= 2)
                continue;

            count++;
            // Field 0 is the time, 1 the latitude and 2 the longitude; s2i falls back to 0. For
            // example, "100|521234|210123" gives the point 52.1234, 21.0123 at time 100.
            String[] point = s.split("\\|");
            float lat = Tools.s2i(point[1], 0) * 0.0001f;
            float lng = Tools.s2i(point[2], 0) * 0.0001f;
            // The first valid point sets both min and max, and each later point widens the range.
            if (count == 1) {
                min = Tools.s2i(point[0], 0);
                max = min;
            } else {
                min = Math.min(min, Tools.s2i(point[0], 0));
                max = Math.max(max, Tools.s2i(point[0], 0));
            }
            LatLng latLng = new LatLng(lat, lng);
            line.add(latLng);
            bounds.include(latLng);
        }   // loop

        // LatLngBounds.Builder.build needs at least one included point, so drawing and camera
        // fitting happen only when something was read.
        if (count > 0) {
            map.addPolyline(line);
            LatLngBounds mapBounds = bounds.build();

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The bounds are fitted into a square whose side is the shorter screen side, with 10
            // px padding; giving an explicit size lets the camera move before the map view is laid
            // out.
            int minw = Math.min(size.x, size.y);
            int minh = Math.min(size.x, size.y);

            map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, minw, minh, 10));
        }

        // Called even when count is 0, so the subtitle is emptied for an empty track.
        setSubtitle(count, min, max);

    }  // setMap()



    public void onClearClick (View v) {
        // Writing an empty string with append false empties the stored track.
        Tools.saveStringToFile(this, "logs/loc", "", false);
        // Until the map is delivered there is nothing drawn; onMapReady draws the track then.
        if (map == null) return;
        map.clear();
        setMap();
    }   // onClearClick()



    private void setSubtitle(final int cnt, final int min, final int max) {

        runOnUiThread(() -> {
            TextView txt = findViewById(R.id.DebugMap_HeaderSubtitle);
            if (cnt == 0) {
                txt.setText("");
            } else {
                // min and max are seconds; the cast to long comes before multiplying by 1000 so
                // the milliseconds do not overflow int.
                txt.setText(cnt + ": " + Tools.t2s((long) min * 1000) + " - " +
                        Tools.t2s((long) max * 1000));
            }
        });

    }   // setSubtitle()



    public void onReloadClick(View v) {
        if (map == null) return;
        // clear removes the old polyline first, so redrawing does not stack a second copy.
        map.clear();
        setMap();
    }  // onReloadClick()



}
