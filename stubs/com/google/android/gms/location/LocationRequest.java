/*
 * Stand-in for Google Play services' LocationRequest: how often and after what distance the app
 * wants location fixes. The stand-in FusedLocationApi passes the interval and the smallest
 * displacement on to LocationManager's GPS provider; the fastest interval and the priority don't
 * apply to it.
 */
package com.google.android.gms.location;

/** The settings of a request for location updates. */
public final class LocationRequest {

    /** Ask for the most accurate fixes there are (GPS). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 60 * 60 * 1000L;
    float smallestDisplacement;

    /** Creates a request with the default settings. */
    public LocationRequest() {
    }

    /** Creates a request with the default settings. */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Sets the wished time between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Sets the shortest time between updates, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        // Ignored, unlike the real request, which keeps it.
        return this;
    }

    /** Sets the accuracy wished, e.g. {@link #PRIORITY_HIGH_ACCURACY}. */
    public LocationRequest setPriority(int priority) {
        // Ignored too; the real request keeps the priority.
        return this;
    }

    /** Sets the distance in metres the device must move between updates. */
    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
