/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the check that the device can use Play
 * services. The stand-ins in this tree need no Play services app, so the check always succeeds.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Availability checks for the Play services stand-ins. */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Returns {@link ConnectionResult#SUCCESS}: the stand-ins are always available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always success: no check is made of the installed Play services app, as the real method
        // does.
        return ConnectionResult.SUCCESS;
    }

    /** Returns whether the user could fix the error: true for every code other than success. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /** Builds a plain dialog telling the user that Play services cannot be used. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
