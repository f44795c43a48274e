/*
 * Stand-in for Google Maps' MarkerOptions: the settings of a marker to add to a map.
 */
package com.google.android.gms.maps.model;

/** Settings for GoogleMap.addMarker, set by chained calls. */
public final class MarkerOptions {

    LatLng position;

    /** Creates empty options. */
    public MarkerOptions() {
    }

    /** Sets where the marker stands. */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Sets the marker's image. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
