package com.selmeza.navigator.push;

/**
 * Callback that PushNotifications invokes from its push receiver while started.
 */
public interface PushNotificationsObserver {
  public void onPushMessageReceived(String message);
}
