// Stand-in for the Samsung Accessory SDK's SASocket: one connection between an agent and a watch.
// The agent's own subclass is created by SAAgent when a connection is made; send hands the bytes to
// the watch (see SAWatch.received), and the watch's bytes arrive in onReceive.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    /** onServiceConnectionLost reason: the watch was detached. */
    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 1;
    /** onServiceConnectionLost reason: this side closed the socket. */
    public static final int CONNECTION_LOST_CLOSED = 2;

    // Set by SAWatch.open; guarded by SAWatch.class.
    SAAgent agent;
    SAPeerAgent peer;
    boolean connected;

    protected SASocket(String name) {
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return peer;
    }

    public void send(int channelId, byte[] data) throws IOException {
        SAWatch.take(this, channelId, data);
    }

    /** Closes the connection; the socket then gets onServiceConnectionLost(CONNECTION_LOST_CLOSED). */
    public void close() {
        if (SAWatch.drop(this))
            onServiceConnectionLost(CONNECTION_LOST_CLOSED);
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
