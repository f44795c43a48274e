/*
 * Stand-in for Google Cloud Messaging's GcmListenerService: the service that receives pushes. There
 * is no GCM connection here; whoever plays the push server delivers a push by starting the service
 * with an intent whose extras are the push's data and whose "from" extra is the sender.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** A service that is handed each push in {@link #onMessageReceived}. */
public class GcmListenerService extends Service {

    /** Called with the sender and the data of a push. Does nothing by default. */
    public void onMessageReceived(String from, Bundle data) {
    }

    /** Hands the intent's extras, less "from", to {@link #onMessageReceived}. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            Bundle data = extras != null ? new Bundle(extras) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            // Called on the main thread here; the real service uses a worker thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The service cannot be bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
