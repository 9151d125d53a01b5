/*
 * Edits one saved place or adds a new one. The user types a name, taps the map to set a single
 * marker, and may search addresses with the platform Geocoder, whose query text a TimerUpdater
 * polls while the screen is resumed. onSaveClick checks the name and marker, stores coordinates as
 * integers in ten-thousandths of a degree with the current zoom, sorts and saves the Places list,
 * and returns placesChanged and the place's index as the activity result. Leaving with unsaved
 * changes, or deleting, goes through an in-layout yes/no overlay whose confirm action is held in
 * yesAction.
 */
package com.aldeno.ostrzegator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

@SuppressWarnings("SameParameterValue")
public class Activity_Place  extends FragmentActivity implements OnMapReadyCallback, TimerUpdater.TimerUpdateListener
{
    /**
     * Values of yesAction, telling onYesClick whether confirming deletes the place or discards the
     * edits.
     */
    private static final int YES_DELETE = 0;
    private static final int YES_CANCEL = 1;
    private static final String whereLog = "AP";

    private Places places = null;

    private GoogleMap map = null;
    private Marker    marker = null;
    /**
     * Index into the sorted places list of the place being edited, or -1 when adding; read from
     * the "placeIndex" extra.
     */
    private int       editPlaceIndex = -1;
    /**
     * Five result rows, matching the at most five addresses requested from the Geocoder; onCreate
     * fills resultText from these ids.
     */
    private final int[] resultTextId = { R.id.Place_Result0, R.id.Place_Result1, R.id.Place_Result2, R.id.Place_Result3, R.id.Place_Result4 };
    private final TextView[] resultText = new TextView[resultTextId.length];

    private EditText editSearch, editName;
    private Geocoder geoCoder;
    /**
     * Latest Geocoder results; the result rows and onResultClick index into this list by position.
     */
    List<Address> addresses = null;

    private TimerUpdater timerSearchUpdate;

    /**
     * lastSearchAddress holds the last polled query so unchanged text is not searched again;
     * placeNameOld is the name at opening, compared in placeChanged.
     */
    private String lastSearchAddress = "", placeNameOld = "";

    int yesAction;

