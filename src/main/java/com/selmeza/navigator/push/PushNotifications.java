/*
 * Wraps the Pushwoosh PushManager for one Activity. The constructor sets up the manager with the
 * configured app and sender ids, register starts it and requests push registration, and unregister
 * drops that registration. start stores an observer and adds two broadcast receivers to the
 * activity: one for push messages and one for registration results. stop clears the observer and
 * removes both receivers. Registration broadcasts go through proccessMessage, which logs the event
 * extra the intent carries and then strips that extra from the activity's own intent.
 */
package com.selmeza.navigator.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;
import com.pushwoosh.notification.VibrateType;

public class PushNotifications {

  // *
  // Local private variables
  // *

  private PushNotificationsObserver observer;
  /**
   * Supplies the package name for the filters, the context for receiver registration, and the
   * launch intent that resetIntentValues edits.
   */
  private Activity activity;
  private PushManager pushManager;
  private final static String logTag = "PushNotifications";

  // -
  // Configuration
  // -

  private final static String appId = "YOUR_PUSHWOOSH_APP_ID";
  private final static String senderId = "YOUR_GCM_SENDER_ID";

  // Registration receiver
  private BroadcastReceiver registrationReceiver = new BaseRegistrationReceiver() {

    // Routes each registration broadcast to proccessMessage; its returned string is not used here.
    @Override
    public void onRegisterActionReceive(Context context, Intent intent) {
      Log.i(logTag, "onRegisterActionReceive");
      proccessMessage(intent);
    }
  };

  // Push message receiver
  private BroadcastReceiver pushReceiver = new BasePushMessageReceiver() {

    // Can fire while no observer is set, either before start or after stop, hence the null check
    // below.
    @Override
    protected void onMessageReceive(Intent intent) {
      Log.i(logTag, "onMessageReceive");
      String message = "";
      if (observer != null)
        observer.onPushMessageReceived(message);
    }
  };

  /**
   * PushManager is set up with the app and sender ids before the instance is fetched and kept for
   * register and unregister.
   */
  public PushNotifications(Activity act) {
    activity = act;
    PushManager.initializePushManager(act, appId, senderId);
    pushManager = PushManager.getInstance(act);
  }

  public void unregister() {
    pushManager.unregisterForPushNotifications();
  }

  public void register() {
    // An exception from any of the three calls is printed and swallowed, so callers get no failure
    // signal; if onStartup throws, the later two calls are skipped.
    try {
      pushManager.onStartup(activity);
      pushManager.registerForPushNotifications();
      PushManager.setVibrateNotificationType(activity,
          VibrateType.DEFAULT_MODE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void start(PushNotificationsObserver obs) {
    observer = obs;
    registerReceivers();
  }

  public void stop() {
    observer = null;
    unregisterReceivers();
  }

  // Registration of the receivers
  public void registerReceivers() {
    Log.i(logTag, "registerReceivers");

    // Action names are prefixed with the package, e.g.
    // com.selmeza.navigator.action.PUSH_MESSAGE_RECEIVE.
    IntentFilter intentFilter = new IntentFilter(
        activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

    // The suffix keeps a literal "com.pushwoosh", e.g.
    // com.selmeza.navigator.com.pushwoosh.REGISTER_BROAD_CAST_ACTION.
    IntentFilter intentFilterReg = new IntentFilter(
        activity.getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION");

    activity.registerReceiver(pushReceiver, intentFilter);
    activity.registerReceiver(registrationReceiver, intentFilterReg);
  }

  public void unregisterReceivers() {
    Log.i(logTag, "unregisterReceivers");
    // Each removal has its own try, so if one receiver was never registered (Android then throws),
    // the other is still removed.
    try {
      activity.unregisterReceiver(pushReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      activity.unregisterReceiver(registrationReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Checks the extras in a fixed order and acts only on the first one present. A null intent skips
   * both the logging and the reset. The returned string starts empty.
   */
  public String proccessMessage(Intent intent) {
    Log.i(logTag, "proccessMessage");
    String notificationString = "";
    if (intent != null) {
      if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
        intent.getExtras()
            .getString("PUSH_RECEIVE_EVENT");
        Log.i(logTag, "PUSH_RECEIVE_EVENT: " + notificationString);
      } else if (intent.hasExtra("REGISTER_EVENT")) {
        Log.i(logTag, "REGISTER_EVENT");

      } else if (intent.hasExtra("UNREGISTER_EVENT")) {
        Log.i(logTag, "UNREGISTER_EVENT");

      } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
        Log.i(logTag, "REGISTER_ERROR_EVENT");

      } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
        Log.i(logTag, "UNREGISTER_ERROR_EVENT");

      }
      // Edits the activity's own intent, not the broadcast intent passed in.
      resetIntentValues();
    }

    return notificationString;
  }

  /**
   * Removes at most one extra: the first one present, checked in the same order proccessMessage
   * uses. It then stores the intent back on the activity.
   */
  private void resetIntentValues() {
    Intent mainAppIntent = activity.getIntent();

    if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
      mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
    } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
      mainAppIntent.removeExtra("REGISTER_EVENT");

    } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
      mainAppIntent.removeExtra("UNREGISTER_EVENT");

    } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
      mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");

    } else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
      mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
    }

    activity.setIntent(mainAppIntent);
  }

}
