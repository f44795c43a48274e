/*
 * Stand-in for Google Play services' InstanceID: hands out the token that a push server uses to
 * address this app install. Here the token is made on the device from an ID generated once per
 * install (kept in the SharedPreferences file "gcm_standin"), the package name and the sender ID.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/** The identity of this app install. */
public class InstanceID {

    private static final String PREFS = "gcm_standin";
    private static final String KEY_ID = "instance_id";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    /** Returns the instance ID of the app that the context belongs to. */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Returns a token that lets {@code authorizedEntity} (a sender ID) send to this install; the
     * same sender always gets the same token until the app's data is cleared. The scope is not part
     * of it.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        // Built locally with no network call, while the real getToken blocks on a server request.
        return id + ":" + context.getPackageName() + ":" + authorizedEntity;
    }
}
