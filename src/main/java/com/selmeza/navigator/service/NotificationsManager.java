/*
 * Keeps one foreground notification in static fields shared by every caller. getNotification and
 * updateNotification create the channel and the builder lazily. Each update edits the kept builder
 * and rebuilds the Notification, and the caller posts it. destroyNotification cancels the app's
 * notifications and deletes the channel, then clears the notification so the next call creates
 * everything again.
 */
package com.selmeza.navigator.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.ui.MainActivity;

public class NotificationsManager {
	
	/**
	 * The builder is reused across updates, so a field set earlier keeps its value until a later
	 * update replaces it.
	 */
	private static NotificationCompat.Builder	notificationBuilder;
	private static Bitmap						largeEndIcon, largeInfoIcon;
	private static PendingIntent				stopPendingIntent;
	private static Notification					notification;
	
	
	//Notifications
	private static final int	notificationId = 6667;
	private static final String	notificationChannelId = "gear_navigator";
	
	public static final String	notificationIntentExtra = "notificationIntentExtra";
	
	
	private NotificationsManager() {};
	
	/**
	 * Returns the same instance until updateNotification rebuilds it or destroyNotification clears
	 * it.
	 */
	public static Notification getNotification(Context context) {
		
		if (notification == null) {
			
			createNotificationChannel(context);
			createNotification(context);
		}
		
		return notification;
	}
	
	/**
	 * Does nothing if no notification was ever built. Otherwise deleteNotification cancels every
	 * notification this app has posted, not only this id.
	 */
	public static void destroyNotification(Context context) {

		if (notification != null) {

			deleteNotification(context);
			deleteNotificationChannel(context);

			notification = null;
		}
	}
	
	
	/**
	 * Channels exist only on API 26 and later. This one uses low importance, with lights and
	 * vibration off.
	 */
	public static void createNotificationChannel(Context context) {
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            
			CharSequence name = context.getString(R.string.app_name);
            CharSequence description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = 
					new NotificationChannel(notificationChannelId, name, importance);

			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

	        try {
	        	notificationManager.createNotificationChannel(notificationChannel); 
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
	}
	
	public static void deleteNotificationChannel(Context context) {
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationManager.deleteNotificationChannel(notificationChannelId);
            } catch (Exception e) {
            	e.printStackTrace();
            }        	            
        }        
	}
	
	
	/**
	 * On API 26 and later the builder is tied to the channel and uses the newer icons. Older
	 * versions use the legacy constructor and the "_old" icons.
	 */
	public static void createNotification(Context context) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

        	notificationBuilder = new NotificationCompat.Builder(context, notificationChannelId);

        	largeEndIcon = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_notification_large_end);
        	largeInfoIcon = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_notification_large_info);
        	
        } else {

        	notificationBuilder = new NotificationCompat.Builder(context);

        	largeEndIcon = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_notification_large_end_old);
        	largeInfoIcon = Utils.getBitmapFromVectorDrawable(context, R.drawable.ic_notification_large_info_old);
		}

        Intent notificationIntent = new Intent (context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction(Intent.ACTION_RUN);
        // Both PendingIntents use request code 0 and the same activity. Their different actions
        // keep them from being treated as one intent, so each keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity (
        		context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		
        Intent deleteIntent = new Intent(context, MainActivity.class);
        deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        deleteIntent.setAction(Intent.ACTION_DELETE);
        // When the stop action is tapped, MainActivity receives this extra with the value "stop".
        deleteIntent.putExtra(notificationIntentExtra, "stop");
        stopPendingIntent = PendingIntent.getActivity (
        		context, 0, deleteIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.
        		setContentTitle(context.getText(R.string.notification_status_connected)).
        		setColorized(true).setColor(context.getResources().getColor(R.color.navigator_accent_color)).
        		setContentText(context.getText(R.string.app_name)).
        		setSmallIcon(R.drawable.ic_notification_small).
        		setCategory(NotificationCompat.CATEGORY_SERVICE).
        		setTicker(context.getText(R.string.app_name)).
        		setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_LOW);

        notification = notificationBuilder.build();
	}
	
	public static void deleteNotification(Context context) {
		
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        try {
        	notificationManager.cancelAll();
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
	}
	
    /**
     * A null title or text keeps the previous value. The large icon is set only on API 23 and
     * later: "end" selects the end icon, any other non-null value selects the info icon, and null
     * removes it.
     */
    public static void updateNotification(Context context, CharSequence title, CharSequence text, String unit, boolean showStop) {

    	if (notification == null) {

    		createNotificationChannel(context);
    		createNotification(context);
    	}

    	if (title != null)
    		notificationBuilder.setContentTitle(title);
    	if (text != null)
        	notificationBuilder.setContentText(text);
    	            
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    		if (unit != null) {

    			if (unit.compareTo("end") == 0)
    				notificationBuilder.setLargeIcon(largeEndIcon);
    			else
    				notificationBuilder.setLargeIcon(largeInfoIcon);
		    	} else
        		notificationBuilder.setLargeIcon((Bitmap)null);
    	}
        
    	// With showStop false every action is cleared. With showStop true the stop action is added
    	// only when the list is empty, so repeated updates do not add it twice.
    	if (!showStop)
    		notificationBuilder.mActions.clear();
    	else if (notificationBuilder.mActions.size() == 0)
    		notificationBuilder.addAction(R.drawable.ic_action_stop, context.getText(R.string.notification_stop), stopPendingIntent);
        
    	
    	// Only the Notification is rebuilt here. It is shown when the service passes it to
    	// startForeground.
    	notification = notificationBuilder.build();
	}
	
	public static int getNotificationId() {
		
		return notificationId;
	}
		
}
