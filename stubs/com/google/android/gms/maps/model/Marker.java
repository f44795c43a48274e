/*
 * Stand-in for Google Maps' Marker: a marker on a map, holding its position and visibility. The
 * placeholder map draws nothing, so nothing shows.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker added with GoogleMap.addMarker. */
public final class Marker {

    private final Collection<Marker> map;
    private final LatLng position;
    private boolean visible = true;

    /** Creates a marker from the options; {@code map} holds the markers of its map. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        this.position = options.position;
    }

    /** Returns where the marker stands. */
    public LatLng getPosition() {
        return position;
    }

    /** Takes the marker off its map. */
    public void remove() {
        map.remove(this);
    }

    /** Shows or hides the marker. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
