// Stand-in for Google Maps' UiSettings (play-services-maps), which needs Play services' renderer that
// this host lacks; keeps the switches the app sets so they can be read back.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled = false;
    private boolean mapToolbarEnabled = true;

    UiSettings() {}

    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }

    // Read-back for tests.
    public boolean isCompassEnabled() { return compassEnabled; }
    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public boolean isMapToolbarEnabled() { return mapToolbarEnabled; }
}
