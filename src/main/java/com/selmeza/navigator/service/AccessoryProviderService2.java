/*
 * Relays navigation events from the Navigator application to connected Samsung Accessory peers as
 * JSON, and keeps a foreground notification that shows the connection and route state. onCreate
 * initializes the accessory SDK, registers an observer with the application and starts a
 * HandlerThread whose Handler does the socket writes. Sockets that connect successfully are stored
 * in connectionMap under a generated id. Each observer callback builds an AccessoryData command
 * and passes its bytes to sendData, which posts one write per stored socket. onDestroy unregisters
 * the observer, leaves the foreground, stops the sender thread, and then either kills the process
 * or marks the provider as closed.
 */
package com.selmeza.navigator.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;

import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AccessoryProviderService2
		extends SAAgent {

	/**
	 * These constants are sent by name through toString() as the command field, so renaming one
	 * changes the text that peers receive.
	 */
	public static enum	AccessoryCommands {
		startCommand,
		stopCommand,
		pauseCommand,
		instructionCommand,
		maneuverCommand,
		distancesCommand
	}
	
	/**
	 * onBind returns this binder, so a client in the same process gets the service instance
	 * itself.
	 */
	public class LocalBinder
			extends Binder {
		
		public AccessoryProviderService2 getService() {
			return AccessoryProviderService2.this;
		}
		
	}
	
	/**
	 * The SAAgent constructor is given this class, so the SDK creates sockets of this type for
	 * accepted connections.
	 */
	public class AccessoryProviderServiceConnection
			extends SASocket {

		/**
		 * This is the socket's key in connectionMap. It stays zero until
		 * onServiceConnectionResponse assigns a free id.
		 */
		private int	connectionId;
		
		public AccessoryProviderServiceConnection() {
			super(AccessoryProviderServiceConnection.class.getName());
		}
		
		@Override
		public void onError(int channelId, String errorMessage, int error) {
			if (errorMessage != null)	        		
				log.error("onError: " + errorMessage + "  " + error);
			else
				log.error("onError: " + error);
		}
		
		@Override
		public void onReceive(int channelId, byte[] data) {
			log.info("onReceive");
			
			// Looks up this socket's own entry. A null result means the entry was removed.
			AccessoryProviderServiceConnection connection = connectionMap.get(connectionId);
			
			if (connection == null)
				log.error("Error, cannot get connection");
		}
		
		/**
		 * Removes this socket's entry and rebuilds the notification from the peers that remain.
		 * For example, two remaining peers with product ids A and B give "<connected_to> • A • B".
		 * When no peer remains, or the map was never created, the waiting text is shown instead.
		 */
		@Override
		protected void onServiceConnectionLost(int error) {
			log.error("onServiceConnectionLost: " + this + ", error: " + error);

			if (connectionMap != null) {
				connectionMap.remove(connectionId);
				log.info("Connection removed: " + getConnectedPeerAgent().getAppName());
				log.info("Connection count: " + connectionMap.size());
				
				if (connectionMap.size() > 0) {

					String textConnected = getText(R.string.notification_connected_to).toString();
					for (AccessoryProviderServiceConnection connection : connectionMap.values()) {
						textConnected += " &#8226; ";
						textConnected += connection.getConnectedPeerAgent().getAccessory().getProductId();
					}
					updateNotification(
							getText(R.string.notification_status_connected), 
							Html.fromHtml(textConnected), null, false);
				} else
					updateNotification(
							getText(R.string.app_name), 
							getText(R.string.notification_waiting), null, false);
			} else
				updateNotification(
					getText(R.string.app_name), 
					getText(R.string.notification_waiting), null, false);
			
		}
	}

	/**
	 * Logs each task before and after it runs and otherwise behaves as a plain ThreadPoolExecutor.
	 */
	public class AccessoryProviderDataSender
			extends ThreadPoolExecutor {

		public AccessoryProviderDataSender(int corePoolSize, int maximumPoolSize, long keepAliveTime, 
				TimeUnit unit, BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}
	
		@Override
		public void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			log.info("PoolExecutor: afterExecute: " + r.toString());
		}
	
		@Override
		public void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);		
			log.info("PoolExecutor: beforeExecute: " + r.toString() + ", thread: " + t.getName());
		}
	}
		
	/**
	 * sendData writes every payload to every peer on this channel.
	 */
	private static final int	accessoryChannelId = 38660;
	
	private Logger				log;
	private final IBinder		binder = new LocalBinder();

	/**
	 * The map stays null until the first successful connection and is keyed by connectionId.
	 */
	private HashMap<Integer, AccessoryProviderServiceConnection>	connectionMap;
	/**
	 * The Handler is bound to the sender thread's looper, so posted writes run one at a time in
	 * the order they were posted.
	 */
	private Handler				accessoryDataSender;
	private Looper				accessoryDataSenderLooper;
	private HandlerThread		accessoryDataSenderThread;
	private AccessoryProviderServiceObserver	observer;
	
	/**
	 * Set once the framework's startForeground has been called and cleared by stopForeground.
	 * updateNotification relies on it.
	 */
	private boolean				isNotificationShown;
	/**
	 * Becomes true after the first notification update. onCreate and doOnStartCommand check it so
	 * that they post the waiting text only once.
	 */
	private boolean				isNotificationUpdated;
	
	
	/**
	 * The name identifies this agent to SAAgent, and the class argument tells the SDK which socket
	 * type to create.
	 */
	public AccessoryProviderService2() {
		super("AccessoryProviderService2", AccessoryProviderServiceConnection.class);
	}

	/**
	 * Teardown happens in a fixed order. The observer is removed first so no callbacks arrive
	 * mid-teardown. Foreground is dropped before the notification and its channel are deleted.
	 * Pending writes are discarded before the thread quits.
	 */
	@Override
	public void onDestroy() {
		log.info("onDestroy");
		
		Navigator app = (Navigator)this.getApplication();
		
	    if (observer != null)
	    	app.removeAccessoryProviderServiceObserver(observer);
		
		stopForeground();
		
		NotificationsManager.destroyNotification(this);
	    
	    if (accessoryDataSender != null)
	    	accessoryDataSender.removeCallbacksAndMessages(null);
	    if (accessoryDataSenderThread != null)
	    	accessoryDataSenderThread.quit();

	    super.onDestroy();
	    
	    
        // If the consumer side has already closed and the app is not in multi-window mode, the
        // whole process is killed. Otherwise the provider is only flagged as closed through
        // setAccessoryProviderClosed.
        if (app != null) {
			
  	    	if (app.isAccessoryConsumerClosed()) {

  	    		if (!app.isInMultiWindowMode()) {
  	    			
		    		log.warn("killing process...");
		    		android.os.Process.killProcess(android.os.Process.myPid());
  	    		}
			} else
				app.setAccessoryProviderClosed(true);
        }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		log = Logger.getLogger(AccessoryProviderService2.class);
		
	    log.info("onCreate");
	    
	    isNotificationUpdated = false;
	    
	    Navigator app = (Navigator)this.getApplication();
	    
	    SA accessoryManager = new SA();
	    
	    // stopSelf only requests a stop, so when initialization fails the rest of onCreate still
	    // runs.
	    try {
	    	
	    	accessoryManager.initialize(this);		    	
	    	
	    } catch (SsdkUnsupportedException e) {
	    	e.printStackTrace();
	    	stopSelf();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	stopSelf();
	    }
	    
	    // Each handler turns one navigation event into a command. Every command passes "0" as its
	    // second value.
	    observer = new AccessoryProviderServiceObserver() {

	    	@Override
	        public void onInstructionReady(String instruction, String maneuver, String stepNumber) {
	    		log.info("onInstructionReady: " + instruction);
	    		
				AccessoryData command = 
						new AccessoryData(
								AccessoryCommands.instructionCommand.toString(), "0",
								instruction, maneuver, stepNumber);
				
				String jsonData = command.toJson();
				
				// The return value of sendData is ignored. When no peer is connected, the command
				// is dropped rather than queued.
				sendData(jsonData.getBytes());
				
				log.info("Json: " + jsonData);
	    	}

			@Override
			public void onNewManeuverAndDistancesReady(String instruction, String maneuver, String totalDistanceLeft, String stepDistanceLeft, String arrivalTime, String totalPercentLeft, String stepPercentLeft) {
	    		log.info("onNewManeuverAndDistancesReady: " + instruction + ", " + maneuver + ", " + stepDistanceLeft);

				// This sends the same maneuverCommand name as onNewManeuver, but with the
				// distance, arrival and percentage fields added.
				AccessoryData command =
						new AccessoryData(
								AccessoryCommands.maneuverCommand.toString(), "0",
								instruction, maneuver, totalDistanceLeft, stepDistanceLeft, arrivalTime, totalPercentLeft, stepPercentLeft);

				String jsonData = command.toJson();

				sendData(jsonData.getBytes());

				log.info("Json: " + jsonData);
			}

			@Override
	        public void onNewManeuver(String instruction, String maneuver) {
	    		log.info("onNewManeuver: " + instruction + ", " + maneuver);
	    		
				AccessoryData command = 
						new AccessoryData(
								AccessoryCommands.maneuverCommand.toString(), "0",
								instruction, maneuver);
				
				String jsonData = command.toJson();
				
				sendData(jsonData.getBytes());
				
				log.info("Json: " + jsonData);
	    	}

		    // The title is built from the distance and arrival parts, and the text is the
		    // instruction rendered as HTML. maneuverType is passed on as the unit, where "end"
		    // selects the end icon. showStop is true, so the stop action is present.
		    @Override
		    public void onNotificationDataReady(String maneuverInstruction, String maneuverType, String totalDistanceLeft, String distanceToNextPoint, String arrivalTime) {
		    	log.info("onNotificationDataReady2");

		    	String totalPart = "";
		    	String arrivalPart = "";

		    	// Worked example: totalDistanceLeft "12 km" and arrivalTime "14:30" give "‣ <total_left>  12
		    	// km      • <arrive_at>  14:30". The wider gap before the bullet is used only when
		    	// the total part is present.
		    	if ( totalDistanceLeft != null && totalDistanceLeft.length() > 0)
		    		totalPart = "&#8227; " + getText(R.string.total_left) + "  " + totalDistanceLeft;

		    		// This block runs whether or not totalDistanceLeft is set, because the
		    		// preceding if has no braces and covers only the totalPart assignment.
		    		if ( arrivalTime != null &&  arrivalTime.length() > 0) {
		    		        if ( totalPart.length() > 0 )
                arrivalPart =  "      &#8226; " + getText(R.string.arrive_at) + "  " + arrivalTime;
            else
                arrivalPart =  "&#8226; " + getText(R.string.arrive_at) + "  " + arrivalTime;
		    		}

	            
				Spanned spannedTitle = Html.fromHtml(totalPart + arrivalPart);
			    	// When both parts are empty, the title falls back to the app name after a
			    	// triangle bullet.
			    	if (spannedTitle.length() == 0)
			    		spannedTitle = Html.fromHtml("&#8227; " + getText(R.string.app_name).toString());
		    	
		    	Spanned spannedText = Html.fromHtml(maneuverInstruction);
		    		updateNotification(spannedTitle, spannedText, maneuverType, true);		    	
		    }

			@Override
			public void onNewDistances(String totalTTS, String totalTTS1) {
			}

			// Returns false and does nothing with the path.
			@Override
			public boolean onNavigationVoiceInstructionReady(String path) {
	    		return false;
			}

			@Override
			public void onNoInternet() {
				log.info("onNoInternet");
			}
			
			@Override
			public void onConfigChanged(Map<String, String> configs) {
				log.info("onConfigChanged");
			}
			
			@Override
			public void onMapImageReady(String image, MapType mapType) {
			}
	    	
			// Sends the start command first and then enters the foreground. startForeground calls
			// the framework only if the notification is not already shown.
			@Override
	    	public void onNavigationStarted(String ttsEngine) {
	    		
	    		log.info("onNavigationStarted");
	    		
				AccessoryData command = 
						new AccessoryData(
								AccessoryCommands.startCommand.toString(), "0",
								"");
				
				String jsonData = command.toJson();
				
				sendData(jsonData.getBytes());
				
				log.info("Json: " + jsonData);
				
				startForeground();
	    	}

			@Override
			public void onNavigationOutOfRoute() {
			}
			
			// After sending stop, the notification reverts to the same connected or waiting
			// summary that onServiceConnectionLost builds. showStop is false, which removes the
			// stop action.
			@Override
			public void onNavigationStopped(boolean finished) {
				
				log.info("onNavigationStopped");
				
				AccessoryData command = 
						new AccessoryData(
								AccessoryCommands.stopCommand.toString(), "0",
								"");
				
				String jsonData = command.toJson();
				
				sendData(jsonData.getBytes());
				
				log.info("Json: " + jsonData);
				
				if (connectionMap != null) {
					if (connectionMap.size() > 0) {

						String textConnected = getText(R.string.notification_connected_to).toString();
						for (AccessoryProviderServiceConnection connection : connectionMap.values()) {
							textConnected += " &#8226; ";
							textConnected += connection.getConnectedPeerAgent().getAccessory().getProductId();
						}
						updateNotification(
								getText(R.string.notification_status_connected), 
								Html.fromHtml(textConnected), null, false);
					} else
						updateNotification(
								getText(R.string.app_name), 
								getText(R.string.notification_waiting), null, false);
				} else
					updateNotification(
						getText(R.string.app_name), 
						getText(R.string.notification_waiting), null, false);
			}
			
			@Override
			public void onNavigationPaused() {
				
				log.info("onNavigationPaused");
				
				AccessoryData command = 
						new AccessoryData(
								AccessoryCommands.pauseCommand.toString(), "0",
								"");
				
				String jsonData = command.toJson();
				
				sendData(jsonData.getBytes());
				
				log.info("Json: " + jsonData);
			}
			
			@Override
			public void onGpxOutOfRoute() {
			}
			
			// Closes and clears every socket before stopping, so onDestroy runs with an empty map.
			@Override
			public void onClosed() {
				
				log.info("onClosed");
				
				closeConnection();
				
				stopSelf();
			}
			
		};	    
	    app.addAccessoryProviderServiceObserver(observer);
	    
	    
		// The thread must be started before getLooper is called. getLooper waits for the looper to
		// exist and returns null if the thread is not alive, in which case no Handler is created.
		accessoryDataSenderThread = new HandlerThread("AccessoryProviderService2Thread");
		accessoryDataSenderThread.start();
		
		accessoryDataSenderLooper = accessoryDataSenderThread.getLooper();
		if (accessoryDataSenderLooper != null) 
			accessoryDataSender = new Handler(accessoryDataSenderLooper);
		
		// Posts the waiting text as the first notification, unless a connection is already stored
		// or an update has already happened.
		if ((connectionMap == null || connectionMap.size() == 0) && !isNotificationUpdated) {
		
			log.info("onCreate: notification first update");
			
			updateNotification(
					getText(R.string.app_name), 
					getText(R.string.notification_waiting), null, false);
		    }
	}

	@Override
	public IBinder onBind(Intent intent) {
		log.info("onBind"); 

		return binder;
	}

	/**
	 * doOnStartCommand runs before the SAAgent result is returned, so a start request can also
	 * post the first notification.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		doOnStartCommand();
				
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every request is accepted without checking the agent. The maximum payload size is only
	 * logged.
	 */
	@Override
	protected void onServiceConnectionRequested(SAPeerAgent agent) {
		
		int max = agent.getMaxAllowedDataSize();
		log.info("onServiceConnectionRequested: " + agent + " max payload: " + max);
		
		
	    acceptServiceConnectionRequest(agent);
	}
	
	@Override
	protected void onFindPeerAgentsResponse(SAPeerAgent[] agents, int result) {
		log.info("onFindPeerAgentResponse: " + result);		
	}
	
	@Override
	protected void onServiceConnectionResponse(
			SAPeerAgent agent, SASocket socket, int result) {
		log.info("onServiceConnectionResponse: " + socket + ", " + result);


		// Only CONNECTION_SUCCESS registers the socket. Every other code is just logged.
		if (result == SAAgent.CONNECTION_SUCCESS) {

			if (socket != null) {
				AccessoryProviderServiceConnection connection;
				connection = (AccessoryProviderServiceConnection) socket;
				
				if (connectionMap == null)
					connectionMap = new HashMap<Integer, AccessoryProviderServiceConnection>();
				
				// The id starts from the low 8 bits of the clock; for example, 1000 ms gives
				// 1000 & 0xff = 232. An id another peer holds is passed over, so no entry is replaced.
				connection.connectionId = (int)(System.currentTimeMillis() & 0xffL);		    	    		
				while (connectionMap.containsKey(connection.connectionId)) connection.connectionId++;
				connectionMap.put(connection.connectionId, connection);
				
				log.info("Connection to app: " + connection.getConnectedPeerAgent().getAppName() + ", peer id: " + connection.getConnectedPeerAgent().getPeerId());
				log.info("Connection count: " + connectionMap.size());
				
				// Builds the same bullet-separated list of product ids that
				// onServiceConnectionLost uses, this time including the new peer.
				String textConnected = getText(R.string.notification_connected_to).toString();
				for (AccessoryProviderServiceConnection c : connectionMap.values()) {
					textConnected += " &#8226; ";
					textConnected += c.getConnectedPeerAgent().getAccessory().getProductId();
				}
				updateNotification(
						getText(R.string.notification_status_connected), 
						Html.fromHtml(textConnected), null, false);
			} else
				log.error("Connection is null");	    	

		} else if (result == SAAgent.CONNECTION_ALREADY_EXIST)
		    log.error("Connection already exists");
		else 
			log.error("Connection error: " + result);	    	        
	}

	@Override
	protected void onPeerAgentsUpdated(SAPeerAgent[] agents, int result) {
		log.info("onPeerAgentUpdated: " + result);
		
	}

    /**
     * startForeground runs first, so isNotificationShown is already true when it is checked. On
     * the first call, the default notification goes up and is replaced at once with the given
     * content. Calling the framework's startForeground again with the same id replaces the
     * notification already shown.
     */
    private void updateNotification(CharSequence title, CharSequence text, String unit, boolean showStop) {
    	log.info("updateNotification2, title: " + title + ", text: " + text);

    	startForeground();

    	if (isNotificationShown) {
    		
    		NotificationsManager.updateNotification(this, title, text, unit, showStop);
    		Notification notification = NotificationsManager.getNotification(this);

    		// startForeground
    		startForeground(NotificationsManager.getNotificationId(), notification);
    		
    		isNotificationUpdated = true;
    	}
    	
    }
	
    /**
     * Same first-update guard as in onCreate. It matters when the service is started again after
     * an update has already been posted.
     */
    private void doOnStartCommand() {
    	
    	log.info("onStartCommand");
    	
		if ((connectionMap == null || connectionMap.size() == 0) && !isNotificationUpdated) {
			
			log.info("onStartCommand: notification first update");
			
			updateNotification(
					getText(R.string.app_name), 
					getText(R.string.notification_waiting), null, false);
		}		
    }
    
    /**
     * Calls the framework only while isNotificationShown is false. getNotification creates the
     * channel and the notification on first use.
     */
    private void startForeground() {
    	
    	log.info("startForeground2: " + isNotificationShown);
    	
    	if (!isNotificationShown) {
    		
			Notification notification = NotificationsManager.getNotification(this);

			// startForeground
			startForeground(NotificationsManager.getNotificationId(), notification);
    		isNotificationShown = true;
    	}
    }

    /**
     * Passing true removes the notification as well as leaving the foreground.
     */
    private void stopForeground() {
    	
    	log.info("stopForeground2: " + isNotificationShown);
    	
		if (isNotificationShown) {
			stopForeground(true);
			isNotificationShown = false;
    	}
	}
	
	
	/**
	 * Returns false when there are no sockets or the data is null or empty, and true otherwise.
	 * Writes run later on the sender thread, so a failed write is only printed and never changes
	 * the result. Each Runnable captures its socket, and all of them share the same data array.
	 */
	private boolean sendData(final byte[] data) {
		
		boolean result = true;
		
		if (connectionMap != null && connectionMap.size() != 0) {

			if (data != null) {

				if (data.length != 0) {
					
			    	log.info("sendData, size: " + data.length);
			    	
			    	// send to all connections			    	
			    	List<Integer> keys = new ArrayList<Integer>(connectionMap.keySet());
			    	for (Integer key : keys) {
			    		
			    		final AccessoryProviderServiceConnection connection = connectionMap.get(key);
			    		
			    		if (accessoryDataSender != null && connection != null)
			    			accessoryDataSender.post(
			    					new Runnable() {
										
										@Override
										public void run() {
							    			
							    			try {
							    				connection.send(accessoryChannelId, data);
							    			} catch (Exception e) {
							    				e.printStackTrace();
							    			}
										}
									});
			    	}	    	
				} else
					result = false;
			} else
				result = false;
		} else 
			result = false;
		
		return result;
	}
	
	/**
	 * Closes each stored socket, iterating over a copy of the keys, and then empties the map.
	 */
	public void closeConnection() {
		
		log.info("closeConnection");
			if (connectionMap != null && connectionMap.size() != 0) {
			    	
		    	List<Integer> keys = new ArrayList<Integer>(connectionMap.keySet());
		    	for (Integer key : keys) {
		    		
		    		AccessoryProviderServiceConnection connection = connectionMap.get(key);
		    		if (connection != null)
		    			connection.close();
		    	}
		    	
		    	connectionMap.clear();
		    }
	    }
	
}
