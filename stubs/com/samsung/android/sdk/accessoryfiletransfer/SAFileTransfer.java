// Stand-in for the Samsung Accessory file transfer SDK's SAFileTransfer: sends a file to a watch.
// send returns the transfer id at once; on the main looper the file is read and handed to the watch
// (see SAWatch.files), then the listener gets onProgressChanged(id, 100) and
// onTransferCompleted(id, path, ERROR_NONE), or ERROR_FAILED if the file cannot be read or the
// watch is gone. cancel reports ERROR_CANCELLED for a transfer not yet done; cancelAll drops every
// pending transfer and reports onCancelAllCompleted(ERROR_NONE).
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SAWatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SAFileTransfer {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_CANCELLED = 1;
    public static final int ERROR_FAILED = 2;

    public interface EventListener {
        void onProgressChanged(int transId, int progress);

        void onTransferCompleted(int transId, String fileName, int errorCode);

        /** An incoming transfer from the watch; the stand-in watch sends none. */
        void onTransferRequested(int transId, String fileName);

        void onCancelAllCompleted(int errorCode);
    }

    private final EventListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, String> pending = new HashMap<>();
    private int lastId;

    public SAFileTransfer(SAAgent agent, EventListener listener) {
        this.listener = listener;
    }

    public synchronized int send(final SAPeerAgent peer, String path) {
        if (peer == null || path == null)
            throw new IllegalArgumentException("peer and path are required");
        final int id = ++lastId;
        pending.put(id, path);
        handler.post(() -> deliver(id, peer));
        return id;
    }

    private void deliver(int id, SAPeerAgent peer) {
        String path;
        synchronized (this) {
            path = pending.remove(id);
        }
        if (path == null)
            return;
        int error = ERROR_FAILED;
        try {
            if (SAWatch.receiveFile(peer, path, Files.readAllBytes(Paths.get(path))))
                error = ERROR_NONE;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Progress is reported once, at 100, and only after the whole file has been handed over;
        // the real SDK reports changing percentages while a transfer runs.
        if (error == ERROR_NONE)
            listener.onProgressChanged(id, 100);
        listener.onTransferCompleted(id, path, error);
    }

    public void cancel(final int id) {
        final String path;
        synchronized (this) {
            path = pending.remove(id);
        }
        if (path != null)
            handler.post(() -> listener.onTransferCompleted(id, path, ERROR_CANCELLED));
    }

    public void cancelAll() {
        synchronized (this) {
            pending.clear();
        }
        handler.post(() -> listener.onCancelAllCompleted(ERROR_NONE));
    }
}
