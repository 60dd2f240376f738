/*
 * Runs as a Samsung Accessory provider agent. It accepts socket connections from watch-side
 * consumer apps, stores them in connectionMap under a per-socket id and relays navigation output
 * to them. The observer registered with the application in onCreate turns each callback into
 * AccessoryData JSON and passes it to sendData or sendMapData. Those methods queue one write per
 * connection on a single background HandlerThread. Voice files go through SAFileTransfer, with at
 * most one pending transfer per connection. Commands from a watch are parsed in the socket's
 * onReceive and dispatched to the main activity observer. The service also keeps a foreground
 * notification in step with connection and route state, and forwards location, activity and
 * geofence intents from onStartCommand into LocationService.
 */
package com.selmeza.navigator.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Settings;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.ui.MainActivity;
import com.selmeza.navigator.ui.MainActivityObserver;
import com.selmeza.navigator.ui.RoutesActivity;
import com.selmeza.navigator.ui.ScriptActivity;
import com.selmeza.navigator.ui.SettingsActivity;
import com.selmeza.navigator.ui.SplashActivity;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Samsung Accessory provider service.
 * Accepts incoming service connection requests from one or several consumer connections.
*/
public class AccessoryProviderService extends SAAgent implements LocationServiceObserver{
    /**
     * Channel id used for every socket write made by sendData and sendMapData.
     */
    private static final int accessoryChannelId = 38666;
    /**
     * Becomes true once startForeground has posted the notification; updateNotification refreshes
     * content only while this is set, and stopForeground clears it.
     */
    private boolean isNotificationShown;
    /**
     * Set after the first successful notification refresh; onCreate and doOnStartCommand show
     * their initial waiting notification only while this is still false.
     */
    private boolean isNotificationUpdated;
	private String sendingFilePath;
	private final IBinder binder = new LocalBinder();
	/**
	 * Open sockets keyed by the id chosen in onServiceConnectionResponse; stays null until the
	 * first successful connection, so every reader checks for null. Loops iterate over a copied
	 * key list so a change to the map during the loop does not throw
	 * ConcurrentModificationException.
	 */
	private HashMap<Integer,AccessoryProviderServiceConnection> connectionMap = null;
	/**
	 * Created in onCreate; its listener frees a connection's pending-transfer slot when a transfer
	 * completes or all transfers are cancelled.
	 */
	private SAFileTransfer fileTransfer;
	private LocationService locationService;
	/**
	 * Callbacks the application calls to push navigation output to the watches; added to the app
	 * in onCreate and removed in onDestroy.
	 */
	private AccessoryProviderServiceObserver observer;
	/**
	 * Posts socket writes to accessoryDataSenderThread, so they run off the caller's thread one at
	 * a time, in the order posted.
	 */
	private Handler accessoryDataSender;
	private HandlerThread accessoryDataSenderThread;
	private Looper accessoryDataSenderLooper;
	private Logger log;
	/**
	 * Client version as three integers, filled by the startApplication command and starting at
	 * 0,0,0 in onCreate; onConfigChanged sends config only when this is at least 3.9.
	 */
	private int[] clientAppVersion;
	/**
	 * Set from the startApplication command, true when a non-empty version field is present. It is
	 * one value for the whole service, so the last watch to start decides it for every
	 * connection's map sends.
	 */
	private boolean isDataSendCallbackSupported;

	/**
	 * Returned from onBind so components in the same process can reach this service instance
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public AccessoryProviderService getService() {
            return AccessoryProviderService.this;
        }
    }

	/**
	 * Passes AccessoryProviderServiceConnection as the socket class for accepted connections,
	 * which is why onServiceConnectionResponse can cast its socket to that type.
	 */
	public AccessoryProviderService() {
		super("AccessoryProviderService", AccessoryProviderServiceConnection.class);
    }

	/**
	 * One accepted watch connection, with its own record of voice files already delivered, the
	 * file transfer in flight, and whether a map image awaits acknowledgement.
	 */
	public class AccessoryProviderServiceConnection extends SASocket {
		/**
		 * Guards isMapDataSending, which is written on the sender thread in sendMapData and from
		 * onReceive when the watch reports mapDataSentCommand.
		 */
		private final Object lock = new Object();
		/**
		 * Names of files already delivered to this watch; sendFile skips any path found here, and
		 * clearFiles empties it on close, stop and off-route.
		 */
		private ArrayList<String> filesSentArray = new ArrayList<>(20);
		/**
		 * Key of this socket in connectionMap, set before the socket is stored; onReceive and
		 * onServiceConnectionLost look it up by this value.
		 */
		private int connectionId;
		/**
		 * Id of the transfer in flight to this watch, or -1 when none; sendFile starts a new
		 * transfer only while this is -1.
		 */
		private int fileTransferId = -1;
		/**
		 * True from sending a map image until mapDataSentCommand arrives, when the callback is
		 * supported; sendMapData drops further images while it is set.
		 */
		private boolean isMapDataSending = false;

	    public AccessoryProviderServiceConnection() {
	        super(AccessoryProviderServiceConnection.class.getName());
	    }

		public int getFileTransferId() {
			return fileTransferId;
		}
		public void setFileTransferId(int id){
			fileTransferId = id;
		}
		public void addFileSent(String fn){
			filesSentArray.add(fn);
		}
		/**
		 * Linear scan with exact string comparison; the list only grows between calls to
		 * clearFilesSent.
		 */
		public boolean isFileAlreadySent(String fn){
			for(String str : filesSentArray){
				if(str.compareTo(fn) == 0)
					return true;
			}
			return false;
		}
		private void clearFilesSent(){
			filesSentArray.clear();
		}
		public void setMapDataSending(boolean isMapDataSending) {
			synchronized (lock) {
				this.isMapDataSending = isMapDataSending;
			}
		}
		public boolean isMapDataSending(){
			synchronized (lock) {
				return isMapDataSending;
			}
		}
		/**
		 * Returns the service-wide flag, not a value kept per socket.
		 */
		public boolean isDataSendCallbackSupported(){
			return isDataSendCallbackSupported;
		}
		@Override
	    public void onError(int channelId, String errorString, int error) {
            if(errorString != null)
                log.error("onError: " + errorString + "  " + error);
            else
                log.error("onError: " + error);
	    }

