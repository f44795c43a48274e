/*
 * Stand-in for Google Maps' LatLng: a point given by latitude and longitude in degrees.
 */
package com.google.android.gms.maps.model;

/** An immutable latitude/longitude pair, in degrees. */
public final class LatLng {

    /** Latitude in degrees. */
    public final double latitude;

    /** Longitude in degrees. */
    public final double longitude;

    /** Creates the point at the given latitude and longitude. */
    public LatLng(double latitude, double longitude) {
        // Unclamped and unwrapped, unlike Google Maps, which clamps latitude, wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
