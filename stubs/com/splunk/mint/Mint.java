/*
 * Stand-in for Splunk MINT's Mint: starts crash reporting to the MINT service. There is no such
 * service here, so nothing is reported.
 */
package com.splunk.mint;

import android.content.Context;

/** Crash reporting. */
public final class Mint {

    private Mint() {
    }

    /** Would start a crash-reporting session with the given API key; does nothing here. */
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
