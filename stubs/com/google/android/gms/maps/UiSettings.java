/*
 * Stand-in for Google Maps' UiSettings: switches for the map's own controls, which the
 * placeholder map does not draw.
 */
package com.google.android.gms.maps;

/** The controls of a {@link GoogleMap}. */
public final class UiSettings {

    UiSettings() {
    }

    /** Shows or hides the toolbar that opens the Maps app. */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
