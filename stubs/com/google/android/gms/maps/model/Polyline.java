// Stand-in for Google Maps' Polyline (play-services-maps), whose library cannot be used here because its
// map needs Play services' renderer that this host lacks; a line kept in the stand-in GoogleMap's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> owner;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean geodesic;
    private final int jointType;

    /** Made by the stand-in GoogleMap.addPolyline; copies the options as they are now. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.color = options.getColor();
        this.width = options.getWidth();
        this.geodesic = options.isGeodesic();
        this.jointType = options.getJointType();
    }

    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
    public float getWidth() { return width; }
    public boolean isGeodesic() { return geodesic; }
    public int getJointType() { return jointType; }

    public void remove() {
        if (owner != null) owner.remove(this);
    }
}
