// Stand-in for Google Maps' PolylineOptions (play-services-maps), whose library cannot be used here
// because its map needs Play services' renderer that this host lacks; collects a line's points and style.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private float width = 10f;
    private boolean geodesic;
    private int jointType = JointType.DEFAULT;

    public PolylineOptions() {}

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
    public PolylineOptions jointType(int jointType) { this.jointType = jointType; return this; }

    /** The live list of points added so far. */
    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
    public float getWidth() { return width; }
    public boolean isGeodesic() { return geodesic; }
    public int getJointType() { return jointType; }
}
