// Stand-in for Google Play services' ActivityRecognitionClient: this host recognizes no
// activities, so requests are accepted and nothing is ever sent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {

    ActivityRecognitionClient() {
    }

    /**
     * Accepted with no permission check, unlike the real client, which fails the request without
     * activity recognition permission.
     */
    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent pendingIntent) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent pendingIntent) {
        return Tasks.forResult(null);
    }
}
