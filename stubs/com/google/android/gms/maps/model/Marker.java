/*
 * Stand-in for Google Maps' Marker: a marker on a map, holding its position. The placeholder map
 * draws nothing, so nothing shows.
 */
package com.google.android.gms.maps.model;

/** A marker added with GoogleMap.addMarker. */
public final class Marker {

    private final LatLng position;

    /** Creates a marker from the options. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
    }

    /** Returns where the marker stands. */
    public LatLng getPosition() {
        return position;
    }

    /** Takes the marker off its map; nothing is drawn, so nothing changes. */
    public void remove() {
    }

    /** Shows or hides the marker; nothing is drawn, so nothing changes. */
    public void setVisible(boolean visible) {
    }
}
