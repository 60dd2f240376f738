/*
 * Receives Firebase Cloud Messaging pushes and manages the app's topic subscriptions.
 * onMessageReceived reads the data payload. A "badge" value is handed to Utils.launchWebBrowser
 * and ends the handling; otherwise any "title" and "url" values are stored as string preferences.
 * The static enable and disable methods subscribe to or unsubscribe from a topic. Disabling also
 * deletes the Firebase installation and the messaging token, so the push identity is dropped as
 * well as the topic.
 */
package com.selmeza.navigator.push;

import android.util.Log;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selmeza.navigator.app.Utils;

import java.util.Map;

public class PushMessagingService extends FirebaseMessagingService {
    private static final String logTag = "PushMessagingService";

    /**
     * Topic names used with the FCM topic API; enable() and disable() without arguments use the
     * navigator topic, and disableAll unsubscribes from all three.
     */
    public static final String navigatorTopicName = "navigator";
    public static final String galaxyWatchTopicName = "galaxy";
    public static final String gearFitTopicName = "fit";

    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(logTag,"onNewToken: "+ token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(logTag, "onMessageReceived");
        Log.d(logTag, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(logTag, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            // A badge entry takes precedence: when it is present, the title and url in the same
            // message are not stored and the notification body is not logged.
            String badgeName = data.get("badge");
            if(badgeName != null) {
                Utils.launchWebBrowser(this, badgeName);
                return;
            }
            String title = data.get("title");
            if(title != null) {
                // Each key is written only when present, so a message that carries just a url
                // leaves the previously stored title in place.
                Utils.putStringPreference(this, "adTitlePreference", title);
            }
            String url = data.get("url");
            if(url != null) {
                Utils.putStringPreference(this, "adUrlPreference", url);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(logTag, "Body: " + remoteMessage.getNotification().getBody());
        }

    }

    public static void enable(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        Log.d(logTag, "Subscribed to topic: " + topic);
    }
    /**
     * Unlike enable, this also deletes the installation and the token. The unsubscribe request is
     * issued before the try, and any exception from the deletions is printed and swallowed, so the
     * log line still runs.
     */
    public static void disable(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        try {
            FirebaseInstallations.getInstance().delete();
            FirebaseMessaging.getInstance().deleteToken();
        } catch(Exception e) {
            e.printStackTrace();
        }
        Log.d(logTag, "Unsubscribed from topic: " + topic);
    }

    public static void enable() {
        enable(navigatorTopicName);
    }

    public static void disable() {
        disable(navigatorTopicName);
    }

    /**
     * Same teardown as disable, but for the three declared topics at once; the installation and
     * the token are deleted only once.
     */
    public static void disableAll() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(navigatorTopicName);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(galaxyWatchTopicName);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(gearFitTopicName);
        try {
            FirebaseInstallations.getInstance().delete();
            FirebaseMessaging.getInstance().deleteToken();
        } catch(Exception e) {
            e.printStackTrace();
        }
        Log.d(logTag, "Unsubscribed from all topics");
    }
}
