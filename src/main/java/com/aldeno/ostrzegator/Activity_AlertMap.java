/*
 * Shows an alert's area on a Google map. onCreate resolves the alert the same way as the detail
 * screen, fills the title, name and address, and requests the map asynchronously. onMapReady then
 * draws the place area in blue and the event area with a red fill, each either as a polygon of the
 * stored geopoints or as a 50-point circle around a single geopoint. It then fits the camera to
 * the points and puts a marker at their average. It also adds markers for geoplaces, coloured by
 * whether the alert covers them, and for the device location. The menu switches the map type and
 * traffic on the live map, and onPause always asks the main activity to refresh its list.
 */
package com.aldeno.ostrzegator;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

@SuppressWarnings("WeakerAccess")
public class Activity_AlertMap extends AppCompatActivity implements OnMapReadyCallback {

   /**
    * Null until onMapReady runs; the menu handlers check it before changing the map.
    */
   private GoogleMap map = null;
   private Alert alert;

   @Override public void onMapReady(GoogleMap newMap) {
      map = newMap;

      if (map==null) {
         finish();
         Toast t = Toast.makeText(this,getString(R.string.MapNoMap), Toast.LENGTH_SHORT);
         t.setGravity(Gravity.CENTER, 0, 0);
         t.show();
         return;
      }

      // optMapType 0, 1 and 2 select normal, satellite and terrain; any other value keeps the
      // map's default type.
      if (OstrzegatorApplication.optMapType == 0)
         map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      else if (OstrzegatorApplication.optMapType == 1)
         map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
      else if (OstrzegatorApplication.optMapType == 2)
         map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
      map.setTrafficEnabled(OstrzegatorApplication.optMapTraffic);

      // The my-location layer is enabled only when foreground location permission is granted.
      if (Tools.locationForegroundGranted(this)) {
         map.setMyLocationEnabled(true);
      }
      map.getUiSettings().setCompassEnabled(true);

      // group geopoints in bounds
      LatLngBounds.Builder b = new LatLngBounds.Builder();
      // mx and my sum the latitudes and longitudes of the points that frame the view, and m_cnt
      // counts them, for the centre marker.
      double mx = 0, my = 0;
      int m_cnt = 0;

      // Place geopoints (just non-event geopoints are taken into account)
      PolygonOptions pl_range = new PolygonOptions()
            .strokeColor(0x800000FF)
            .fillColor(0x200000FF)
            .geodesic(true)
            .strokeWidth(3);
      // A single geopoint means a circle; two or more mean a polygon.
      if (alert.place_geopoints_cnt>1) { // polygon
         for (GeoPoint g : alert.place_geopoints) {
            // Geopoint coordinates are stored scaled by 10,000, so 521234 becomes 52.1234 degrees.
            LatLng place = new LatLng(g.lat*0.0001,g.lng*0.0001);
            // When an event area exists, place points are drawn but left out of the bounds and the
            // centre, so the camera frames the event area.
            if (alert.event_geopoints_cnt==0) {
               b.include(place);
               mx += place.latitude;
               my += place.longitude;
               m_cnt++;
            }
            pl_range.add(place);
         }
         map.addPolygon(pl_range);
      } else if (alert.place_geopoints_cnt==1) {

         // circle range, approximated with a polygon
         double EARTH_RADIUS = 6371000; // in meters
         // Dividing the radius in meters by the Earth radius gives an angular distance in radians;
         // 6371 m gives 0.001.
         double d = alert.place_radius_range/EARTH_RADIUS; // angular distance
         double lat1 = alert.place_geopoints[0].getLatFRad();
         double lon1 = alert.place_geopoints[0].getLngFRad();
         double a = 0;
         int no_points = 50; // number of points
         // 50 points give a 7.2 degree bearing step, covering bearings 0 to 352.8.
         double step = 360.0/no_points;
         for (int i=0; i<no_points; i++) {
            // point at bearing a on the circle's circumference
            double tc = Math.toRadians(a);
            // Spherical destination point: the latitude reached from the centre at bearing tc
            // after angular distance d.
            double lat2 = Math.asin(Math.sin(lat1)*Math.cos(d)+Math.cos(lat1)*Math.sin(d)*Math.cos(tc));
            // The longitude offset for the same bearing and distance, added to the centre
            // longitude.
            double lon2 = lon1 + Math.atan2(Math.sin(tc)*Math.sin(d)*Math.cos(lat1),Math.cos(d)-Math.sin(lat1)*Math.sin(lat2));
            LatLng point = new LatLng(Math.toDegrees(lat2),Math.toDegrees(lon2));
            pl_range.add(point);
            if (alert.event_geopoints_cnt==0) {
               b.include(point);
               mx += point.latitude;
               my += point.longitude;
               m_cnt++;
            }
            a += step;
         }
         map.addPolygon(pl_range);
      }

      // Event geopoints
      PolygonOptions pl_event = new PolygonOptions()
            .strokeColor(Tools.getAttrColor(this, R.attr.categoryWarning))
            .fillColor(0x20FF0000)
            .geodesic(true)
            .strokeWidth(3);
      // Event points always count toward the bounds and the centre.
      if (alert.event_geopoints_cnt>1) { // polygon
         for (GeoPoint g : alert.event_geopoints) {
            LatLng place = new LatLng(g.lat*0.0001, g.lng*0.0001);
            b.include(place);
            mx += place.latitude;
            my += place.longitude;
            m_cnt++;
            pl_event.add(place);
         }
         map.addPolygon(pl_event);
      } else if (alert.event_geopoints_cnt==1) {

         double EARTH_RADIUS = 6371000; // in meters
         // Same circle construction as above, but with the event radius.
         double d = alert.place_radius_event/EARTH_RADIUS; // angular distance
         double lat1 = alert.event_geopoints[0].getLatFRad();
         double lon1 = alert.event_geopoints[0].getLngFRad();
         double a = 0;
         int no_points = 50; // number of points
         double step = 360.0/no_points;
         for (int i=0; i<no_points; i++) {
            // point at bearing a on the circle's circumference
            double tc = Math.toRadians(a);
            double lat2 = Math.asin(Math.sin(lat1)*Math.cos(d)+Math.cos(lat1)*Math.sin(d)*Math.cos(tc));
            double lon2 = lon1 + Math.atan2(Math.sin(tc)*Math.sin(d)*Math.cos(lat1),Math.cos(d)-Math.sin(lat1)*Math.sin(lat2));
            LatLng point = new LatLng(Math.toDegrees(lat2),Math.toDegrees(lon2));
            pl_event.add(point);
            b.include(point);
            mx += point.latitude;
            my += point.longitude;
            m_cnt++;
            a += step;
         }
         map.addPolygon(pl_event);
      }

      // build needs at least one included point; with no place and no event geopoints it throws
      // IllegalStateException.
      LatLngBounds bounds = b.build();

      // add marker at the center of the points
      if (m_cnt>0) {
         // Plain average of the included coordinates; points (50,20) and (52,22) give (51,21), and
         // for a circle it lands near the centre.
         mx /= m_cnt;
         my /= m_cnt;
         LatLng place = new LatLng(mx, my);
         map.addMarker(new MarkerOptions().position(place).title(alert.place_name)
               .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
      }

      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int s;
      // A square of the shorter screen side keeps the bounds visible in either orientation.
      if (size.x<size.y) s = size.x; else s = size.y;
      int padding = 10; // offset from edges of the map in pixels
      // Passing an explicit width and height lets this camera move work before the map view has
      // been laid out.
      map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,s,s,padding));

