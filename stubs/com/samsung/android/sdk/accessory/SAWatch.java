// Part of the stand-in for the Samsung Accessory framework (no such class in the SDK): the watch
// side, for a test or a run to play the watch. attach makes a watch, connect asks a running agent for
// a connection, connections lists the sockets open to it, send delivers the watch's bytes to an
// agent's socket, received/awaitReceived and files give what the phone sent, detach drops the watch
// (its sockets get onServiceConnectionLost), setUnsupported makes SA.initialize report the framework
// unsupported.
// State is process-wide; reset clears it between tests.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SAWatch {
    private static final List<SAPeerAgent> peers = new ArrayList<>();
    private static final List<SAAgent> agents = new ArrayList<>();
    private static final List<SASocket> sockets = new ArrayList<>();
    private static int unsupportedType = -1;

    private SAWatch() {
    }

    /** Attaches a watch app that agents can find and connect to. */
    public static synchronized SAPeerAgent attach(String appName, String peerId, int maxDataSize, String productId) {
        SAPeerAgent peer = new SAPeerAgent(appName, peerId, maxDataSize, productId);
        peers.add(peer);
        return peer;
    }

    /** Detaches the watch: each of its sockets gets onServiceConnectionLost(CONNECTION_LOST_PEER_DISCONNECTED). */
    public static void detach(SAPeerAgent peer) {
        List<SASocket> lost = new ArrayList<>();
        synchronized (SAWatch.class) {
            peers.remove(peer);
            for (SASocket s : new ArrayList<>(sockets)) {
                if (s.peer == peer && drop(s))
                    lost.add(s);
            }
        }
        for (SASocket s : lost)
            s.onServiceConnectionLost(SASocket.CONNECTION_LOST_PEER_DISCONNECTED);
    }

    /**
     * The watch asks the latest created, still running agent of this class for a connection
     * (onServiceConnectionRequested). Returns the agent's socket to this watch, or null if it did not
     * accept.
     */
    public static SASocket connect(SAPeerAgent peer, Class<? extends SAAgent> agentClass) {
        SAAgent agent = null;
        synchronized (SAWatch.class) {
            for (SAAgent a : agents) {
                if (agentClass.isInstance(a))
                    agent = a;
            }
        }
        if (agent == null)
            throw new IllegalStateException(agentClass.getName() + " is not running");
        agent.onServiceConnectionRequested(peer);
        return socketOf(agent, peer);
    }

    /** The watch's open connections, oldest first (one per agent connected to it). */
    public static synchronized List<SASocket> connections(SAPeerAgent peer) {
        List<SASocket> list = new ArrayList<>();
        for (SASocket s : sockets) {
            if (s.peer == peer)
                list.add(s);
        }
        return list;
    }

    /** The watch sends bytes over a connection: they arrive in the socket's onReceive. */
    public static void send(SASocket connection, int channelId, byte[] data) {
        synchronized (SAWatch.class) {
            if (!connection.connected)
                throw new IllegalStateException("Not connected");
        }
        connection.onReceive(channelId, data);
    }

    /** What the phone has sent to this watch on the channel, oldest first. */
    public static synchronized List<byte[]> received(SAPeerAgent peer, int channelId) {
        List<byte[]> list = peer.received.get(channelId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Waits until the watch has at least count messages on the channel, or the time is up. */
    public static synchronized List<byte[]> awaitReceived(SAPeerAgent peer, int channelId, int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received(peer, channelId).size() < count && System.currentTimeMillis() < end)
            SAWatch.class.wait(Math.max(1, end - System.currentTimeMillis()));
        return received(peer, channelId);
    }

    /** Files transferred to this watch: path as sent to its content, oldest first. */
    public static synchronized Map<String, byte[]> files(SAPeerAgent peer) {
        return new LinkedHashMap<>(peer.files);
    }

    /** Used by SAFileTransfer: the watch takes a file; false if it is not attached. */
    public static synchronized boolean receiveFile(SAPeerAgent peer, String path, byte[] content) {
        if (!peers.contains(peer))
            return false;
        peer.files.put(path, content);
        SAWatch.class.notifyAll();
        return true;
    }

    /** SA.initialize then throws SsdkUnsupportedException of this type (one of its constants); -1, as after reset, for none. */
    public static synchronized void setUnsupported(int type) {
        unsupportedType = type;
    }

    static synchronized int unsupportedType() {
        return unsupportedType;
    }

    /** Forgets every watch, agent and socket, without callbacks. */
    public static synchronized void reset() {
        unsupportedType = -1;
        for (SASocket s : sockets)
            s.connected = false;
        sockets.clear();
        agents.clear();
        peers.clear();
    }

    static synchronized void agentCreated(SAAgent agent) {
        agents.add(agent);
    }

    /** A destroyed agent's sockets are closed without callbacks. */
    static synchronized void agentDestroyed(SAAgent agent) {
        agents.remove(agent);
        for (SASocket s : new ArrayList<>(sockets)) {
            if (s.agent == agent)
                drop(s);
        }
    }

    static synchronized SAPeerAgent[] peers() {
        return peers.toArray(new SAPeerAgent[0]);
    }

    static synchronized SASocket socketOf(SAAgent agent, SAPeerAgent peer) {
        for (SASocket s : sockets) {
            if (s.agent == agent && s.peer == peer)
                return s;
        }
        return null;
    }

    /** Connects the socket to the watch; false if the watch is not attached. */
    static synchronized boolean open(SASocket socket, SAAgent agent, SAPeerAgent peer) {
        if (!peers.contains(peer))
            return false;
        socket.agent = agent;
        socket.peer = peer;
        socket.connected = true;
        sockets.add(socket);
        return true;
    }

    static synchronized void take(SASocket socket, int channelId, byte[] data) throws IOException {
        if (!socket.connected)
            throw new IOException("Not connected");
        socket.peer.received.computeIfAbsent(channelId, k -> new ArrayList<>()).add(Arrays.copyOf(data, data.length));
        SAWatch.class.notifyAll();
    }

    /** Disconnects the socket; false if it was not connected. */
    static synchronized boolean drop(SASocket socket) {
        if (!socket.connected)
            return false;
        socket.connected = false;
        sockets.remove(socket);
        return true;
    }
}
