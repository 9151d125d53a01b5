/*
 * Holds a position as whole ten-thousandths of a degree, so 52.2297 becomes 522297. Converts it to
 * radians, to an android Location, to readable text, and to and from a "lat|lng|" string. Both
 * coordinates start at -1 and fall back to -1 when parsing fails.
 */
package com.aldeno.ostrzegator;

import android.location.Location;

class GeoPoint {
    int lat = -1;
    int lng = -1;

    GeoPoint() {
    }

    GeoPoint(final GeoPoint geoPoint) {
        lat = geoPoint.lat;
        lng = geoPoint.lng;
    }

    GeoPoint(int lat, int lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Takes degrees, as the older version's classes give them, and rounds to 1/10000 degree.
     */
    GeoPoint(double lat, double lng) {
        this.lat = (int) Math.round(lat * 10000);
        this.lng = (int) Math.round(lng * 10000);
    }

    double getLatFRad() {
        // The factor is π/180 divided by 10000, turning stored units into radians.
        return lat * 0.000001745329251994329576923690768489;
    }

    double getLngFRad() {
        return lng * 0.000001745329251994329576923690768489;
    }

    String toStr() {
        return lat + "|" + lng + '|';
    }

    String toHuman() {
        return Tools.geo2s(lat / 10000d, true) + ',' + Tools.geo2s(lng / 10000d, false);
    }

    void parse(final String s) {
        String[] ss = s.split("\\|");
        // With fewer than two fields the old values are kept.
        if (ss.length >= 2) {
            lat = Tools.s2i(ss[0], -1);
            lng = Tools.s2i(ss[1], -1);
        }
    }

    Location asLocation() {
        Location currentLocation = new Location("prev");
        // Multiplying by 0.0001 turns stored units back into degrees.
        currentLocation.setLatitude(lat * 0.0001);
        currentLocation.setLongitude(lng * 0.0001);
        return currentLocation;
    }

    void setLocation(final Location location) {
        lat = (int) Math.round(location.getLatitude() * 10000);
        lng = (int) Math.round(location.getLongitude() * 10000);
    }

    static double toRadians(int tenThousandthDegrees) {
        return tenThousandthDegrees * 0.000001745329251994329576923690768489;
    }
}
