// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), whose real map needs Play
// services' renderer that this host lacks; the stand-in SupportMapFragment calls it with a GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
