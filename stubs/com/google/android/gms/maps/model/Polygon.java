// Stand-in for Google Maps' Polygon (play-services-maps), whose library cannot be used here because its
// map needs Play services' renderer that this host lacks; a polygon kept in the stand-in GoogleMap's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Polygon {
    private final Collection<Polygon> owner;
    private final List<LatLng> points;
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;
    private final boolean geodesic;
    private final int strokeJointType;

    /** Made by the stand-in GoogleMap.addPolygon; copies the options as they are now. */
    public Polygon(PolygonOptions options, Collection<Polygon> owner) {
        this.owner = owner;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.strokeWidth = options.getStrokeWidth();
        this.geodesic = options.isGeodesic();
        this.strokeJointType = options.getStrokeJointType();
    }

    public List<LatLng> getPoints() { return points; }
    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public boolean isGeodesic() { return geodesic; }
    public int getStrokeJointType() { return strokeJointType; }

    public void remove() {
        if (owner != null) owner.remove(this);
    }
}
