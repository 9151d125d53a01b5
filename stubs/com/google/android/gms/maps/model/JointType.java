// Stand-in for Google Maps' JointType (play-services-maps), whose library cannot be used here because
// its map needs Play services' renderer that this host lacks; the line-joint constants the app passes.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int DEFAULT = 0;
    public static final int ROUND = 2;

    private JointType() {}
}
