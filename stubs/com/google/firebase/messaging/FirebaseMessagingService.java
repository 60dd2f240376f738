// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: no Google server pushes here,
// so a message is delivered by starting the service with an Intent whose extras hold it (see
// RemoteMessage). Each start hands the message to onMessageReceived and then stops the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called with each delivered message; overridden by the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called with a new registration token; overridden by the app. */
    public void onNewToken(String token) {
    }
}
