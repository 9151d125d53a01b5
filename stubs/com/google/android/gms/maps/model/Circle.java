// Stand-in for Google Maps' Circle (play-services-maps), whose library cannot be used here because its
// map needs Play services' renderer that this host lacks; a circle kept in the stand-in GoogleMap's list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> owner;
    private LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;

    /** Made by the stand-in GoogleMap.addCircle; owner is the map's list that remove() leaves. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        if (options.getCenter() == null) throw new IllegalArgumentException("no center is specified");
        if (options.getRadius() < 0) throw new IllegalArgumentException("radius is negative");
        this.owner = owner;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
    }

    public LatLng getCenter() { return center; }

    public void setCenter(LatLng center) {
        if (center == null) throw new IllegalArgumentException("center cannot be null");
        this.center = center;
    }

    public double getRadius() { return radius; }

    public void setRadius(double radius) {
        if (radius < 0) throw new IllegalArgumentException("radius is negative");
        this.radius = radius;
    }

    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }

    public void remove() {
        if (owner != null) owner.remove(this);
    }
}
