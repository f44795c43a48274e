/*
 * Stand-in for Google Maps' BitmapDescriptor: the image of a marker, here only the id of the
 * drawable resource it comes from.
 */
package com.google.android.gms.maps.model;

/** A marker image, made by {@link BitmapDescriptorFactory}. */
public final class BitmapDescriptor {

    /** The drawable resource of the image. */
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
