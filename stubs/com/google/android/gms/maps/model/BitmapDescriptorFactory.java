// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps), whose library cannot be used
// here because its map needs Play services' renderer that this host lacks; makes hue-coloured markers.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_ORANGE = 30f;
    public static final float HUE_GREEN = 120f;
    public static final float HUE_CYAN = 180f;

    private BitmapDescriptorFactory() {}

    /** hue must be in [0, 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (!(hue >= 0f && hue < 360f)) throw new IllegalArgumentException("hue out of range: " + hue);
        return new BitmapDescriptor(hue);
    }
}
