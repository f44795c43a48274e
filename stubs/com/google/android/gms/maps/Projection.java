/*
 * Stand-in for Google Maps' Projection: converts between points on the map and pixels on the
 * screen. It is a plain equirectangular mapping around the camera target, which sits at the centre
 * of the map view, with 256 * 2^zoom pixels for 360 degrees.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** The mapping of a map at the time {@link GoogleMap#getProjection} was called. */
public final class Projection {

    private final LatLng target;
    private final double pixelsPerDegree;
    private final int centerX;
    private final int centerY;

    Projection(LatLng target, float zoom, int centerX, int centerY) {
        this.target = target;
        this.pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /** Returns the pixel of the map view, rounded, at which the point lies. */
    public Point toScreenLocation(LatLng location) {
        long x = Math.round((location.longitude - target.longitude) * pixelsPerDegree);
        // Latitude scales linearly here, unlike the Mercator projection of Google Maps.
        long y = Math.round((target.latitude - location.latitude) * pixelsPerDegree);
        return new Point(centerX + (int) x, centerY + (int) y);
    }

    /** Returns the point that lies at the pixel of the map view. */
    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centerY) / pixelsPerDegree,
                target.longitude + (point.x - centerX) / pixelsPerDegree);
    }
}
