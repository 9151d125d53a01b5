/*
 * Shows one message on a Google map. onCreate rebuilds the Message from a '|'-separated intent
 * extra, fills the header and requests the map asynchronously. onMapReady then draws the message's
 * range area and event area as translucent polygons. Each vertex that should frame the view goes
 * through updateBounds, which extends a bounds builder and also sums coordinates. setMap then
 * drops a red marker at the average of those points, fits the camera to the bounds, and adds saved
 * places as markers: cyan when inside the message range, green otherwise.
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

public class Activity_MessageMap extends FragmentActivity implements OnMapReadyCallback 
{
    private GoogleMap map = null;
    /**
     * Built once in onCreate; every later drawing step reads its place arrays, counts and radii.
     */
    private       Message         message;
    private final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    /**
     * Running sums and count of the points passed to updateBounds; setMap divides the sums by pts
     * to place the centre marker, so they must only change through updateBounds.
     */
    private double sumLat = 0, sumLng = 0;
    private int pts = 0;

    private int mapType = GoogleMap.MAP_TYPE_NORMAL; // 1 normalna 2 satelita

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        Tools.setTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messagemap);

        String enc = getIntent().getStringExtra("message");
        message = new  Message();
        // The extra is one string of fields joined by '|', and the split array is what
        // Message.parse reads.
        message.parse(this,enc.split("\\|"), false);

        Tools.setTextOrGone((TextView) findViewById(R.id.MessageMap_title),      message.title);
        Tools.setTextOrGone((TextView) findViewById(R.id.MessageMap_place),      message.placeName);
        Tools.setTextOrGone((TextView) findViewById(R.id.MessageMap_address),    message.address);

        setSubtitle();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.MessageMap_Map);
        if (mapFragment == null)
        {
            Tools.toast(this, getString(R.string.Nie_można_otworzyć_mapy),Toast.LENGTH_LONG);
            finish();
            return;
        }
        // Drawing waits for onMapReady; nothing map-related may run before that callback.
        mapFragment.getMapAsync(this);
    }

    void setSubtitle()
    {
        runOnUiThread(()->
            ((TextView)findViewById(R.id.MessageMap_HeaderSubtitle)).setText(Tools.fromHtml(getString(R.string.Komunikat_nr,  Tools.l2sNice(message.messageId))))
        );
    }

    public void onBackClick(View v)
    {
        finish();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) 
    {
        if (googleMap == null)
        {
            finish();
            Tools.toast(this,getString(R.string.Mapy_googla_nie_są_zainstalowane), Toast.LENGTH_LONG);
            return;
        }
        map = googleMap;

        // The top padding is the header height plus 30 px, so the fitted bounds and the controls
        // are not hidden under the header.
        int nh = findViewById(R.id.MessageMap_NameLayout).getHeight();
        map.setPadding(0, 30 + nh, 0, 0);   // ustawienie od góry marginesu żeby lepiej wyglądało

        // Colour theme option value 1 switches to the night map style from the raw resource.
        if (Settings.getInt(this, Settings.OPT_COLOR_THEME) == 1) map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,R.raw.map_night));

        try
        {
            // The my-location layer is enabled only when coarse location is granted; a
            // SecurityException thrown if permission is revoked meanwhile is ignored, so the map
            // still opens.
            if (Tools.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                map.setMyLocationEnabled(true);
        }
        catch (SecurityException ignored)
        {
        }
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);

        int color = Tools.getAttrColor(this, R.attr.colorMapRange);
        // The two colour constants differ only in the top (alpha) byte, 0x70 for the outline and
        // 0x10 for the fill. The range frames the camera only when the message has no event area;
        // otherwise the event area drawn next does.
        drawRangeEvent(message.placeRange, message.placeRangeCnt, message.placeRangeRadius, 0x70000000 + color, 0x10000000 + color, message.placeEventCnt == 0);

        color = Tools.getAttrColor(this, R.attr.colorMapEvent);
        drawRangeEvent(message.placeEvent, message.placeEventCnt, message.placeEventRadius, 0x70000000 + color, 0x10000000 + color, true);

        setMap();
    }

    /**
     * Each call adds one vertex to both the bounds and the centroid sums.
     */
    private void updateBounds(LatLng ll)
    {
        boundsBuilder.include(ll);
        sumLat += ll.latitude;
        sumLng += ll.longitude;
        pts++;
    }

    private void drawRangeEvent(GeoPoint[] arr, int cnt, int radius, int strokeColor, int fillColor, boolean setBounds)
    {
        // Zero points means nothing is drawn and nothing is added to the bounds.
        if (cnt == 0) return;

        PolygonOptions polygonOptions = new PolygonOptions().strokeColor(strokeColor).fillColor(fillColor).geodesic(true).strokeWidth(3).strokeJointType(JointType.ROUND);

        if (cnt > 1)
        {
            // Stored coordinates are integers in ten-thousandths of a degree, e.g. lat 521234
            // becomes 52.1234.
            for (GeoPoint p : arr)
            {
                LatLng point = new LatLng(p.lat / 10000.0, p.lng / 10000.0);
                if (setBounds) updateBounds(point);
                polygonOptions.add(point);
            }
            map.addPolygon(polygonOptions);
        }
        else
        if (cnt == 1)
        {
            // A single point is drawn as a circle whose radius is given in metres; dist is that
            // radius as an angle on a sphere of Earth's radius, e.g. 5000 m gives about 0.000785
            // rad.
            double dist = (double) radius / 6371000;          //promień Ziemii = 6371 km

            double heading = 0;                               // kierunek od środka do kolejnego wierzchołka
            double fromRadiusLat = arr[0].getLatFRad();
            double fromRadiusLng = arr[0].getLngFRad();

            double headingStep = 360.0/100;  // wielokąt 100-kątny
            for (int i = 0; i < 100; i++)
            {
                double headingRad = Math.toRadians(heading);
                // Destination-point formula on a sphere: from the centre, move dist radians along
                // headingRad to get each vertex; 100 steps of 3.6 degrees close the ring.
                double toLat = Math.asin(Math.sin(fromRadiusLat) * Math.cos(dist) + Math.cos(fromRadiusLat) * Math.sin(dist) * Math.cos(headingRad));
                double toLng = fromRadiusLng + Math.atan2(Math.sin(headingRad) * Math.sin(dist) * Math.cos(fromRadiusLat), Math.cos(dist) - Math.sin(fromRadiusLat) * Math.sin(toLat));

                LatLng point = new LatLng(Math.toDegrees(toLat), Math.toDegrees(toLng));
                polygonOptions.add(point);

                // The vertex just added is the one passed on, so all 100 ring points frame the
                // camera.
                if (setBounds) updateBounds(polygonOptions.getPoints().get(polygonOptions.getPoints().size() - 1));
                heading += headingStep;
            }
            map.addPolygon(polygonOptions);
        }
    }

    private void setMap()
    {
        // LatLngBounds.Builder.build throws when no point was included, so the camera fit and
        // centre marker are skipped when neither area set bounds.
        if (pts != 0)
        {
            LatLngBounds bounds = boundsBuilder.build();
            if (pts > 0)
            {
                sumLat /= pts;
                sumLng /= pts;

                // For a circle, the average of its 100 vertices lies near the centre; for a
                // polygon, it is the mean of its vertices.
                LatLng latLng0 = new LatLng(sumLat, sumLng);  // wstawienie naszego znacznika w centrum
                map.addMarker(new MarkerOptions().position(latLng0).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            }
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int mapSize = Math.min(size.x, size.y);  // minimalny wymiar
            // Giving an explicit width and height lets the bounds be fitted before the map view is
            // laid out; the square side is the screen's shorter dimension, with 10 px padding.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapSize,mapSize,10));
        }
        // Saved places are read from storage on each map setup and marked whether or not any
        // bounds were set.
        Places places = new Places();
        places.loadFromFile(this);
        for (Places.Place p : places.places)
            map.addMarker(new MarkerOptions().position(new LatLng(p.lat / 10000.0, p.lng / 10000.0))
                    .title(p.name).icon(BitmapDescriptorFactory.defaultMarker(Tools.coversPoint(message.placeRange,message.placeRangeCnt, message.placeRangeRadius, p.lat, p.lng)?BitmapDescriptorFactory.HUE_CYAN: BitmapDescriptorFactory.HUE_GREEN)));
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