      // Add geoplaces on map
      // cyan for inside, green for outside
      synchronized (OstrzegatorApplication.geoplaceLock) {
         // The geoplace set is read under geoplaceLock; its lat and lon are used directly as
         // degrees, unlike alert geopoints.
         for (int i=0; i<OstrzegatorApplication.geoplaceSet.size(); i++) {
            Geoplace g = OstrzegatorApplication.geoplaceSet.get(i);
            map.addMarker(new MarkerOptions().position(new LatLng(g.lat,g.lon))
               .title(g.name)
               .icon(BitmapDescriptorFactory.defaultMarker(
                     alert.isInside(g.lat,g.lon) ?
                           BitmapDescriptorFactory.HUE_CYAN : BitmapDescriptorFactory.HUE_GREEN)));
         }
      }

      // Add device location
      Location device_location = OstrzegatorApplication.geoplaceSet.device_location;
      // Null when no device location is known, and then no marker is added.
      if (device_location!=null) {
         map.addMarker(new MarkerOptions()
               .position(new LatLng(device_location.getLatitude(),device_location.getLongitude()))
               .title(getString(R.string.MapDevice))
               .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
      }
   }

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_map);
      OstrzegatorApplication.init(this);

      // check the alert index
      Intent intent = getIntent();
      // Same extras and index reconciliation as the alert detail screen.
      int index = intent.getIntExtra("com.aldeno.ostrzegator.MESSAGE.1",0);
      int alert_id = intent.getIntExtra("com.aldeno.ostrzegator.MESSAGE.2",0);
      if (OstrzegatorData.alertSetEmpty()) {
         finish();
         return;
      }
      index = OstrzegatorData.fixAlertIndex(index,alert_id);
      if (index < 0) {
         // Alert was removed or does not exist:
         Toast t = Toast.makeText(this,getString(R.string.MsgExpired), Toast.LENGTH_SHORT);
         t.setGravity(Gravity.CENTER, 0, 0);
         t.show();

         finish();
         return;
      }
      alert = OstrzegatorData.getAlert(index);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar!=null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setTitle(R.string.Message1upperCase);
         actionBar.setSubtitle(Tools.fromHtml(
               getString(R.string.MsgNr)+"&nbsp;<b>"+Tools.l2sNice(alert.id)+"</b>"));
      }

      TextView tt = (TextView)findViewById(R.id.map_textViewMap_Title);
      tt.setText(alert.title);
      TextView tn = (TextView)findViewById(R.id.map_textView_Name);
      // INVISIBLE keeps the row's space, unlike GONE.
      if (alert.place_name.equals("")) tn.setVisibility(View.INVISIBLE);
      else {
         tn.setVisibility(View.VISIBLE);
         tn.setText(alert.place_name);
      }
      TextView ta = (TextView)findViewById(R.id.map_textView_Address);
      // The address is hidden when it is empty or repeats the place name.
      if (alert.address.equals("") || alert.address.equals(alert.place_name))
         ta.setVisibility(View.INVISIBLE);
      else {
         ta.setVisibility(View.VISIBLE);
         ta.setText(alert.address);
      }

      ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_map)).getMapAsync(this);
   }

   @Override protected void onResume() {
      super.onResume();
      OstrzegatorApplication.stateChange(appState.resumed,this);
   }

   @Override protected void onPause() {
      super.onPause();
      OstrzegatorApplication.stateChange(appState.paused,this);

      // Unlike the detail screen, the main list is refreshed on every pause.
      Activity_Main am = (Activity_Main) OstrzegatorApplication.getActivity("Main");
      if (am!=null) {
         // We should change the list, because status of the new alerts
         // may have changed:
         am.refreshList();
         am.notifyDataSetChanged();
      }
   }

   @Override public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.alertmap, menu);
      // The checks reflect the stored options; the menu choices below change only the live map and
      // not these options.
      menu.findItem(R.id.alert_map_traffic).setChecked(OstrzegatorApplication.optMapTraffic);
      switch (OstrzegatorApplication.optMapType) {
         case 0: menu.findItem(R.id.alert_map_streets).setChecked(true); break;
         case 1: menu.findItem(R.id.alert_map_satellite).setChecked(true); break;
         case 2: menu.findItem(R.id.alert_map_terrain).setChecked(true); break;
         default:
      }
      return true;
   }

   @Override public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            break;
         case R.id.alert_map_streets:
            item.setChecked(true);
            if (map!= null) map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            break;
         case R.id.alert_map_satellite:
            item.setChecked(true);
            if (map!= null) map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            break;
         case R.id.alert_map_terrain:
            item.setChecked(true);
            if (map!= null) map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            break;
         case R.id.alert_map_traffic:
            // Flips the check first, then applies the new state.
            item.setChecked(!item.isChecked());
            if (map!= null) map.setTrafficEnabled(item.isChecked());
            break;
         default:
            handled = super.onOptionsItemSelected(item);
            break;
      }
      return handled;
   }
}
