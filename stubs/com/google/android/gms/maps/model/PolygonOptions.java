// Stand-in for Google Maps' PolygonOptions (play-services-maps), whose library cannot be used here
// because its map needs Play services' renderer that this host lacks; collects a polygon's vertices and style.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int strokeColor = 0xFF000000;
    private int fillColor = 0x00000000;
    private float strokeWidth = 10f;
    private boolean geodesic;
    private int strokeJointType = JointType.DEFAULT;

    public PolygonOptions() {}

    public PolygonOptions add(LatLng point) { points.add(point); return this; }
    public PolygonOptions strokeColor(int color) { strokeColor = color; return this; }
    public PolygonOptions fillColor(int color) { fillColor = color; return this; }
    public PolygonOptions strokeWidth(float width) { strokeWidth = width; return this; }
    public PolygonOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
    public PolygonOptions strokeJointType(int jointType) { strokeJointType = jointType; return this; }

    /** The live list of vertices added so far. */
    public List<LatLng> getPoints() { return points; }
    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public boolean isGeodesic() { return geodesic; }
    public int getStrokeJointType() { return strokeJointType; }
}
