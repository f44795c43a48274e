/*
 * Stand-in for Google Maps' CameraUpdate: a change of the camera, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A change of target and/or zoom, applied by GoogleMap.moveCamera or animateCamera. */
public final class CameraUpdate {

    /** The new target, or null to keep the current one. */
    final LatLng target;

    /** The new zoom, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
