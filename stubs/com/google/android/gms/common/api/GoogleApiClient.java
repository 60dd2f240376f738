// Stand-in for Google Play services' GoogleApiClient: the services are always there, so connect()
// succeeds and calls onConnected on the main looper; no connection ever fails or is suspended.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        /**
         * Every API is served here, so the API only names what the caller wants.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped in this stub, unlike Google Play services, which registers it
         * and calls it when connecting fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private volatile boolean connected;
    private volatile boolean connecting;

    /**
     * Connects two turns later on the main looper, then calls onConnected(null) on every callback; a client
     * already connected stays as it is. A disconnect in between cancels the connection.
     */
    public void connect() {
        if (connected) {
            return;
        }
        connecting = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        // Two turns of the looper, as binding to the services app and then connecting take two
        // answers: work posted meanwhile (a map getting ready) comes first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!connecting) {
                            return;
                        }
                        connecting = false;
                        connected = true;
                        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                            callback.onConnected(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Any connect still pending then ends without calling onConnected.
     */
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }
}
