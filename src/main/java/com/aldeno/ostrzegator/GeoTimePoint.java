/*
 * Extends GeoPoint with a millisecond timestamp, written and parsed as a third pipe field.
 */
package com.aldeno.ostrzegator;

import android.location.Location;

class GeoTimePoint extends GeoPoint {
    long time;

    @Override
    void parse(final String s) {
        String[] ss = s.split("\\|");
        if (ss.length >= 3) {
            lat = Tools.s2i(ss[0], -1);
            lng = Tools.s2i(ss[1], -1);
            time = Tools.s2l(ss[2], 0L);
        }
    }

    @Override
    void setLocation(final Location location) {
        super.setLocation(location);
        // Stamps the current system time, not the time recorded in location.
        time = System.currentTimeMillis();
    }

    @Override
    String toStr() {
        return lat + "|" + lng + '|' + time + '|';
    }
}
