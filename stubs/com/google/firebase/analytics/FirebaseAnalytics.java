// Stand-in for Firebase Analytics: no Google server is reachable here, so events go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /**
     * This setting is held only in memory, so a new process collects again; the SDK keeps it
     * across restarts.
     */
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Logs the event name and its parameters, unless collection is disabled.
     */
    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            String text = name;
            if (params != null) {
                for (String key : params.keySet()) {
                    text += " " + key + "=" + params.get(key);
                }
            }
            Log.i(TAG, text);
        }
    }
}
