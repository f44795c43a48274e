/*
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging: reads the type of a push intent.
 * Every push here is a plain message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/** Entry point for push messages. */
public class GoogleCloudMessaging {

    /** The scope of a token for receiving pushes, as passed to InstanceID.getToken. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }

    /** Returns an instance for the given context. */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** Returns the type of a push intent: always "gcm", a plain message. */
    public String getMessageType(Intent intent) {
        // The intent is ignored; the real method reads its message type.
        return "gcm";
    }
}
