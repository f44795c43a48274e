/*
 * Stand-in for Google Maps' UiSettings: switches for the map's own controls, kept as flags.
 */
package com.google.android.gms.maps;

/** The controls of a {@link GoogleMap}. */
public final class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    /** Shows or hides the toolbar that opens the Maps app. */
    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
