// Stand-in for Google Maps' CameraUpdate (play-services-maps), which needs Play services' renderer that
// this host lacks; describes a camera move and works out the resulting CameraPosition itself.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double TILE = 256.0;

    private final LatLng target;        // null: keep the current target
    private final Float zoom;           // null: keep the current zoom
    private final LatLngBounds bounds;  // non-null: fit these bounds
    private final int width, height, padding;

    private CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    static CameraUpdate move(LatLng target, Float zoom) {
        return new CameraUpdate(target, zoom, null, 0, 0, 0);
    }

    static CameraUpdate fit(LatLngBounds bounds, int width, int height, int padding) {
        if (bounds == null) throw new NullPointerException("bounds");
        return new CameraUpdate(null, null, bounds, width, height, padding);
    }

    // Read-back for tests: the bounds (and view size/padding) of a newLatLngBounds update, else null/0.
    public LatLngBounds getBounds() { return bounds; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPadding() { return padding; }

    CameraPosition applyTo(CameraPosition current) {
        if (bounds != null) {
            return new CameraPosition(bounds.getCenter(), fitZoom());
        }
        LatLng t = target != null ? target : current.target;
        float z = zoom != null ? clampZoom(zoom) : current.zoom;
        return new CameraPosition(t, z);
    }

    static float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    /** Largest Web-Mercator zoom at which the bounds fit into width x height less the padding. */
    private float fitZoom() {
        double w = width - 2.0 * padding;
        double h = height - 2.0 * padding;
        if (w <= 0 || h <= 0) return MIN_ZOOM;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) lngSpan += 360;
        double lngFraction = lngSpan / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zLng = lngFraction > 0 ? log2(w / TILE / lngFraction) : MAX_ZOOM;
        double zLat = latFraction > 0 ? log2(h / TILE / latFraction) : MAX_ZOOM;
        return clampZoom((float) Math.min(zLng, zLat));
    }

    private static double mercatorY(double latDeg) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latDeg)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    @Override
    public String toString() {
        if (bounds != null)
            return "CameraUpdate{bounds=" + bounds + ", " + width + "x" + height + ", padding=" + padding + "}";
        return "CameraUpdate{target=" + target + ", zoom=" + zoom + "}";
    }
}
