/*
 * Stand-in for Google Maps' MapsInitializer: readies the maps library. The placeholder maps need no
 * setup.
 */
package com.google.android.gms.maps;

import android.content.Context;

/** Readies the maps before use. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Does nothing: the placeholder maps are always ready. */
    public static void initialize(Context context) {
    }
}
