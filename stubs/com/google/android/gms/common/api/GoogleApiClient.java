/*
 * Stand-in for Google Play services' GoogleApiClient: the connection to the services added with
 * addApi. No Play services app is involved, so connecting always succeeds at once: connect() marks
 * the client connected and calls onConnected(null) on its connection callbacks.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** A client for the Play services stand-ins. */
public class GoogleApiClient {

    /** Receives the connection state of a client. */
    public interface ConnectionCallbacks {

        /** Called when the client has connected; the hint may be null. */
        void onConnected(Bundle connectionHint);

        /** Called when the connection is lost for a while. */
        void onConnectionSuspended(int cause);
    }

    /** Receives a failed connection attempt. */
    public interface OnConnectionFailedListener {

        /** Called when the client could not connect. */
        void onConnectionFailed(ConnectionResult result);
    }

    /** Collects the settings of a new client. */
    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        /** Starts a client for the given context. */
        public Builder(Context context) {
            this.context = context;
        }

        /** Adds a listener that is told when the client connects. */
        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Adds a listener for failed connections; the stand-in never fails or calls it. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** Adds a service that the client uses. */
        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** Builds the client; it is not connected yet. */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis, callbacks);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(Context context, List<Api> apis, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.apis = new ArrayList<>(apis);
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** Returns the context the client was built with. */
    public Context getContext() {
        return context;
    }

    /**
     * Connects the client and calls {@code onConnected(null)} on each connection callback. Does
     * nothing if the client is already connected.
     */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        // Callbacks run before connect() returns, unlike the real client, which connects
        // asynchronously and calls them later.
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onConnected(null);
        }
    }

    /** Disconnects the client; the services drop what it had asked for, e.g. location updates. */
    public void disconnect() {
        connected = false;
        for (Api api : apis) {
            api.onDisconnect(this);
        }
    }

    /** Disconnects and connects again. */
    public void reconnect() {
        disconnect();
        connect();
    }

    /** Returns whether the client is connected. */
    public boolean isConnected() {
        return connected;
    }
}