	    /**
	     * Decodes the bytes with the platform default charset, parses them into AccessoryData and
	     * branches on the command id; a parse failure drops the message. Ids that match no branch
	     * are ignored.
	     */
	    @Override
	    public void onReceive(int channelId, byte[] data) {
			log.info("onReceive");
	    	String dataStr;
	    	AccessoryData accData = null;
	    	AccessoryData.Data dt;

			// A socket that is not in connectionMap, for example one already removed after its
			// connection was lost, ignores further data.
			AccessoryProviderServiceConnection connection = connectionMap.get(connectionId);
			if(connection == null){
				log.error("Error, cannot get connection");
				return;
			}

	    	try {
	    		dataStr = new String(data);
	    		accData = new AccessoryData(dataStr);
	    	}
	    	catch (Exception e) {
				e.printStackTrace();
			    return;
			}

	        Navigator app = (Navigator)getApplication();

	        dt = accData.getData();

	        // Each branch compares dt.id with an enum constant's name, so the watch must send the
	        // exact constant name.
	        if(dt.id.compareTo(MainActivityObserver.Commands.streetViewCommand.toString()) == 0){
		        if(app != null){
			        MainActivityObserver observer = app.getMainActivityObserver();
				        if(observer != null){
					        observer.onViewModeChanged(MainActivityObserver.ViewMode.viewModeStreetView);
							}
				}
            }
	        else if(dt.id.compareTo(MainActivityObserver.Commands.mapCommand.toString()) == 0){
		        if(app != null){
			        MainActivityObserver observer = app.getMainActivityObserver();
				        if(observer != null){
					        observer.onViewModeChanged(MainActivityObserver.ViewMode.viewModeMap);
							}
				}
			}
	        else if(dt.id.compareTo(MainActivityObserver.Commands.startApplicationCommand.toString()) == 0){
				// start app on mobile
				int width = 0;
				int height = 0;
				String modelName = "";
				String versionName = "";
				boolean samsungTtsOnGear = false;

				log.info("Start application");

				try {
					// If width or height is missing or not a number, the parse stops here. The
					// later fields then keep their defaults, and isDataSendCallbackSupported keeps
					// its previous value.
					width = Integer.valueOf(dt.data);
					height = Integer.valueOf(dt.data2);
					samsungTtsOnGear = Boolean.valueOf(dt.data3);
					modelName = dt.data4;
					if(dt.data5 != null && dt.data5.length() > 0){
						versionName = dt.data5;
						isDataSendCallbackSupported = true;
					}
					else{
						isDataSendCallbackSupported = false;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				log.info("Gear screen size: " + width + "," + height);
				log.info("Model name: " + modelName);
				log.info("Client app version: " + versionName);

				// The five global values are stored only when both dimensions parsed as positive
				// numbers; a parse failure leaves width or height at 0 and skips every setter.
				if(height > 0 && width > 0){
					Navigator.setGearScreenWidth(width);
					Navigator.setGearScreenHeight(height);
					Navigator.setSamsungTtsGearSupport(samsungTtsOnGear);
					Navigator.setModelName(modelName);
					Navigator.setClientVersion(versionName);
				}

				// parse and validate version
				if(versionName != null && versionName.length() > 0){
					// Example: "v3.9.1" splits into three parts, the major part is cut to "3",
					// giving {3,9,1}. A version with a different part count leaves
					// clientAppVersion unchanged, and a part that is not a number keeps its slot's
					// old value.
					String [] versionParts = versionName.split("\\.");
					if(versionParts.length == clientAppVersion.length){
						// keep only the last character of the major part
						int len = versionParts[0].length();
						if(len > 1){
							versionParts[0] = versionParts[0].substring(len - 1);
						}
						for(int i = 0; i < clientAppVersion.length; i++){
							try{
								clientAppVersion[i] = Integer.valueOf(versionParts[i]);
							}
							catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Holds the class name of the activity on screen; null is handled as no activity
				// running.
				String currentActivity = Navigator.getCurrentActivity();
				log.info("Current activity: " + currentActivity);

				if(currentActivity == null){
					//start new activity
		            if(Utils.getBoolPreference(AccessoryProviderService.this, "autostartPreference", true)){
		            	// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
		            	// context; the autostart preference defaults to true when unset.
		            	Intent i = new Intent(AccessoryProviderService.this, MainActivity.class);
		            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	startActivity(i);
		            }
				}
				else {
					// For the five listed activities, the app task is brought to the front and the
					// observer is told the watch app started; any other class name starts
					// MainActivity as a new task.
					if( currentActivity.compareTo(MainActivity.class.getName()) == 0){
						moveToFront();
				        if(app != null){
					        MainActivityObserver observer = app.getMainActivityObserver();
					        if(observer != null){
					        	observer.onConsumerApplicationStarted();
					        }
				        }
					}
					else if( currentActivity.compareTo(SettingsActivity.class.getName()) == 0){
						moveToFront();
				        if(app != null){
					        MainActivityObserver observer = app.getMainActivityObserver();
					        if(observer != null){
					        	observer.onConsumerApplicationStarted();
					        }
				        }
					}
					else if( currentActivity.compareTo(ScriptActivity.class.getName()) == 0){
						moveToFront();
				        if(app != null){
					        MainActivityObserver observer = app.getMainActivityObserver();
					        if(observer != null){
					        	observer.onConsumerApplicationStarted();
					        }
				        }
					}
					else if( currentActivity.compareTo(RoutesActivity.class.getName()) == 0){
						moveToFront();
				        if(app != null){
					        MainActivityObserver observer = app.getMainActivityObserver();
					        if(observer != null){
					        	observer.onConsumerApplicationStarted();
					        }
				        }
					}
					else if( currentActivity.compareTo(SplashActivity.class.getName()) == 0){
						moveToFront();
				        if(app != null){
					        MainActivityObserver observer = app.getMainActivityObserver();
					        if(observer != null){
					        	observer.onConsumerApplicationStarted();
					        }
						}
					}
					else{
		            	Intent i = new Intent(AccessoryProviderService.this, MainActivity.class);
		            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	startActivity(i);
					}
				}
			}
	        else if(dt.id.compareTo(MainActivityObserver.Commands.stopApplicationCommand.toString()) == 0){
				// stop app on mobile
				log.info("Stop application");

		        if(app != null){
			        MainActivityObserver observer = app.getMainActivityObserver();
			        if(observer != null)
			        	observer.onConsumerApplicationStopped();
		        }
	        }
	        else if(dt.id.compareTo(MainActivityObserver.Commands.screenInfoCommand.toString()) == 0){
				if(app != null){
					int width = 0;
					int height = 0;

					try {
						width = Integer.valueOf(dt.data);
						height = Integer.valueOf(dt.data2);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
			        MainActivityObserver observer = app.getMainActivityObserver();
			        if(observer != null)
			        	observer.onScreenInfoReceived(width,height);
		        }
			}
	        else if(dt.id.compareTo(MainActivityObserver.Commands.themeInfoCommand.toString()) == 0){
				if(app != null){
					// dt.data is an index into ThemeMode.values(); a value that is not a number or
					// out of range is caught and yellow stays.
					MainActivityObserver.ThemeMode mode = MainActivityObserver.ThemeMode.themeModeYellow;

					try {
						int i = Integer.valueOf(dt.data);
						mode = MainActivityObserver.ThemeMode.values()[i];
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
			        MainActivityObserver observer = app.getMainActivityObserver();
			        if(observer != null)
			        	observer.onThemeModeChanged(mode);
		        }
			}
	        else if(dt.id.compareTo(MainActivityObserver.Commands.mapZoomInCommand.toString()) == 0){
				if(app != null){
			        MainActivityObserver observer = app.getMainActivityObserver();
			        if(observer != null)
			        	observer.onMapZoomIn();
		        }
			}
	        else if(dt.id.compareTo(MainActivityObserver.Commands.mapZoomOutCommand.toString()) == 0){
				if(app != null){
			        MainActivityObserver observer = app.getMainActivityObserver();
			        if(observer != null)
			        	observer.onMapZoomOut();
		        }
			}
	        else if(dt.id.compareTo(MainActivityObserver.Commands.appVisibilityCommand.toString()) == 0){
				if(app != null){
					boolean visible = true;

					// Any value other than exactly "visible" is handled as hidden.
					if(dt.data.compareTo("visible") != 0)
						visible = false;

			        MainActivityObserver observer = app.getMainActivityObserver();
			        if(observer != null)
			        	observer.onConsumerApplicationVisibilityChanged(visible);
		        }
			}
	        else if(dt.id.compareTo(MainActivityObserver.Commands.mapDataSentCommand.toString()) == 0){
				// Clears this socket's busy flag so the next map image can go out. dt.data is read
				// as a millisecond timestamp; for example t1 = 1000 and t2 = 1350 logs 350 ms.
				setMapDataSending(false);
	        	try {
					long t1 = Long.valueOf(dt.data);
					long t2 = System.currentTimeMillis();
					long period = t2 - t1;
					log.info("Map data sent in: " + period + " ms");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
	    }

	    @Override
	    protected void onServiceConnectionLost(int reason) {
            // Removes this socket, clears the stored model name, tells the observer the watch app
            // stopped and the device disconnected, then rebuilds the notification from the
            // remaining sockets.
            log.error("onServiceConnectionLost: " + this + ", error: "+ reason);

            if (connectionMap != null) {
            	connectionMap.remove(connectionId);
                log.info("Connection removed: " + getConnectedPeerAgent().getAppName());
                log.info("Connection count: " + connectionMap.size());
                Navigator.setModelName("");

		        Navigator app = (Navigator)getApplication();
		        if(app != null){
			        MainActivityObserver observer = app.getMainActivityObserver();
			        if(observer != null){
			        	observer.onConsumerApplicationStopped();
			        	// Passes the product id of the lost watch, or an empty string when the
			        	// peer agent or its accessory is unavailable.
			        	observer.onWearableDeviceDisconnected(getConnectedPeerAgent() != null
			        			&& getConnectedPeerAgent().getAccessory() != null
			        			? getConnectedPeerAgent().getAccessory().getProductId() : "");
			        }
		        }

                // The text is the connected-to string followed by " • id" for each remaining
                // socket, so two sockets give two bullet parts.
                if(connectionMap.size() > 0){
                    String notificationText = getText(R.string.notification_connected_to).toString();
                    for(AccessoryProviderServiceConnection c : connectionMap.values())
                        notificationText += " \u2022 " + c.getConnectedPeerAgent().getAccessory().getProductId();
        			updateNotification(getText(R.string.notification_status_connected),
        					Html.fromHtml(notificationText), null, false);

                }
                else {
        			updateNotification(getText(R.string.app_name),
        					getText(R.string.notification_waiting), null, false);
                }
            }
            else {
                updateNotification(getText(R.string.app_name),
                        getText(R.string.notification_waiting), null, false);
			}
	    }

	}

	/**
	 * Order matters: the logger is created first because every step logs, and clientAppVersion is
	 * set before any command can arrive. Callbacks that fire before the sender handler exists find
	 * accessoryDataSender null and skip the send.
	 */
	public void onCreate() {
		super.onCreate();
		log = Logger.getLogger(AccessoryProviderService.class);
		log.info("onCreate");
        sendingFilePath = "";
        isNotificationUpdated = false;
        clientAppVersion = new int[]{0,0,0};

        Navigator app = (Navigator)getApplication();
        locationService = app.getLocationService();
        // Registers as a LocationServiceObserver; every callback of that interface here has an
        // empty body.
        locationService.addObserver(this);

        SA mAccessory = new SA();
        // If an initialize call throws, stopSelf is requested, but onCreate still continues with
        // the rest of the setup.
        try {
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
            stopSelf();
        } catch (Exception e1) {
            e1.printStackTrace();
            stopSelf();
        }
        SAft mFt = new SAft();
        try {
            mFt.initialize(this);
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
            stopSelf();
        } catch (Exception e1) {
            e1.printStackTrace();
            stopSelf();
        }
        // On completion the transfer id is matched against each socket; the matching socket's slot
        // is freed and the file name recorded so sendFile will not resend it. The error code is
        // only logged; the name is recorded whatever its value.
        fileTransfer = new SAFileTransfer(AccessoryProviderService.this, new SAFileTransfer.EventListener() {
            @Override
            public void onProgressChanged(int transId, int progress) {
            	log.info("onProgressChanged");
            }

            @Override
            public void onTransferCompleted(int id, String fileName, int error) {
            	log.info("onTransferCompleted: " + fileName + ", error: " + error);
            	if(connectionMap == null)
            		return;

            	for(int key : new ArrayList<>(connectionMap.keySet())){
                	AccessoryProviderServiceConnection connection = connectionMap.get(key);
                	if(connection != null && id == connection.getFileTransferId()){
	                	connection.setFileTransferId(-1);
	                	if(fileName != null)
	                		connection.addFileSent(fileName);

	                	break;
                	}
            	}
            }

            @Override
            public void onTransferRequested(int transId, String fileName) {
            }

			@Override
			public void onCancelAllCompleted(int transId) {
				log.info("onCancelAllCompleted: " + transId);
            	if(connectionMap == null)
            		return;

            	for(int key : new ArrayList<>(connectionMap.keySet())){
                	AccessoryProviderServiceConnection connection = connectionMap.get(key);
                	if(connection != null){
                		connection.setFileTransferId(-1);
                	}
            	}
			}
        });

		observer =  new AccessoryProviderServiceObserver() {

			@Override
			public void onClosed() {
				log.info("onClosed");
				clearFiles();
				closeConnection();
				stopSelf();
			}

			@Override
			public void onMapImageReady(String image, MapType mapType) {
				log.info("onMapImageReady");

				// Fields are "0", the image, the map type and the current time in milliseconds.
				String cmd = new AccessoryData(Commands.mapDataCommand.toString(),"0",
						image, mapType.toString(),String.valueOf(System.currentTimeMillis())).toJson();
				// Uses sendMapData rather than sendData, so a new image is dropped for any watch
				// still busy with the previous one.
				sendMapData(cmd.getBytes());
			}
			@Override
			public void onInstructionReady(String instruction, String maneuver, String stepNumber) {
				log.info("onInstructionReady: " + instruction);

				String cmd = new AccessoryData(Commands.instructionCommand.toString(), "0",
						instruction, maneuver, stepNumber).toJson();
				sendData(cmd.getBytes());
				log.info("Json: " + cmd);
			}

			@Override
			public void onNewManeuver(String instruction, String maneuver){
				log.info("onNewManeuver: " + instruction + ", " + maneuver);

				String cmd = new AccessoryData(Commands.maneuverCommand.toString(), "0",
						instruction, maneuver).toJson();
				sendData(cmd.getBytes());
				log.info("Json: " + cmd);
			}

			@Override
			public void onNewDistances(String distance, String instructions) {
				log.info("onNewDistances: " + distance + ", " + instructions);

				String cmd = new AccessoryData(Commands.distancesCommand.toString(), "0",
						distance, instructions).toJson();
				sendData(cmd.getBytes());
				log.info("Json: " + cmd);
			}

			@Override
			public void onNewManeuverAndDistancesReady(String instruction, String maneuver,
					String totalDistanceLeft, String stepDistanceLeft, String arrivalTime, String totalPercentLeft, String stepPercentLeft) {
				log.info("onNewManeuverAndDistancesReady: " + instruction + ", " + maneuver
						+ ", " + totalDistanceLeft + ", " + arrivalTime + ", " + stepDistanceLeft);

				// Uses the same maneuverCommand id as onNewManeuver, with remaining distances,
				// arrival time and percentages appended.
				String cmd = new AccessoryData(Commands.maneuverCommand.toString(), "0",
						instruction, maneuver, totalDistanceLeft, stepDistanceLeft, arrivalTime, totalPercentLeft, stepPercentLeft).toJson();
				sendData(cmd.getBytes());
				log.info("Json: " + cmd);
			}

			@Override
			public void onNavigationStarted(String ttsEngine) {
				log.info("onNavigationStarted");

				String cmd = new AccessoryData(Commands.startCommand.toString(), "0",
						ttsEngine).toJson();
				sendData(cmd.getBytes());
				log.info("Json: " + cmd);

                // Ensures the service is in the foreground once navigation starts; does nothing if
                // the notification is already shown.
                startForeground();
			}

			@Override
			public void onNavigationStopped(boolean normalEnd) {
				log.info("onNavigationStopped");

				String cmd = new AccessoryData(Commands.stopCommand.toString(), "0",
						String.valueOf(normalEnd)).toJson();
				sendData(cmd.getBytes());
				// Clears the sent-file lists, so voice files with the same names are transferred
				// again on the next route.
				clearFiles();
				log.info("Json: " + cmd);

		        if(connectionMap != null){
		            if(connectionMap.size() > 0){
		                String notificationText = getText(R.string.notification_connected_to).toString();
		                for(AccessoryProviderServiceConnection c : connectionMap.values())
		                    notificationText += " \u2022 " + c.getConnectedPeerAgent().getAccessory().getProductId();
	        			updateNotification(getText(R.string.notification_status_connected),
	        					Html.fromHtml(notificationText), null, false);
		            }
		            else {
	        			updateNotification(getText(R.string.app_name),
	        					getText(R.string.notification_waiting), null, false);
		            }
		        }
		        else {
        			updateNotification(getText(R.string.app_name),
        					getText(R.string.notification_waiting), null, false);
		        }
			}

			@Override
			public void onNavigationPaused() {
				log.info("onNavigationPaused");
				String cmd = new AccessoryData(Commands.pauseCommand.toString(), "0",
						"").toJson();
				sendData(cmd.getBytes());
				log.info("Json: " + cmd);
			}

			@Override
			public void onNavigationOutOfRoute() {
				log.info("onNavigationOutOfRoute");
				// Clears the sent-file lists before sending, so files with the same paths are
				// transferred again after rerouting.
				clearFiles();
				String cmd = new AccessoryData(Commands.outOfRouteCommand.toString(), "0",
						"").toJson();
				sendData(cmd.getBytes());
				log.info("Json: " + cmd);
			}

			@Override
			public void onGpxOutOfRoute() {
				log.info("onGpxOutOfRoute");
				String cmd = new AccessoryData(Commands.outOfRouteGpxCommand.toString(), "0",
						"").toJson();
				sendData(cmd.getBytes());
				log.info("Json: " + cmd);
			}

			@Override
			public boolean onNavigationVoiceInstructionReady(String path) {
				log.info("onNavigationVoiceInstructionReady");
				// A null path cancels all transfers and returns false; otherwise the result is
				// sendFile's, true whenever connections exist and the path is non-empty.
				if(path == null){
					log.info("All file transfers cancelled");
					cancelAllFileTransfers();
					return false;
				}

				return sendFile(path);
			}

			@Override
			public void onNotificationDataReady( String maneuverInstruction,
					  String maneuverType
					, String totalDistanceLeft
					, String distanceToNextPoint
					, String arrivalTime) {
				// Example: total "5 km" and arrival "10:30" give "‣ total_left  5 km      •
				// arrive_at  10:30"; with only an arrival time the spacing before the bullet is
				// omitted. When both are empty, the app name follows the triangle.
				String title = "";
				String totalPart = "";
				String arrivalPart = "";

				log.info("onNotificationDataReady");

				if(totalDistanceLeft != null && totalDistanceLeft.length() > 0)
					totalPart = "\u2023 " + getText(R.string.total_left) + "  " + totalDistanceLeft;
				if(arrivalTime != null && arrivalTime.length() > 0){
					if(totalPart.length() > 0)
						arrivalPart = "      \u2022";
					else
						arrivalPart = "\u2022";
					arrivalPart += " " + getText(R.string.arrive_at) + "  " + arrivalTime;
				}


				title = totalPart + arrivalPart;

				if(title.length() == 0)
					title = "\u2023 " + getText(R.string.app_name).toString();

				Spanned notificationTitle = Html.fromHtml(title);
				Spanned notificationText = Html.fromHtml(maneuverInstruction);
				// The maneuver type goes in as the unit argument, and showStop is true only for
				// this route notification.
				updateNotification(notificationTitle, notificationText, maneuverType, true);
			}
			@Override
			public void onNoInternet() {
				log.info("onNoInternet");
				String cmd = new AccessoryData(Commands.noInternetCommand.toString(), "0",
				"").toJson();
				sendData(cmd.getBytes());
			}

			@Override
			public void onConfigChanged(Map<String,String> config) {
				log.info("onConfigChanged");

				// Examples: {3,8,x} returns, {3,9,0} and {4,0,0} pass. The starting {0,0,0} also
				// returns, so nothing is sent before a startApplication command reports a version.
				if(clientAppVersion[0] < 3)
					return;
				if(clientAppVersion[0] == 3 && clientAppVersion[1] < 9)
					return;

				if(config != null && config.size() > 0){
					// Values are taken in the map's iteration order, and only the first four are
					// sent; any further entries are dropped.
					List<String> list = new ArrayList<>(config.values());

					AccessoryData adata = null;

					// The size cases do not overlap, so exactly one branch runs and adata is set
					// for any non-empty map.
					if(config.size() == 1)
						adata = new AccessoryData(Commands.configCommand.toString(), "0", list.get(0));
					else if(config.size() == 2)
						adata = new AccessoryData(Commands.configCommand.toString(), "0", list.get(0), list.get(1));
					if(config.size() == 3)
						adata = new AccessoryData(Commands.configCommand.toString(), "0", list.get(0), list.get(1), list.get(2));
					if(config.size() >= 4)
						adata = new AccessoryData(Commands.configCommand.toString(), "0", list.get(0), list.get(1), list.get(2), list.get(3));

					String cmd = adata.toJson();
					sendData(cmd.getBytes());
				}
			}
		};

		app.addAccessoryProviderServiceObserver(observer);

        // create a background thread for data sender
        accessoryDataSenderThread = new HandlerThread("AccessoryProviderServiceThread");
        accessoryDataSenderThread.start();

	    // Get the Looper from the Thread
        accessoryDataSenderLooper = accessoryDataSenderThread.getLooper();

        // getLooper returns null if the thread is not alive; the handler then stays null and
        // sendData and sendMapData post nothing.
        if(accessoryDataSenderLooper != null)
            accessoryDataSender = new Handler(accessoryDataSenderLooper);

        // On first creation connectionMap is null, so the waiting notification is shown, which
        // also puts the service in the foreground through updateNotification.
        if(connectionMap == null || connectionMap.size() == 0){
			if(!isNotificationUpdated){
                log.info("onCreate: notification first update");
                updateNotification(getText(R.string.app_name),
                        getText(R.string.notification_waiting), null, false);
            }
		}
    }

	public IBinder onBind(Intent intent) {
        log.info("onBind");
        return binder;
    }

    /**
     * Handles the intent's payload first, then returns whatever SAAgent's onStartCommand returns.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
    	doOnStartCommand(intent);
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // The maximum payload is only logged; every request is accepted without any check.
        int maxAllowedSize = peerAgent.getMaxAllowedDataSize();
        log.info("onServiceConnectionRequested: " + peerAgent + " max payload: " + maxAllowedSize);
        acceptServiceConnectionRequest(peerAgent);
	}

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result){
        log.info("onFindPeerAgentResponse: " + result);
    }

	@Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        log.info("onServiceConnectionResponse: " + socket + ", " + result);

        if (result == SAAgent.CONNECTION_SUCCESS) {
            if(socket != null){
               	int cid;

               	// This cast relies on the socket class passed to the superclass constructor.
               	AccessoryProviderServiceConnection connection = (AccessoryProviderServiceConnection)socket;

               	if(connectionMap == null)
               		connectionMap = new HashMap<Integer, AccessoryProviderServiceConnection>();

                // The id starts from the low 8 bits of the clock; for example, a time of 1000 ms
                // gives 1000 & 255 = 232. An id that another watch holds is passed over, so each
                // socket has its own key in connectionMap, and onReceive and
                // onServiceConnectionLost use it to find this socket again.
                cid = (int) (System.currentTimeMillis() & 255);
                while (connectionMap.containsKey(cid)) cid++;
                connection.connectionId = cid;
       	    	connectionMap.put(cid, connection);

                log.info("Connection to app: " + connection.getConnectedPeerAgent().getAppName() + ", peer id: " + connection.getConnectedPeerAgent().getPeerId());
                log.info("Connection count: " + connectionMap.size());

       	    	// Reports the watch product id to analytics; logAnalyticsData sends it at most
       	    	// while its preference is unset.
       	    	logAnalyticsData(connection.getConnectedPeerAgent().getAccessory().getProductId());

                String notificationText = getText(R.string.notification_connected_to).toString();
                for(AccessoryProviderServiceConnection c : connectionMap.values())
                    notificationText += " \u2022 " + c.getConnectedPeerAgent().getAccessory().getProductId();
    			updateNotification(getText(R.string.notification_status_connected),
    					Html.fromHtml(notificationText), null, false);

               	// The global model name always reflects the most recently connected watch.
               	Navigator.setModelName(connection.getConnectedPeerAgent().getAccessory().getProductId());

		        Navigator app = (Navigator)getApplication();
		        if(app != null){
			        MainActivityObserver observer = app.getMainActivityObserver();
			        if(observer != null)
			        	observer.onWearableDeviceConnected(connection.getConnectedPeerAgent().getAccessory().getProductId());
		        }
            }
            else {
            	log.error("Connection is null");
            }
        } else if (result == SAAgent.CONNECTION_ALREADY_EXIST) {
            // connection already exists
            log.error("Connection already exists");

            // An existing connection is not added to connectionMap again; only the model name and
            // the observer are refreshed.
            if(socket != null){
               	AccessoryProviderServiceConnection connection = (AccessoryProviderServiceConnection)socket;
               	Navigator.setModelName(connection.getConnectedPeerAgent().getAccessory().getProductId());

		        Navigator app = (Navigator)getApplication();
		        if(app != null){
			        MainActivityObserver observer = app.getMainActivityObserver();
			        if(observer != null)
			        	observer.onWearableDeviceConnected(connection.getConnectedPeerAgent().getAccessory().getProductId());
		        }
		    }
        } else {
            log.error("Connection error: " + result);
        }
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
        // log is null until onCreate runs, hence the check before logging.
        if(log != null){
            if(errorMessage != null)
                log.info("onError: " + errorMessage + ", " + errorCode);
            else
                log.info("onError: " + errorCode);
        }
    }

	@Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        log.info("onPeerAgentUpdated: " + result);
	}

	/**
	 * Queues one write per open socket on the sender thread and returns true whenever sockets and
	 * data exist, even if no handler is there to post to. A failed write is only printed on the
	 * sender thread; the caller never learns of it.
	 */
	private boolean sendData(final byte[] data){
		if(connectionMap == null || connectionMap.size() == 0)
			return false;

    	if(data == null || data.length == 0)
    		return false;

       	log.info("sendData, size: " + data.length);

       	for(int key : new ArrayList<>(connectionMap.keySet())){
        	final AccessoryProviderServiceConnection connection = connectionMap.get(key);

    	   	if(accessoryDataSender != null && connection != null){
    	   		accessoryDataSender.post(new Runnable() {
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
       	}

       	return true;
	}

	/**
	 * Like sendData, but the busy check runs on the sender thread when the write is due. The flag
	 * is set only when the callback is supported, so watches without it receive every image.
	 */
	private boolean sendMapData(final byte[] data){
		if(connectionMap == null || connectionMap.size() == 0)
			return false;

    	if(data == null || data.length == 0)
    		return false;

       	log.info("sendMapData, size: " + data.length);

       	for(int key : new ArrayList<>(connectionMap.keySet())){
        	final AccessoryProviderServiceConnection connection = connectionMap.get(key);

    	   	if(accessoryDataSender != null && connection != null){
    	   		accessoryDataSender.post(new Runnable() {
	        	   @Override
	        	   public void run() {
	        		   if(!connection.isMapDataSending()){
	        			   if(connection.isDataSendCallbackSupported()) 
	        				   connection.setMapDataSending(true);
						   try {
							   connection.send(accessoryChannelId, data);
						   } catch (Exception e) {
							   e.printStackTrace();
						   }
	        		   }
	        	   }
	           });
		   	}
       	}

       	return true;
	}

	/**
	 * Starts a transfer to each socket that has no transfer pending and has not received this
	 * file. Example: with watch A idle and watch B busy, only A gets the file; B gets it only if a
	 * later call finds it idle. Returns true whenever sockets exist and the name is non-empty.
	 */
	public boolean sendFile(String fn){
		log.info("sendFile: " + fn);

		if(connectionMap == null || connectionMap.size() == 0)
			return false;

    	if(fn == null || fn.length() == 0)
    		return false;

       	for(int key : new ArrayList<>(connectionMap.keySet())){
        	AccessoryProviderServiceConnection connection = connectionMap.get(key);

        	if(fileTransfer != null && connection != null){
        		if(connection.getFileTransferId() == -1){
        			if(!connection.isFileAlreadySent(fn)){
    	        	   	int tid = -1;
        	        	try {
        	        		// The returned transfer id is stored so onTransferCompleted can find
        	        		// this socket again.
        	        		tid = fileTransfer.send(connection.getConnectedPeerAgent(), fn);
    	        			log.info("Sending new file id: " + tid);
    	        			connection.setFileTransferId(tid);
    	        		} catch (Exception e) {
    	        			log.info("Sending file exception! " + e.getMessage());
							e.printStackTrace();
    	        			if(tid == -1)
    	        				cancelFileTransfer(tid);
    	                	// Any failure resets the slot to -1, so a later call can try again.
    	                	connection.setFileTransferId(-1);
    	                }
        			}
        			else{
        				log.info("File already sent");
    	        	}
        		}
        		else {
        			log.info("Transfer already pending");
            	}
        	}
       	}

       	return true;
	}
    public void cancelFileTransfer(int id){
    	log.info("cancelFileTransfer: " + id);
        try {
        	if(fileTransfer != null)
        		fileTransfer.cancel(id);
		} catch (Exception e) {
			e.printStackTrace();
        }
    }
    /**
     * Completion arrives through onCancelAllCompleted, which frees every socket's transfer slot.
     */
    public void cancelAllFileTransfers(){
        try {
			fileTransfer.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
        }
    }
    /**
     * Closes every socket and empties connectionMap; a later onServiceConnectionLost then removes
     * a key that is no longer there.
     */
    public void closeConnection()
    {
		log.info("closeConnection");
    	if(connectionMap == null || connectionMap.size() == 0)
    		return;

       	for(int key : new ArrayList<>(connectionMap.keySet())){
    		AccessoryProviderServiceConnection connection = connectionMap.get(key);
    		if(connection != null)
    			connection.close();
    	}

       	connectionMap.clear();
   	}

	/**
	 * Resets the per-socket sent-file lists so later sendFile calls transfer those names again.
	 */
	private void clearFiles() {
		sendingFilePath = "";

		if(connectionMap != null) {
        	for(int key : new ArrayList<>(connectionMap.keySet())){
        		AccessoryProviderServiceConnection connection = connectionMap.get(key);
        		if(connection != null)
        			connection.clearFilesSent();
        	}
        }
	}

	/**
	 * Moves to the front every running task whose base activity's short string contains the app
	 * package name, with MOVE_TASK_WITH_HOME.
	 */
	private void moveToFront() {
		log.info("moveToFront");
		ActivityManager mngr = (ActivityManager) getSystemService( ACTIVITY_SERVICE );

		List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

		 for (int i = 0; i < taskList.size(); i++) {
		  log.info("Application executed : " + taskList.get(i).baseActivity.toShortString() + "\t\t ID: " 
			 + taskList.get(i).id + "");
		 	if (taskList.get(i).baseActivity.toShortString().indexOf("com.selmeza.navigator") > -1) {
		 	 mngr.moveTaskToFront(taskList.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
	        }
		 }
	}


    /**
     * Calls startForeground first so the flag is set, then rebuilds the notification through
     * NotificationsManager and reposts it under the same id. Any exception is printed and the
     * notification stays as it was.
     */
    private void updateNotification(CharSequence title, CharSequence text, String unit, boolean showStop) {
    	log.info("updateNotification, title: " + title + ", text: " + text);

    	try {
            startForeground();
            if(isNotificationShown){
                NotificationsManager.updateNotification(this, title, text, unit, showStop);
	            Notification notification = NotificationsManager.getNotification(this);
	            startForeground(NotificationsManager.getNotificationId(), notification);
	            isNotificationUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void startForeground(){
		log.info("startForeground: " + isNotificationShown);

		// Only the first call posts the notification; later calls just log.
		if(!isNotificationShown){
	        Notification notification = NotificationsManager.getNotification(this);
	    	startForeground(NotificationsManager.getNotificationId(), notification);
	    	isNotificationShown = true;
	    }
	}
	private void stopForeground(){
		log.info("stopForeground: " + isNotificationShown);

		if(isNotificationShown){
			stopForeground(true);
			isNotificationShown = false;
    	}
	}

	/**
	 * Teardown order: unregister the observer, leave the foreground, destroy the notification,
	 * cancel transfers, stop observing locations, then discard queued writes and quit the sender
	 * thread before super.onDestroy.
	 */
	@Override
    public void onDestroy() {

		log.info("onDestroy");

        Navigator app = (Navigator)getApplication();

        if(observer != null)
        	app.removeAccessoryProviderServiceObserver(observer);

        stopForeground();
        NotificationsManager.destroyNotification(this);
        cancelAllFileTransfers();
        if(locationService != null)
        	locationService.removeObserver(this);
        if(accessoryDataSender != null)
            accessoryDataSender.removeCallbacksAndMessages(null);
        if(accessoryDataSenderThread != null)
            accessoryDataSenderThread.quit();

        super.onDestroy();

        if(app != null){
            // When the consumer side is already closed and the app is not in multi-window mode,
            // the process is killed; otherwise only the provider-closed flag is set.
            if(app.isAccessoryConsumerClosed()){
            	if(!app.isInMultiWindowMode()){
		            log.warn("killing process...");
            		android.os.Process.killProcess(android.os.Process.myPid());
            	}
            }
            else {
	            app.setAccessoryProviderClosed(true);
            }
        }
	}

    /**
     * The intent may carry a location result, an activity-recognition result or a geofence event;
     * each one found is passed to the matching LocationService.triggerObserver overload.
     */
    private void doOnStartCommand(Intent intent) {
        log.info("onStartCommand");

        if(connectionMap == null || connectionMap.size() == 0){
			if(!isNotificationUpdated){
                log.info("onStartCommand: notification first update");
                updateNotification(getText(R.string.app_name),
                        getText(R.string.notification_waiting), null, false);
            }
		}

        if(locationService != null){
        	if(LocationResult.hasResult(intent)){
        		LocationResult result = LocationResult.extractResult(intent);
        		if(result != null){
        			Location location = result.getLastLocation();
            		if(location != null)
            			locationService.triggerObserver(location);
        		}
        	}
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                if(result != null){
                    DetectedActivity a = result.getMostProbableActivity();
                	locationService.triggerObserver(a);
                }
            }
        }

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        if(event != null) {
	        // Error code 1000 is forwarded as triggerObserver(null, 1000), and the method returns
	        // without reading triggering geofences.
	        if(event.getErrorCode() == 1000){
	            locationService.triggerObserver(null, 1000);
	            return;
	        }
        	List<Geofence> triggeredList = event.getTriggeringGeofences();
        	if(triggeredList != null && locationService != null){
	        	int transition = event.getGeofenceTransition();
				locationService.triggerObserver(triggeredList, transition);
            }
        }
    }

	/**
	 * Each LocationServiceObserver callback below has an empty body; this service takes no action
	 * on any of them.
	 */
	@Override
	public void onLocationReceivingStarted() {
	}
	@Override
	public void onLocationReceivingFinished(Location location, Exception e){
	}
	@Override
	public void onStreetViewImageReceivingStarted() {
	}
	@Override
	public void onStreetViewImageReceivingFinished(String imageFile) {
	}
	@Override
	public void onRouteReceivingStarted() {
	}
	@Override
	public void onRouteReceivingFinished(RouteV2 route) {
	}
	@Override
	public void onLocationUpdated(Location location, boolean mapMode) {
	}
	@Override
	public void onBearingUpdated(float initialBearing) {
	}
	@Override
	public void onAddressReceivingStarted() {
	}
	@Override
	public void onAddressReceivingFinished(String address, Location location, Exception e) {
	}
	@Override
	public void onPlaceLocationReceivingStarted() {
	}
	@Override
	public void onPlaceLocationReceivingFinished( Location loc) {
	}
	@Override
	public void onPlaceDetailsReceivingStarted() {
	}
	@Override
	public void onPlaceDetailsReceivingFinished(
	        LocationService.PlaceDetails detailsResult,
	        LatLng placeLocation,
	        String queryResult) {
	}
	@Override
	public void onPlaceImageReceivingStarted() {
	}
	@Override
	public void onPlaceImageReceivingFinished(Bitmap bmp, List<String> imgRefs) {
	}

	@Override
	public void onPlacesNearbyReceivingStarted() {
	}
	@Override
	public void onPlacesNearbyReceivingFinished(
			ArrayList<com.selmeza.navigator.location.LocationService.PlaceDetails> list,
			String query) {
	}

    @Override
    public void onActivityUpdated(DetectedActivity a) {
    }

	@Override
	public void onNewInstructions(List<Geofence> triggeringGeofences, int transition) {
	}

	/**
	 * Sends one analytics event with the phone model and the watch product id, only when Settings
	 * allows it and the preference is unset; setting the preference afterwards makes later
	 * connections skip the event.
	 */
	private void logAnalyticsData(String deviceInfo){
		if(!Settings.enableGoogleAnal){
			log.info("logAnalyticsData disabled");
			return;
		}

		log.info("logAnalyticsData enabled");

        if(!Utils.getBoolPreference(this, "analReportSentPreference", false)){
	       	String sendString = Build.MODEL + " - " + deviceInfo;
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

			if(mFirebaseAnalytics != null){
			    Bundle bundle = new Bundle();
			    bundle.putString("device_name", sendString);
				mFirebaseAnalytics.logEvent("navigator_companion_info", bundle);
                log.info("Google Analytics device info sent");
                Utils.putBoolPreference(this, "analReportSentPreference", true);
			}
        }
	}
}
