/*
 * Bound service acting as the Samsung Accessory SDK consumer agent that links the app to a paired
 * peer. onCreate initializes the SDK and stops the service if that fails. findPeers starts
 * discovery, onFindPeerAgentsResponse requests a connection to the first peer found, and
 * onServiceConnectionResponse files each successful socket in connectionMap under a generated id.
 * A socket removes its own entry when its connection is lost, and close shuts down every socket
 * before stopSelf. onDestroy works with the Navigator application object to decide whether to kill
 * the whole process, based on toKill, multi-window mode and whether the accessory provider side
 * has closed.
 */
package com.selmeza.navigator.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selmeza.navigator.app.Navigator;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class AccessoryConsumerService extends SAAgent {
    private static final String logTag = "AccessoryConsumerService";

    /**
     * Created lazily on the first successful connection, so it is null until then; its keys are
     * the ids assigned in onServiceConnectionResponse.
     */
    private HashMap<Integer, AccessoryConsumerServiceConnection> connectionMap = null;
    private final IBinder binder = new LocalBinder();
    /**
     * Assigned in onCreate; the socket callbacks and the public methods all use it, so they rely
     * on onCreate having run first.
     */
    private Logger log;
    /**
     * Reset to false in onCreate and set by close; onDestroy reads it to choose whether to kill
     * the process without checking the provider side.
     */
    private boolean toKill;

    public AccessoryConsumerService() {
        // The SDK is given this socket class, which is why onServiceConnectionResponse can cast
        // the socket it receives to AccessoryConsumerServiceConnection.
        super(logTag, AccessoryConsumerServiceConnection.class);
    }

    public class AccessoryConsumerServiceConnection extends SASocket {
        /**
         * This socket's key in connectionMap, assigned once the connection succeeds.
         */
        private int connectionId;

        public AccessoryConsumerServiceConnection() {
            super(AccessoryConsumerServiceConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            if(errorString != null) {
                log.error("onError: " + errorString + "  " + error);
            } else {
                log.error("onError: " + error);
            }
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            log.info("onReceive");
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            log.error("onServiceConnectionLost: " + this + ", error: " + reason);
            // connectionMap stays null until some connection has succeeded, so this check covers a
            // loss reported before any connection was recorded.
            if(connectionMap != null) {
                connectionMap.remove(connectionId);
                log.info("Connection removed: " + this.getConnectedPeerAgent().getAppName());
                log.info("Connection count: " + connectionMap.size());
            }

        }
    }

    public void findPeers() {
        log.info("findPeers");
        findPeerAgents();
    }

    public void closeConnection() {
        log.info("closeConnection");
        if(connectionMap != null && connectionMap.size() != 0) {
            // Looping over a copy of the keys keeps the iteration independent of any removal from
            // connectionMap during close, such as the one onServiceConnectionLost performs.
            ArrayList<Integer> list = new ArrayList<Integer>(connectionMap.keySet());
            for(Integer connectionID : list) {
                AccessoryConsumerServiceConnection connection = connectionMap.get(connectionID);
                if(connection != null) {
                    connection.close();
                }
            }
            // Empties the map, including entries whose sockets did not remove themselves.
            connectionMap.clear();
        }
    }

    /**
     * toKill is stored before stopSelf so that onDestroy sees the caller's choice.
     */
    public void close(boolean toKill) {
        log.info("close: " + toKill);
        this.toKill = toKill;
        closeConnection();
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        toKill = false;
        log = Logger.getLogger(AccessoryConsumerService.class);
        log.info("onCreate");
        SA accessory = new SA();
        try {
            accessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
            // Either kind of initialization failure stops the service, but onCreate itself still
            // returns normally.
            stopSelf();
        } catch (Exception e1) {
            e1.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        log.info("onDestroy");
        super.onDestroy();
        // With toKill set, the process is killed unless the app is in multi-window mode. Otherwise
        // the process is killed only if the provider side is already marked closed; if it is not,
        // this side records its own closing through setAccessoryConsumerClosed instead.
        Navigator app = (Navigator)this.getApplication();
        if(app != null) {
            if(toKill) {
                if(!app.isInMultiWindowMode()) {
                    log.warn("killing process...");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } else {
                if(app.isAccessoryProviderClosed()) {
                    if(!app.isInMultiWindowMode()) {
                        log.warn("killing process...");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                } else {
                    app.setAccessoryConsumerClosed(true);
                }
            }
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        log.info("onFindPeerAgentResponse: " + result);
        // Only the first peer in the array is connected; any others are ignored.
        if ((result == SAAgent.PEER_AGENT_FOUND) && (peerAgents != null) && (peerAgents.length > 0)) {
            requestServiceConnection(peerAgents[0]);
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        log.info("onServiceConnectionRequested: " + peerAgent);
        // Incoming connection requests are accepted unconditionally.
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        log.info("onServiceConnectionResponse: " + socket + ", " + result);
        if (result == SAAgent.CONNECTION_SUCCESS) {
            if(socket != null) {
                AccessoryConsumerServiceConnection connection = (AccessoryConsumerServiceConnection) socket;
                if(connectionMap == null) {
                    connectionMap = new HashMap<Integer, AccessoryConsumerServiceConnection>();
                }
                // Starts from the low byte of the current time; for example, a low byte of 0x34
                // gives id 52. An id another connection holds is passed over, so put never
                // replaces an earlier entry.
                connection.connectionId = (int) (System.currentTimeMillis() & 0xFF);
                while (connectionMap.containsKey(connection.connectionId)) connection.connectionId++;
                // Probing can move past one byte: a start value of 255 with 255 already taken
                // gives id 256.
                connectionMap.put(connection.connectionId, connection);
                log.info("Connection to: " + connection.getConnectedPeerAgent().getAppName());
                log.info("Connection count: " + connectionMap.size());
            } else {
                log.error("Connection is null");
            }
        } else if (result == SAAgent.CONNECTION_ALREADY_EXIST) {
            // No entry is stored for this result or for the error case below.
            log.error("Connection already exists");
        } else {
            log.error("Connection error: " + result);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets local clients get this service instance from the binder returned by onBind and then
     * call findPeers or close.
     */
    public class LocalBinder extends Binder {
        public AccessoryConsumerService getService() {
            return AccessoryConsumerService.this;
        }
    }
}
