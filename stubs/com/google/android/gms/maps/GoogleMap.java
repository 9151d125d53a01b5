// Stand-in for Google Maps' GoogleMap (play-services-maps), which needs Play services' renderer that
// this host lacks; keeps what the app adds and sets (overlays, camera, type, padding, style, listeners)
// so it can be read, and lets a test simulate a tap with click(LatLng).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private CameraUpdate lastCameraUpdate;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private final int[] padding = new int[4];
    private MapStyleOptions mapStyle;
    private OnMapClickListener onMapClickListener;

    public GoogleMap() {}

    // ---- overlays ----

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        return m;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options, polygons);
        polygons.add(p);
        return p;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, polylines);
        polylines.add(p);
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options, circles);
        circles.add(c);
        return c;
    }

    /** Removes every marker, polygon, polyline and circle. */
    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        circles.clear();
    }

    // ---- camera ----

    public void moveCamera(CameraUpdate update) {
        if (update == null) throw new NullPointerException("update");
        lastCameraUpdate = update;
        cameraPosition = update.applyTo(cameraPosition);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    // ---- settings ----

    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }

    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public boolean isTrafficEnabled() { return trafficEnabled; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Returns true, as the real map does when the style parsed. */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    // ---- read-back and simulation for tests (not in the real API) ----

    public List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }
    public List<Polygon> getPolygons() { return Collections.unmodifiableList(new ArrayList<>(polygons)); }
    public List<Polyline> getPolylines() { return Collections.unmodifiableList(new ArrayList<>(polylines)); }
    public List<Circle> getCircles() { return Collections.unmodifiableList(new ArrayList<>(circles)); }

    /** The last update passed to moveCamera, or null. */
    public CameraUpdate getLastCameraUpdate() { return lastCameraUpdate; }

    /** {left, top, right, bottom} as last passed to setPadding. */
    public int[] getPadding() { return padding.clone(); }

    /** The style last passed to setMapStyle, or null. */
    public MapStyleOptions getMapStyle() { return mapStyle; }

    public OnMapClickListener getOnMapClickListener() { return onMapClickListener; }

    /** Simulates a tap on the map at point; returns false when no click listener is set. */
    public boolean click(LatLng point) {
        OnMapClickListener l = onMapClickListener;
        if (l == null) return false;
        l.onMapClick(point);
        return true;
    }
}
