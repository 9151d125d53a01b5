// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps), which needs Play services'
// renderer that this host lacks; builds the stand-in CameraUpdate values the app passes to moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(LatLng latLng) {
        return CameraUpdate.move(latLng, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdate.move(latLng, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return CameraUpdate.move(null, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return CameraUpdate.fit(bounds, width, height, padding);
    }
}
