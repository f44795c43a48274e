/*
 * Stand-in for Google Maps' GoogleMap: the map shown by a MapFragment. Nothing is drawn; the map
 * keeps its camera (target and zoom), and a tap on the placeholder view reaches the map-click
 * listener.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;


/** A map: a camera and a tap listener. */
public final class GoogleMap {

    /** Receives taps on the map. */
    public interface OnMapClickListener {

        /** Called with the point that was tapped. */
        void onMapClick(LatLng latLng);
    }

    /** Receives taps on markers. */
    public interface OnMarkerClickListener {

        /** Called with the tapped marker; returns true if the tap was handled. */
        boolean onMarkerClick(Marker marker);
    }

    /** Told when a camera animation ends; the placeholder map moves the camera at once. */
    public interface CancelableCallback {
    }

    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMapClickListener onMapClickListener;

    /** The view that shows the map, or null before it is made. */
    View view;

    GoogleMap() {
    }

    /** Adds a marker and returns it. */
    public Marker addMarker(MarkerOptions options) {
        // Nothing is kept or drawn, unlike Google Maps, which shows the marker.
        return new Marker(options);
    }

    /** Moves the camera. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
    }

    /** Moves the camera; the placeholder map does so at once, whatever the duration. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // Moves at once and never calls back, unlike Google Maps, which animates and then reports.
        moveCamera(update);
    }

    /** Returns the settings of the map's controls. */
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Shows or hides the device's own location on the map. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Sets the listener for taps on the map. */
    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Sets the listener for taps on markers; the placeholder map shows none to tap. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /** Returns the mapping between map points and screen pixels for the current camera. */
    public Projection getProjection() {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return new Projection(target, zoom, width / 2, height / 2);
    }

    /** Hands a tap at the given pixel of the map view to the map-click listener. */
    void onTap(int x, int y) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(
                    getProjection().fromScreenLocation(new android.graphics.Point(x, y)));
        }
    }
}
