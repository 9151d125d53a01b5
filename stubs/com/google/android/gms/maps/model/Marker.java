// Stand-in for Google Maps' Marker (play-services-maps), whose library cannot be used here because its
// map needs Play services' renderer that this host lacks; a marker kept in the stand-in GoogleMap's list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private LatLng position;
    private String title;
    private final BitmapDescriptor icon;

    /** Made by the stand-in GoogleMap.addMarker; owner is the map's list that remove() leaves. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position is specified");
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latLng;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    /** Read-back for tests (not in the real API): the icon from MarkerOptions, or null. */
    public BitmapDescriptor getIcon() { return icon; }

    public void remove() {
        if (owner != null) owner.remove(this);
    }
}
