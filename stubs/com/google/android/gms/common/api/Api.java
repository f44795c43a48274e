/*
 * Stand-in for Google Play services' Api: names a service that a GoogleApiClient connects to, such
 * as LocationServices.API.
 */
package com.google.android.gms.common.api;

/** A service that can be added to a {@link GoogleApiClient}. */
public class Api {

    /**
     * Called when a client that uses this service disconnects, so that the service can drop what
     * the client had asked of it. Does nothing by default.
     */
    protected void onDisconnect(GoogleApiClient client) {
    }
}
