/*
 * Stand-in for Google Play services' FusedLocationProviderApi: the calls that read the location and
 * ask for updates. LocationServices.FusedLocationApi implements it on the framework's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/** Location calls made through a {@link GoogleApiClient}. */
public interface FusedLocationProviderApi {

    /** Returns the last known location, or null if there is none. */
    Location getLastLocation(GoogleApiClient client);

    /**
     * Sends fixes to the listener as the request asks, until they are removed or the client
     * disconnects.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener);

    /** Stops sending fixes to the listener. */
    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
