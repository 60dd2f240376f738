// Stand-in for the Samsung Accessory SDK's SAAgent: an Android Service that the accessory framework
// connects to watches. A created agent is registered with SAWatch, where a test or run plays the
// watch. Connections create the agent's own SASocket class, given to the constructor, reflectively
// (an inner class gets the agent as its outer instance). Callbacks run on the caller's thread.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

public abstract class SAAgent extends Service {
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1029;
    /** onServiceConnectionResponse result: the peer is not (or no longer) attached. */
    public static final int CONNECTION_FAILURE_NO_PEER = 1030;
    public static final int PEER_AGENT_FOUND = 0;
    /** onFindPeerAgentsResponse result when no watch is attached (the peers are then null). */
    public static final int PEER_AGENT_NOT_FOUND = 1;

    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        // The name is ignored here; the SDK uses it to name the agent.
        this.socketClass = socketClass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SAWatch.agentCreated(this);
    }

    @Override
    public void onDestroy() {
        SAWatch.agentDestroyed(this);
        super.onDestroy();
    }

    /** Answers onFindPeerAgentsResponse with the attached watches. */
    protected void findPeerAgents() {
        SAPeerAgent[] peers = SAWatch.peers();
        if (peers.length > 0)
            onFindPeerAgentsResponse(peers, PEER_AGENT_FOUND);
        else
            onFindPeerAgentsResponse(null, PEER_AGENT_NOT_FOUND);
    }

    protected void requestServiceConnection(SAPeerAgent peer) {
        connect(peer);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peer) {
        connect(peer);
    }

    private void connect(SAPeerAgent peer) {
        if (peer == null)
            throw new IllegalArgumentException("peer is null");
        SASocket socket = SAWatch.socketOf(this, peer);
        if (socket != null) {
            onServiceConnectionResponse(peer, socket, CONNECTION_ALREADY_EXIST);
            return;
        }
        socket = newSocket();
        if (SAWatch.open(socket, this, peer))
            onServiceConnectionResponse(peer, socket, CONNECTION_SUCCESS);
        else
            onServiceConnectionResponse(peer, null, CONNECTION_FAILURE_NO_PEER);
    }

    private SASocket newSocket() {
        try {
            Class<?> outer = socketClass.getEnclosingClass();
            if (outer != null && !Modifier.isStatic(socketClass.getModifiers())) {
                Constructor<? extends SASocket> c = socketClass.getDeclaredConstructor(outer);
                c.setAccessible(true);
                return c.newInstance(this);
            }
            Constructor<? extends SASocket> c = socketClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + socketClass.getName(), e);
        }
    }

    /** A watch asks for a connection; the agent answers with acceptServiceConnectionRequest. */
    protected void onServiceConnectionRequested(SAPeerAgent peer) {
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peers, int result) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peer, SASocket socket, int result) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peers, int result) {
    }

    protected void onError(SAPeerAgent peer, String errorMessage, int errorCode) {
    }
}
