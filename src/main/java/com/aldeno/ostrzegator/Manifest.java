/*
 * Constant names of two custom permissions, scoped to the application's package.
 */
package com.aldeno.ostrzegator;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.aldeno.ostrzegator.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.aldeno.ostrzegator.permission.MAPS_RECEIVE";
    }
}
