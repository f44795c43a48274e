/*
 * Stand-in for Google Play services' location LocationListener: receives location fixes. It is the
 * framework's listener, so the stand-in FusedLocationApi hands it straight to LocationManager.
 */
package com.google.android.gms.location;

/** Receives location fixes through {@link FusedLocationProviderApi#requestLocationUpdates}. */
public interface LocationListener extends android.location.LocationListener {
}
