/*
 * Lets the user add a new place, or change or delete an existing one, by picking a point on a
 * Google map, or by finding it with a geocoder text search. onCreate reads the place index from
 * the intent and requests the map. onMapReady then applies the stored map options, fills the name,
 * marker and camera from the existing place or a default view, and routes map taps to set_marker.
 * The map and the single marker are shared fields that the menu, search and save handlers use once
 * onMapReady has stored them. Saving or deleting writes the place set to the repository,
 * invalidates the geo cache, refreshes the list and main activities when they are alive, and
 * closes the activity.
 */
package com.aldeno.ostrzegator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

@SuppressWarnings("ALL")
public class Activity_Geoplace extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Place index from the intent extra, or -1 when a new place is being added; it chooses between
     * add and edit in onMapReady and button_onOk, and the delete menu item is shown only when it
     * is 0 or more.
     */
    private int index;
    /**
     * Set in onMapReady and null until the map request started in onCreate completes; the menu,
     * marker and save handlers check it before use.
     */
    private GoogleMap map = null;
    /**
     * The single place marker, created on the first set_marker call and moved on later calls;
     * button_onOk saves its position, so a place cannot be saved until one exists.
     */
    private Marker marker;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        index = getIntent().getIntExtra("com.aldeno.ostrzegator.MESSAGE.1", -1);
        map = googleMap;

        if (map == null) {
            //
            // Brak mapy - nie ma gdzie ustawić miejscówki
            //
            finish();
            // toast
            Toast t = Toast.makeText(this, this.getString(R.string.MapNoMap), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        } else {
            // Map type follows the stored option: 0 streets, 1 satellite, 2 terrain; any other
            // value leaves the map's default type.
            if (OstrzegatorApplication.optMapType == 0)
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            else if (OstrzegatorApplication.optMapType == 1)
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            else if (OstrzegatorApplication.optMapType == 2)
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            map.setTrafficEnabled(OstrzegatorApplication.optMapTraffic);
            double fLat = 51.91716758908956; // centrum Polski
            double fLon = 19.22607421875;    // centrum Polski;
            // These defaults are used for a new place; an existing place replaces all three with
            // its stored coordinates and zoom, so editing reopens the view the place was saved
            // with.
            double fZoom = 5;
            if (index >= 0) {
                // For an existing place, the name field, the marker (titled with the name) and the
                // save button label are filled from the stored entry; a null entry leaves the
                // defaults and the button's layout label.
                Geoplace g = OstrzegatorApplication.geoplaceSet.get(index);
                if(g != null) {
                    EditText et = (EditText) findViewById(R.id.geoplace_editText_Name);
                    et.setText(g.name);
                    fLat = g.lat;
                    fLon = g.lon;
                    fZoom = g.zoom;
                    set_marker(new LatLng(fLat, fLon), g.name);
                    Button b = (Button) findViewById(R.id.geoplace_button_Save);
                    b.setText(R.string.GeoplaceSave);
                }
            } else {
                Button b = (Button) findViewById(R.id.geoplace_button_Save);
                b.setText(R.string.GeoplaceAdd);
            }
            // The camera jumps without animation; the zoom is held as a double and cast to float
            // for the camera.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(fLat, fLon), (float) fZoom));
            // The my-location layer is switched on only when foreground location permission is
            // granted.
            if (Tools.locationForegroundGranted(this))
                map.setMyLocationEnabled(true);
            // Each tap moves the single marker to the tapped point and clears its title.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    set_marker(point, "");
                }
            });
            //
            // Przycisk wyszukiwania tez bedzie widoczny
            //
            ImageView iv = (ImageView) findViewById(R.id.geoplace_imageView_Search);
            // The search views are revealed only here, once a map exists, because a search moves
            // the map camera.
            if (iv != null) {
                iv.setVisibility(View.VISIBLE);
            }
            EditText et = (EditText) findViewById(R.id.geoplace_editText_Search);
            if (et != null) {
                et.setVisibility(View.VISIBLE);
            }
            TextView tv = (TextView) findViewById(R.id.geoplace_textView_Search);
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index is read before the menu is built, since onCreateOptionsMenu uses it to show or
        // hide the delete item.
        index = getIntent().getIntExtra("com.aldeno.ostrzegator.MESSAGE.1", -1);
        setContentView(R.layout.activity_geoplace);
        OstrzegatorApplication.init(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.app_name));
            ab.setSubtitle(R.string.GeoplaceYourPlace);
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.geoplace_map);
        // The map arrives asynchronously in onMapReady, which does the rest of the setup.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OstrzegatorApplication.stateChange(appState.resumed, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OstrzegatorApplication.stateChange(appState.paused, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map and its marker are kept while paused, as the map is requested only once.
        map = null;
        marker = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.geoplace, menu);
        // Check marks mirror the stored options when the menu is created; the menu handlers below
        // change only the map and the check marks, never optMapType or optMapTraffic.
        menu.findItem(R.id.geoplace_map_traffic).setChecked(OstrzegatorApplication.optMapTraffic);
        // A stored type outside 0 to 2 leaves every type item unchecked.
        switch (OstrzegatorApplication.optMapType) {
            case 0:
                menu.findItem(R.id.geoplace_map_streets).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.geoplace_map_satellite).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.geoplace_map_terrain).setChecked(true);
                break;
        }
        // Delete is offered only when an existing place is being edited.
        menu.findItem(R.id.geoplace_delete).setVisible(index >= 0);
        return true;
    }

    /**
     * Does nothing before the map is ready; after that, the first call adds a green marker and
     * later calls move and retitle the same one, so this method never adds a second marker.
     */
    private void set_marker(LatLng point, String title) {
        if (map != null) {
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions().position(point).title(title)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            } else {
                marker.setPosition(point);
                marker.setTitle(title);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.geoplace_delete:
                // Deletion waits for confirmation; both buttons share dialogClickListener.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.GeoplaceDelConfirmation)
                        .setPositiveButton(R.string.YesRemove, dialogClickListener)
                        .setNegativeButton(R.string.No, dialogClickListener).show();
                return true;
            case R.id.geoplace_map_streets:
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                item.setChecked(true);
                return true;
            case R.id.geoplace_map_satellite:
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                item.setChecked(true);
                return true;
            case R.id.geoplace_map_terrain:
                item.setChecked(true);
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                return true;
            case R.id.geoplace_map_traffic:
                // The traffic check mark flips only when a map exists, and the new check state is
                // what turns traffic on or off.
                if (map != null) {
                    item.setChecked(!item.isChecked());
                    map.setTrafficEnabled(item.isChecked());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive (remove) button acts: the place is deleted and the activity
            // closes; the negative button just dismisses the dialog.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    deleteGeoplace();
                    finish();
                    break;
            }
        }
    };

    /**
     * Removes the place at index and persists the set first, then refreshes the list and main
     * activities if they are still alive; the geo cache is invalidated again right before the main
     * list refresh.
     */
    private void deleteGeoplace() {
        OstrzegatorApplication.geoplaceSet.delete(index);
        OstrzegatorApplication.saveGeoplacesToRepository();
        OstrzegatorData.invalidateGeoCache();
        Activity_GeoplaceList geoplacelist = (Activity_GeoplaceList) OstrzegatorApplication.getActivity("GeoplaceList");
        if (geoplacelist != null)
            geoplacelist.refreshList();
        OstrzegatorData.invalidateGeoCache();
        Activity_Main activity_main = (Activity_Main) OstrzegatorApplication.getActivity("Main");
        if (activity_main != null)
            activity_main.refreshList();
        // toast
        Toast t = Toast.makeText(this, this.getString(R.string.GeoplaceRemoved), Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Searches for the search text, or for the place name when the search field is blank, asks the
     * geocoder for up to five matches and uses only the first: the camera jumps to it at zoom 15
     * and the marker moves there, titled with its locality.
     */
    public void search_onClick(View v) {
        // na wszelki wypadek
        if (!Geocoder.isPresent()) {
            // toast
            Toast t = Toast.makeText(this, this.getString(R.string.GeoplaceSearchNotAvail), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        } else {
            EditText edit = (EditText) findViewById(R.id.geoplace_editText_Search);
            String geoplaceName = edit.getText().toString();
            // Whitespace-only search text counts as empty, e.g. "   " falls back to the name
            // field.
            if (geoplaceName.trim().equals("")) {
                EditText nameEdit = (EditText) findViewById(R.id.geoplace_editText_Name);
                geoplaceName = nameEdit.getText().toString();
            }
            Geocoder coder = new Geocoder(this);
            // The geocoder lookup runs on this thread; any exception from it, or from the handling
            // that follows, shows the error message and leaves the map as it was.
            try {
                List<Address> addresses = coder.getFromLocationName(geoplaceName, 5);
                if (addresses.size() > 0) {
                    LatLng point = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
                    set_marker(point, addresses.get(0).getLocality());
                    // The keyboard is hidden only after a match, so when nothing is found it stays
                    // up for another try.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                } else {
                    // toast
                    Toast t = Toast.makeText(this, this.getString(R.string.GeoplaceSearchNotFound), Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            } catch (Exception e) {
                // toast
                Toast t = Toast.makeText(this, this.getString(R.string.GeoplaceSearchError), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        }
    }

    /**
     * Validates the name, then adds a new place or updates the one at index. It uses the marker
     * position and the current camera zoom, persists the set, refreshes the other screens, starts
     * a background notification check and closes.
     */
    public void button_onOk(View v) {
        EditText et = (EditText) findViewById(R.id.geoplace_editText_Name);
        // The name is trimmed before each '|' becomes ';', so " a|b " becomes "a;b" and a name of
        // only spaces becomes empty.
        String placename = et.getText().toString().trim().replace('|',';');
        // This literal name is not saved as a place: it flips the developer flag, stores it and
        // closes the activity.
        if (placename.equals("1248")) {
            OstrzegatorApplication.developer = !OstrzegatorApplication.developer;
            Toast toast = Toast.makeText(this,OstrzegatorApplication.developer? "Witam Pana Dewelopera!" : "Żegnam Pana Dewelopera!", Toast.LENGTH_LONG);
            toast.show();
            OstrzegatorApplication.storeOtherStuffToRepository();
            finish();
        } else if (placename.equals("")) {
            Toast t = Toast.makeText(this, this.getString(R.string.GeoplaceNameMissing), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            et = (EditText) findViewById(R.id.geoplace_editText_Name);
            et.requestFocus();
        } else {
            OstrzegatorData.invalidateGeoCache();
            // With no map, before onMapReady has run, the button does nothing at all.
            if (map != null) {
                // The zoom comes from the camera, not the marker, so the saved zoom is whatever
                // view the user left on screen.
                CameraPosition cp = map.getCameraPosition();
                if (marker != null) {
                    double lat = marker.getPosition().latitude;
                    double lon = marker.getPosition().longitude;
                    // A new place is appended to the set as a fresh Geoplace; otherwise the
                    // existing entry's fields are overwritten in place before saving.
                    if (index < 0) {
                        Geoplace g = new Geoplace();
                        g.name = placename;
                        g.lat = lat;
                        g.lon = lon;
                        g.zoom = cp.zoom;
                        OstrzegatorApplication.geoplaceSet.add(g);
                        OstrzegatorApplication.saveGeoplacesToRepository();
                        Activity_GeoplaceList geoplacelist = (Activity_GeoplaceList) OstrzegatorApplication.getActivity("GeoplaceList");
                        if (geoplacelist != null)
                            geoplacelist.refreshList();
                        Activity_Main activity_main = (Activity_Main) OstrzegatorApplication.getActivity("Main");
                        OstrzegatorData.invalidateGeoCache();
                        if (activity_main != null)
                            activity_main.refreshList();
                        // toast
                        Toast t = Toast.makeText(this, this.getString(R.string.GeoplaceAdded), Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    } else {
                        Geoplace g = OstrzegatorApplication.geoplaceSet.get(index);
                        g.name = placename;
                        g.lat = lat;
                        g.lon = lon;
                        g.zoom = cp.zoom;
                        OstrzegatorApplication.saveGeoplacesToRepository();
                        Activity_GeoplaceList geoplacelist = (Activity_GeoplaceList) OstrzegatorApplication.getActivity("GeoplaceList");
                        if (geoplacelist != null)
                            geoplacelist.refreshList();
                        Activity_Main activity_main = (Activity_Main) OstrzegatorApplication.getActivity("Main");
                        OstrzegatorData.invalidateGeoCache();
                        if (activity_main != null)
                            activity_main.refreshList();
                        // toast
                        Toast t = Toast.makeText(this, this.getString(R.string.GeoplaceModified), Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                    // Runs after both an add and an edit, followed by closing; with no marker
                    // neither happens.
                    OstrzegatorApplication.checkForNotificationInBackground(getApplicationContext());
                    finish();
                } else {
                    // Without a marker nothing is saved and the typed name stays; the user must
                    // tap the map or search first.
                    Toast t = Toast.makeText(this, this.getString(R.string.GeoplaceNoMarkerWarning), Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            }
        }
    }
}
