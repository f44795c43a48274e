/*
 * Stand-in for Google Play services' LocationServices: the location service and its API. The fused
 * provider is replaced by the framework's LocationManager (of the client's application context) and
 * its GPS provider; fixes that LocationManager delivers reach the app's listeners directly.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The location service. */
public final class LocationServices {

    /** Listeners that receive updates, with the client each was registered through. */
    private static final Map<LocationListener, GoogleApiClient> LISTENERS = new HashMap<>();

    /** The location service, to add to a client; disconnecting the client removes its updates. */
    public static final Api API = new Api() {
        @Override
        protected void onDisconnect(GoogleApiClient client) {
            List<LocationListener> owned = new ArrayList<>();
            for (Map.Entry<LocationListener, GoogleApiClient> entry : LISTENERS.entrySet()) {
                if (entry.getValue() == client) {
                    owned.add(entry.getKey());
                }
            }
            for (LocationListener listener : owned) {
                FusedLocationApi.removeLocationUpdates(client, listener);
            }
        }
    };

    /** Location calls, backed by LocationManager. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
            // Only GPS is asked, where the real fused provider also draws on network and other
            // sources.
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.interval, request.smallestDisplacement, listener);
            LISTENERS.put(listener, client);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            locationManager(client).removeUpdates(listener);
            LISTENERS.remove(listener);
        }
    };

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }
}
