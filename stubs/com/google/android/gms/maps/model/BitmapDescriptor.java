// Stand-in for Google Maps' BitmapDescriptor (play-services-maps), whose library cannot be used here
// because its map needs Play services' renderer that this host lacks; remembers the default-marker hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** Read-back for tests: the hue given to BitmapDescriptorFactory.defaultMarker (not in the real API). */
    public float getHue() {
        return hue;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{hue=" + hue + "}";
    }
}