    private int mapType = GoogleMap.MAP_TYPE_NORMAL; // 1 normalna 2 satelita

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        Tools.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);

        geoCoder = new Geocoder(this);
        editSearch = (EditText) findViewById(R.id.Place_Search);
        editName = (EditText) findViewById(R.id.Place_Name);

        for (int i = 0; i < resultTextId.length; i++) resultText[i] = (TextView) findViewById(resultTextId[i]);

        editPlaceIndex = getIntent().getIntExtra("placeIndex",-1);
        // Starts with the dialog, the result rows and the search panel hidden.
        showHideYesNo(false,false);
        for (TextView tv : resultText) tv.setVisibility(View.GONE);
        findViewById(R.id.Place_SearchLayout).setVisibility(View.GONE);  // załatwione chowanie

        // Without a Geocoder backend, the button that opens the search panel is hidden.
        if (!Geocoder.isPresent())findViewById(R.id.Place_SearchShow).setVisibility(View.GONE);

        places = new Places(this);
        // The list is sorted before the incoming index is used and again before saving, so indices
        // are positions in the sorted list; an index past the end closes the screen.
        places.sort();
        ImageView delIcon = (ImageView) findViewById(R.id.Place_HeaderDelIcon);
        if (editPlaceIndex >= 0) // tak to modyfikacja
        {
            if (editPlaceIndex >= places.places.size())
            {
                finish();
                return;
            }
            placeNameOld = places.places.get(editPlaceIndex).name;
            ((EditText) findViewById(R.id.Place_Name)).setText(placeNameOld);
            ((TextView) findViewById(R.id.Place_NameLabel)).setText(R.string.Możesz_zmienić_nazwę_miejsca_);
            ((TextView) findViewById(R.id.Place_MarkerLabel)).setText(R.string.Zmień_miejsce_na_mapie);
            delIcon.setVisibility(View.VISIBLE);
        }
        else  // dodawanie
        {
            delIcon.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.Place_NameLabel)).setText(R.string.Nazwa_nowa_);
            ((TextView) findViewById(R.id.Place_MarkerLabel)).setText(R.string.Wskaż_miejsce_na_mapie);
            placeNameOld = "";
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.Place_Map);
        if (mapFragment == null)
        {
            Tools.toast(this, getString(R.string.Nie_można_otworzyć_mapy),Toast.LENGTH_LONG);
            finish();
            return;
        }
        mapFragment.getMapAsync(this);

        setSubtitle();
    }

    // ---------------------------- obsługa timera ---------------------------------

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new timer is made on each resume and asked to stop on pause, so address polling runs
        // only while the screen is in front.
        timerSearchUpdate = new TimerUpdater(this,Const.ADDRESS_SEARCH_DELAY,Const.ADDRESS_SEARCH_ID);
    }

    @Override
    protected void onPause()
    {
        timerSearchUpdate.askToStop();

        super.onPause();
    }

    @Override
    public void callback_onTimerUpdate(int id)
    {
        switch (id)
        {
            case Const.ADDRESS_SEARCH_ID : // obsługa wyszukiwania
                String adr = editSearch.getText().toString().trim();
                // When adding and the search box is empty, the name typed so far is used as the
                // query.
                if ((adr.length() == 0) && (editPlaceIndex == -1)) adr = editName.getText().toString().trim(); // co wprowadzono do nazwy
                // Queries shorter than 4 characters hide the rows and clear old results; storing
                // the short text means that typing back to an earlier longer query searches again.
                if (adr.length() < 4)
                {
                    runOnUiThread(()-> { for (TextView tv : resultText) tv.setVisibility(View.GONE);});
                    if (addresses != null) addresses.clear();
                    lastSearchAddress = adr;
                    return;
                }
                // Polling sees the same text on every tick, so equal text skips the Geocoder call.
                if (adr.equals(lastSearchAddress)) return;  // nie zmieniał się adres

                doSearch(adr);
                lastSearchAddress = adr;
        }
    }

    // ---------------------------- obsługa mapy ---------------------------------

    public void onMapReady(GoogleMap googleMap)
    {
        if (googleMap == null)
        {
            finish();
            Tools.toast(this,getString(R.string.Mapy_googla_nie_są_zainstalowane), Toast.LENGTH_LONG);
            return;
        }
        map = googleMap;

        int nh = findViewById(R.id.Place_NameLayout).getHeight();
        // A top padding of the header height plus 40 px keeps the camera target and the controls
        // clear of the header.
        map.setPadding(0, 40 + nh, 0, 0);   // ustawienie od góry marginesu żeby lepiej wyglądało

        if (Settings.getInt(this, Settings.OPT_COLOR_THEME) == 1) map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,R.raw.map_night));

        // Editing opens at the stored point and zoom with the marker already set; adding opens at
        // a fixed point at zoom 5 with no marker.
        if (editPlaceIndex >= 0)
        {
            setMarker(places.places.get(editPlaceIndex).getLatLng());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(places.places.get(editPlaceIndex).getLatLng(),places.places.get(editPlaceIndex).zoom ));
        }
        else
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.9171,19.2260),5f));


        try
        {
            if (Tools.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                map.setMyLocationEnabled(true);
        }
        catch (SecurityException ignored)
        {
        }
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);

        // Each map tap moves the single marker there, creating it on the first tap.
        map.setOnMapClickListener(this::setMarker);
    }

    private void setSubtitle()
    {
        runOnUiThread(()->
        {
            if (editPlaceIndex >= 0)
                ((TextView)findViewById(R.id.Place_HeaderSubtitle)).setText(R.string.Modyfikacja_miejsca);
            else
                ((TextView)findViewById(R.id.Place_HeaderSubtitle)).setText(R.string.Dodanie_miejsca);
        });
    }

    private void setMarker(LatLng ll)
    {
        // Taps or search results that arrive before the map is ready are dropped.
        if (map == null) return;

        if (marker == null)
            marker = map.addMarker(new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        else
            marker.setPosition(ll);
    }

    /**
     * Decides whether leaving needs the discard question.
     */
    private boolean placeChanged()
    {
        String newPlaceName = ((EditText) findViewById(R.id.Place_Name)).getText().toString();
        if (editPlaceIndex < 0)  // dodanie
        {
            // When adding, a name longer than 2 characters or any placed marker counts as a
            // change.
            if (newPlaceName.length() > 2) return true;
            return marker != null;
        }
        // modyfikacja miejsca
        if (!placeNameOld.equals(newPlaceName)) return true;  // edycja nazwy
        // The marker is compared after the same rounding used on save, e.g. latitude 52.12346
        // gives 521235; moves smaller than half a ten-thousandth of a degree are not a change.
        if (marker != null)
            if ((places.places.get(editPlaceIndex).lat != (int)Math.round(marker.getPosition().latitude * 10000)) ||
                    (places.places.get(editPlaceIndex).lng != (int)Math.round(marker.getPosition().longitude * 10000))) return true;
        return false;
    }

    public void onBackClick(View v)
    {
        if (placeChanged())
            showHideYesNo(false,true);
        else
            finish();
    }

    public void onBackPressed()
    {
        // Back first closes an open dialog, then asks before discarding changes, and only
        // otherwise leaves normally.
        if (((ConstraintLayout)findViewById(R.id.Place_YesNoDialog)).getVisibility() == View.VISIBLE)
            showHideYesNo(false,false);
        else

        if (placeChanged())
            showHideYesNo(false,true);
        else // przejście wstecz standardowo
            super.onBackPressed();
    }

   public void onSaveClick(View v)
    {
        // Without a ready map there is no marker or zoom to save, so the screen just closes.
        if (map == null)
        {
            finish();
            return;
        }

        String name = ((EditText)findViewById(R.id.Place_Name)).getText().toString().trim();
        if (name.length() == 0)
        {
            Tools.toast(this,getString(R.string.Proszę_podać_nazwę_miejsca), Toast.LENGTH_SHORT);
            return;
        }
        // This exact name toggles the developer option, saves the settings and closes without
        // storing a place.
        if (name.equals("1248"))
        {
            boolean developer = !Settings.getBool(this,Settings.OPT_DEVELOPER_ON);
            Settings.setBool(this,Settings.OPT_DEVELOPER_ON, developer);
            Settings.saveSettings(this);
            Tools.toast(this,developer?"Witam dewelopera :-)" : "Żegnam dewelopera :-(", Toast.LENGTH_SHORT);
            finish();
            return;
        }

        if (marker == null)
        {
            Tools.toast(this,getString(R.string.Proszę_wskazać_miejsce_na_mapie), Toast.LENGTH_SHORT);
            return;
        }

        // The duplicate check skips the edited place itself, so saving under its own name passes.
        if (places.getPlaceByName(name,editPlaceIndex) != -1)  // szukamy miejsca o tej samej nazwie poza obrabianym
        {
            Tools.toast(this,getString(R.string.Miejsce_o_tej_nazwie_jest_już_zdefiniowane), Toast.LENGTH_SHORT);
            return;
        }

        if (editPlaceIndex >= 0)
        {
            places.places.get(editPlaceIndex).name = name;
            // Coordinates are stored rounded to ten-thousandths of a degree, and the current
            // camera zoom is kept for reopening the place.
            places.places.get(editPlaceIndex).lat = (int)Math.round(marker.getPosition().latitude * 10000);
            places.places.get(editPlaceIndex).lng = (int)Math.round(marker.getPosition().longitude * 10000);
            places.places.get(editPlaceIndex).zoom = map.getCameraPosition().zoom;
        }
        else
            places.addPlace(name,(int)Math.round(marker.getPosition().latitude * 10000),(int)Math.round(marker.getPosition().longitude * 10000), map.getCameraPosition().zoom);

        // Sorting can move the place, so its index is looked up by name afterwards; after the
        // duplicate check above, the name is unique and the lookup finds this place.
        places.sort();
        int currentPositionIndex = places.getPlaceByName(name,-1);

        places.saveToFile(this);

        Intent intent = new Intent();   // return result
        intent.putExtra("placesChanged", true);
        intent.putExtra("placeIndex",currentPositionIndex);
        setResult(Activity.RESULT_OK,intent);

        // finish does not end the method; the widgets are still refreshed and the toast still
        // shown after it.
        finish();

        Receiver_Widget.updateWidgets(getApplication()) ;

        Tools.toast(this,getString(R.string.Zapisano_miejsce, name), Toast.LENGTH_SHORT);
    }

    // --------------------------------------- wyszukiwanie -------------------------------------------

    void doSearch(final String searchAddress)
    {
        if (searchAddress.length() < 3) return;
        try
        {
            // Asks for at most five matches; a backend or network failure throws, is logged in the
            // catch below, and leaves the rows as they were.
            addresses = geoCoder.getFromLocationName(searchAddress, 5); // to blokuje, wykonać w osobnym wątku
            if (addresses != null)
            runOnUiThread(()->
            {
                // Row i shows match i with all its address lines joined by spaces; rows without a
                // match are hidden.
                for (int i = 0; i < 5; i++)
                {
                    if (i < addresses.size())  // są adresy
                    {
                        String addressText = "";
                        for (int ii = 0; ii <= addresses.get(i).getMaxAddressLineIndex(); ii++)
                            addressText = addressText + addresses.get(i).getAddressLine(ii) + " ";
                        resultText[i].setText(addressText.trim());
                        resultText[i].setVisibility(View.VISIBLE);
                    }
                    else
                        resultText[i].setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e)
        {
            Tools.ERR(this, whereLog,"",e);
        }
    }

    public void onResultClick(View v)
    {
        // Each row's tag holds its position; a tag that does not parse gives 0.
        int nr = Tools.s2i(v.getTag().toString(),0);   // numer wyniku z tagu
        if ((addresses != null) && (nr < addresses.size()))
        {
            LatLng ll = new LatLng(addresses.get(nr).getLatitude(),addresses.get(nr).getLongitude());
            // A chosen result moves the camera to zoom 15, puts the marker there and closes the
            // search panel.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll,15f));
            setMarker(ll);
            showHideSearch(false);
        }
    }

    /**
     * The panel and its open button are shown one at a time; opening focuses the search field and
     * asks for the keyboard, and closing hides the keyboard.
     */
    private void showHideSearch(boolean visible)
    {
        ((ConstraintLayout)findViewById(R.id.Place_SearchLayout)).setVisibility(visible?View.VISIBLE:View.GONE);
        ((FloatingActionButton)findViewById(R.id.Place_SearchShow)).setVisibility(visible?View.GONE:View.VISIBLE);

        EditText editSearchAddress = (EditText) findViewById(R.id.Place_Search);
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible)
        {
            editSearchAddress.requestFocus();
            if (mgr != null) mgr.showSoftInput(editSearchAddress, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            if (mgr != null) mgr.hideSoftInputFromWindow(editSearchAddress.getWindowToken(), 0);
        }
    }

    public void onSearchClose(View v)
    {
        showHideSearch(false);
    }

    public void onSearchShow(View v)
    {
        showHideSearch(true);
    }

    public void onDialogYesNoCurtainClick(@SuppressWarnings("unused") View v)
    {
        return; // zasłona bez obsługi służy tylko do niewpuszczenia kliknięcia dalej
    }

    //---------------------- yesno dialog ---------------------------------

    private void showHideYesNo(boolean bDeleteQuestion, boolean bCancelQuestion)
    {
        ConstraintLayout yesno = ((ConstraintLayout)findViewById(R.id.Place_YesNoDialog));

        // Only one question is shown at a time; when both flags are false the overlay hides and
        // the text fields are enabled again.
        yesno.setVisibility(bCancelQuestion || bDeleteQuestion?View.VISIBLE:View.GONE);

        ((EditText) findViewById(R.id.Place_Name)).setEnabled(!bCancelQuestion && !bDeleteQuestion);
        ((EditText) findViewById(R.id.Place_Search)).setEnabled(!bCancelQuestion && !bDeleteQuestion);

        if (bDeleteQuestion)
        {
            ((TextView)findViewById(R.id.Place_YesNoText)).setText(R.string.Czy_na_pewno_chcesz_usunąć_to_miejsce);
            ((TextView)findViewById(R.id.Place_YesButton)).setText(R.string.Tak_usuń);
            yesno.announceForAccessibility(getString(R.string.Czy_na_pewno_chcesz_usunąć_to_miejsce));
        }
        else
        if (bCancelQuestion)
        {
            ((TextView)findViewById(R.id.Place_YesNoText)).setText(R.string.Czy_na_pewno_nie_chcesz_zapisać_miejsca);
            ((TextView)findViewById(R.id.Place_YesButton)).setText(R.string.Tak);
            yesno.announceForAccessibility(getString(R.string.Czy_na_pewno_nie_chcesz_zapisać_miejsca));
        }
        // Any call without the delete flag sets the cancel action, including the call that closes
        // the dialog.
        yesAction = bDeleteQuestion?YES_DELETE:YES_CANCEL;
        // ikona usuwania tylko przy modyfikacji istniejącego miejsca
        findViewById(R.id.Place_HeaderDelIcon).setVisibility(bCancelQuestion || bDeleteQuestion || editPlaceIndex < 0?View.GONE:View.VISIBLE);
        // The header icons are hidden while a question is open.
        findViewById(R.id.Place_HeaderAddIcon).setVisibility(bCancelQuestion || bDeleteQuestion?View.GONE:View.VISIBLE);
    }

    // ask whether to delete the place
    public void onDelClick(View v)
    {
        showHideYesNo(true,false);
    }

    public void onYesClick(View v)
    {

        if (yesAction == YES_DELETE)
        {
            // The deletion is written to storage at once.
            places.delPlace(editPlaceIndex);
            places.saveToFile(this);

            // With no places left, setting 5 is switched off and saved.
            if (places.places.size() == 0)
            {
                Settings.setBool(this, Settings.OPT_ONLY_PLACES, false);
                Settings.saveSettings(this);
            }

            Intent intent = new Intent();   // return result
            intent.putExtra("placesChanged", true);
            // The result reports a change with index -1, since the edited place no longer exists.
            intent.putExtra("placeIndex", -1);
            setResult(Activity.RESULT_OK, intent);

            finish();

            Receiver_Widget.updateWidgets(getApplication());
        }
        else
        if (yesAction == YES_CANCEL)
        {
            // Discarding closes the screen without writing anything.
            finish();
        }
    }

    public void onNoClick(View v)
    {
        showHideYesNo(false,false);
    }

   public void onMapType(View v)
    {
        if (map != null)
        {
            // Any type other than satellite switches to satellite, so taps alternate between the
            // two; taps before the map is ready are ignored.
            mapType = (mapType == GoogleMap.MAP_TYPE_SATELLITE) ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE;
            map.setMapType(mapType);
        }
    }
}
