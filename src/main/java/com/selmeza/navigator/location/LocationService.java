package com.selmeza.navigator.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.DayOfWeek;
import com.google.android.libraries.places.api.model.Period;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TimeOfWeek;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Map3rdPartyEngine;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Settings;
import com.selmeza.navigator.location.RouteV2.Step;
import com.selmeza.navigator.location.RouteV2.TextValue;
import com.selmeza.navigator.location.RouteV2.Variant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the Play services LocationListener and SensorEventListener so that an instance can be
 * registered directly for location and orientation callbacks; both kinds of callback are forwarded
 * to the observers.
 */
public class LocationService implements LocationListener, SensorEventListener {

	private static final String logTag = "LocationService";
	/**
	 * Coordinates of the made-up Location returned by getCurrentLocation when neither the fused
	 * client nor the cache has a position, and stored by setLastKnownLocation(null).
	 */
	public static final double fallbackLatitude = 51.5088;
	public static final double fallbackLongitude = 0.0;
	private Context context;
	private Logger log;
	/**
	 * Observers in the order they were added; addObserver keeps the entries distinct by equals.
	 * Every notification loop iterates this list directly on the thread that delivers the result.
	 */
	private List<LocationServiceObserver> observerList;
	/**
	 * These three clients come from the context in the constructor; their calls are still gated on
	 * googleClient wherever the methods check it.
	 */
	private FusedLocationProviderClient locationClient;
	private GeofencingClient geofencingClient;
	private ActivityRecognitionClient activityRecognitionClient;	
	/**
	 * Multiplied by 1000 to give milliseconds for both the location interval and the
	 * activity-recognition interval; default 3 seconds.
	 */
	private int refreshRateInSeconds;
	/**
	 * Radius of each circular geofence built by createGeoFences, in metres as the Geofence builder
	 * takes it; default 20.
	 */
	private float geoFenceRadius;
    /**
     * Null until setGoogleApiClient; its connection state gates update requests, geofence calls,
     * place-detail fetches and the test-mode feeds.
     */
    private GoogleApiClient googleClient;
    private PlacesClient placesClient;
    /**
     * True while a Places fetch from either getPlaceDetails overload, or the photo fetch that
     * follows, is in flight; a new place request is refused while it is set, and every success,
     * failure and cancel listener clears it.
     */
    private boolean isPlaceLocationPending;
    /**
     * Token of the Places fetch in flight, replaced for each request and nulled when it ends;
     * placeLocationDownloadCancel and the photo watchdog cancel through it.
     */
    private CancellationTokenSource cancellationToken;
	private AsyncTask<String, Void, LatLng> placeLocationDownloader;	
	/**
	 * The route, street-view and nearby-place downloaders each keep their latest task here so that
	 * a second request can see one still running and be refused.
	 */
	private AsyncTask<Object, Void, RouteV2> routeDownloader;
	private AsyncTask<Object, Void, String> streetViewImageDownloader;
	private AsyncTask<Object, Void, ArrayList<PlaceDetails>> placesNearbyDownloader;
	private AsyncTask<String, Void, PlaceDetails> placeDetailsDownloader;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    /**
     * Last azimuth passed to onSensorChanged, compared against the next reading; stopUpdates sets
     * it back to 0.
     */
    private float lastBearing;

    private int resultCode;
    /**
     * Value 0 selects the first API key in the manifest meta-data and 1 the second; any other
     * value sends requests with no key. googleMapsKeyIndex serves directions and text search,
     * streetViewKeyIndex the street-view image.
     */
    private int googleMapsKeyIndex;
    private int streetViewKeyIndex;

    /**
     * Watchdog that cancels a place photo fetch after 3 seconds; created only when null and
     * cleared again by each photo listener.
     */
    private Handler photoRequestTimer;
    private Runnable photoRequestTimerCallback;

	/**
	 * Last real position seen, or whatever setLastKnownLocation stored; used when the fused client
	 * returns nothing.
	 */
	private Location lastKnownLocation;
	
	/**
	 * Gets the fused location, geofencing and activity-recognition clients at once; the Google API
	 * and Places clients arrive later through setGoogleApiClient, and until then every method that
	 * checks googleClient does nothing or falls back to the cache.
	 */
	public LocationService(Context context) {
	    
		this.context = context;
		this.log = Logger.getLogger(LocationService.class);
		this.observerList = new ArrayList<>(10);

		this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        this.locationClient = LocationServices.getFusedLocationProviderClient(context);
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        this.activityRecognitionClient = ActivityRecognition.getClient(context);
        this.refreshRateInSeconds = 3;
        this.geoFenceRadius = 20f;
        this.googleClient = null;
        this.placesClient = null;
        this.cancellationToken = null;
        this.photoRequestTimer = null;
        this.photoRequestTimerCallback = null;
        this.lastKnownLocation = null;
        this.googleMapsKeyIndex = 0;
        this.streetViewKeyIndex = 0;
        this.isPlaceLocationPending = false;
	}
	
	/**
	 * Either client can be replaced at any time; a null googleClient disables every path that
	 * checks it, and a null placesClient makes both getPlaceDetails overloads fail at once.
	 */
	public void setGoogleApiClient(GoogleApiClient client, PlacesClient placesClient) {
	    this.googleClient = client;
	    this.placesClient = placesClient;
	}
	
	/**
	 * Read only when startUpdates or getLocationRequestType builds a request, so updates already
	 * registered keep their old interval.
	 */
	public void setRefreshRate(int seconds) {
	    this.refreshRateInSeconds = seconds;
	}
	
	/**
	 * Read only by createGeoFences, so fences already registered keep their old radius.
	 */
	public void setGeofenceRadius(float radius) {
	    this.geoFenceRadius = radius;
	}
	
	/**
	 * The linear scan with equals keeps the list free of duplicates; adding the same observer
	 * twice leaves one entry, which is then notified once per event.
	 */
	public void addObserver(LocationServiceObserver obs) {
		boolean isFound = false;
		for (LocationServiceObserver observer : observerList) {
			if (observer.equals(obs)) {
				isFound = true;
				break;
			}
		}
		if (!isFound) {
			observerList.add(obs);
		}
	}
	
	/**
	 * Returns false when the observer was not registered; only the first equal entry is removed,
	 * and addObserver never creates a second.
	 */
	public boolean removeObserver(LocationServiceObserver obs) {
		return observerList.remove(obs);
	}
	
	public void removeAllObservers() {
		observerList.clear();
	}
	
	/**
	 * Registers high-accuracy location updates and activity-recognition updates on the same
	 * PendingIntent, so its receiver gets both kinds of result. Nothing is requested unless the
	 * API client is connected. Example: a refresh rate of 3 gives a 3000 ms interval for both
	 * requests, while location results may arrive as often as every 300 ms.
	 */
	public void startUpdates(PendingIntent pendingIntent) {
	    log.info("startUpdates");
	    if (googleClient != null && googleClient.isConnected() == true) {
            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(refreshRateInSeconds * 1000);
            request.setFastestInterval(300);
            // A missing location permission raises SecurityException; it is only printed, so the
            // activity request below is still attempted.
            try {
                locationClient.requestLocationUpdates(request, pendingIntent);
            }
            catch (SecurityException ex) {
                ex.printStackTrace();
            }
            try {
                activityRecognitionClient.requestActivityUpdates(refreshRateInSeconds * 1000, pendingIntent);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
	    }
	}
	
	/**
	 * Removes both registrations made by startUpdates for this PendingIntent, with no check of the
	 * client connection.
	 */
	public void stopUpdates(PendingIntent pendingIntent) {
	    log.info("stopUpdates");
	    locationClient.removeLocationUpdates(pendingIntent);
	    activityRecognitionClient.removeActivityUpdates(pendingIntent);
	    // With lastBearing at 0, the first orientation reading after a restart is compared against
	    // 0.
	    lastBearing = 0f;
	}

    /**
     * Blocking lookup: Tasks.await holds the calling thread until the last-location task
     * completes, so this overload belongs off the main thread. Preference order is the client's
     * last location, then the cached lastKnownLocation, then a new Location at the fallback
     * coordinates; the fallback is never cached.
     */
    public Location getCurrentLocation() {
        log.info("getCurrentLocation sync");
        Location location = null;
        try {
            // Without an API client the fused client is not asked at all, and the cache or the
            // fallback decides.
            if (googleClient != null) {
                Task<Location> task = locationClient.getLastLocation(); 
                if (task != null) {
                    // Every failure caught below is only logged; location stays null and the
                    // fallbacks apply.
                    Tasks.await(task);
                    location = task.getResult();
                }
            }
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
            log.info("getCurrentLocation failed: " + ex.getMessage());
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
            log.info("getCurrentLocation failed: " + ex.getMessage());
        }
        catch (ExecutionException ex) {
            ex.printStackTrace();
            log.info("getCurrentLocation failed: " + ex.getMessage());
        }
        catch (RuntimeExecutionException ex) {
            ex.printStackTrace();
            log.info("getCurrentLocation failed: " + ex.getMessage());
        }
        
        // getLastLocation can succeed with a null result when the device has no recent position,
        // which also lands here.
        if (location == null && lastKnownLocation != null) {
            location = lastKnownLocation;
        }
        
        if (location == null) {
            location = new Location("Navigator");
            location.setLatitude(fallbackLatitude);
            location.setLongitude(fallbackLongitude);
        }
        else {
            // Only a position from the client or the cache reaches this branch; when it came from
            // the cache the assignment changes nothing.
            lastKnownLocation = location;
        }
        
        return location;
    }
    
    /**
     * Non-blocking lookup with the same preference order as the blocking overload; the callback
     * gets null only when a SecurityException shows that permission is missing. When no task is
     * started, the result is posted through a Handler so the callback runs after this method
     * returns, as it does on the task path.
     */
    public void getCurrentLocation(CurrentLocationCallback callback) {
        log.info("getCurrentLocation async");
        try {
            if (googleClient != null) {
                Task<Location> task = locationClient.getLastLocation(); 
                if (task != null) {
                    // The listener runs when the task completes; the return below stops the method
                    // from also posting the fallback result.
                    task.addOnCompleteListener(new OnCompleteListener<Location>() {

                        @Override
                        public void onComplete(Task<Location> task) {
                            try {
                                log.info("getCurrentLocation async completed");
                                // A task that failed for another reason than a missing permission
                                // (services unavailable) or was cancelled gives no fix, as in the
                                // blocking overload.
                                Location location = (task.isSuccessful() || task.getException() instanceof SecurityException ? task.getResult() : null);
                                
                                // Same chain as the blocking overload: cache first, then the
                                // fallback coordinates, and only a position from the client
                                // refreshes the cache.
                                if (location == null && lastKnownLocation != null) {
                                    location = lastKnownLocation;
                                }
                                else if (location == null) {
                                    location = new Location("Navigator");
                                    location.setLatitude(fallbackLatitude);
                                    location.setLongitude(fallbackLongitude);
                                }
                                else {
                                    lastKnownLocation = location;
                                }
                                
                                if (callback != null) {
                                    callback.onCurrentLocationReceived(location);
                                }
                            }
                            catch(RuntimeExecutionException ex) {
                                ex.printStackTrace();
                                log.info("getCurrentLocation failed: " + ex.getMessage());
                                // Only a security failure gets here, and it reports null rather
                                // than a fallback position. This lets callers tell a missing
                                // permission apart from a missing fix.
                                if (ex.getCause() instanceof SecurityException) {
                                    if (callback != null) {
                                        callback.onCurrentLocationReceived(null);
                                    }
                                }
                            }
                            catch (SecurityException ex) {
                                ex.printStackTrace();
                                log.info("getCurrentLocation failed: " + ex.getMessage());
                                if (callback != null) {
                                    callback.onCurrentLocationReceived(null);
                                }
                            }
                        }
                    });
                    return;
                }
            }
        }
        catch (RuntimeExecutionException ex) {
            ex.printStackTrace();
            log.info("getCurrentLocation failed: " + ex.getMessage());
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
            log.info("getCurrentLocation failed: " + ex.getMessage());
        }
        
        // Reached without an API client, without a task, or after a caught failure; the cache is
        // used without asking the fused client.
        Location location = lastKnownLocation;
        if (location == null) {
            location = new Location("Navigator");
            location.setLatitude(fallbackLatitude);
            location.setLongitude(fallbackLongitude);
        }
        
        final Location finalLocation = location;
        // new Handler() binds to the calling thread's Looper, so the callback runs on that thread
        // once this method has returned; the calling thread therefore needs a Looper.
        Handler handler = new Handler();
        Runnable run = new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onCurrentLocationReceived(finalLocation);
                }
            }
        };
        handler.post(run);
    }
    
    /**
     * The indexes are read inside each download task when its background work begins, so a change
     * affects only requests started afterwards.
     */
    public void setKeyIndexes(int googleMapsKeyIndex, int streetViewKeyIndex) {
        this.googleMapsKeyIndex = googleMapsKeyIndex;
        this.streetViewKeyIndex = streetViewKeyIndex;
    }

    /**
     * A null argument stores a fresh fallback Location rather than clearing the cache, so
     * afterwards every lookup that gets nothing from the client returns the fallback coordinates
     * through the cache branch.
     */
    public void setLastKnownLocation(Location loc) {
        if (loc != null) {
            lastKnownLocation = loc;
        }
        else {
            lastKnownLocation = new Location("Navigator");
            lastKnownLocation.setLatitude(fallbackLatitude);
            lastKnownLocation.setLongitude(fallbackLongitude);
        }
    }
	
    /**
     * Null before any position has been cached or set.
     */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }
    
	/**
	 * Reverse-geocodes one position in the background and hands every observer the address text,
	 * the same location and any exception. A TimeOutTimer cancels the task after 10 seconds, and
	 * cancellation is then reported as a TimeoutException with no text. Each call starts a new
	 * task, with no check for one already running.
	 */
	public void getLocationAddress(final Location loc) {
	    
	    final TimeOutTimer timer = new TimeOutTimer();
	    
		AsyncTask<Location, Void, Pair<Pair<String, Location>, Exception>> locationAddressDownloader = 
				new AsyncTask<Location, Void, Pair<Pair<String, Location>, Exception>>() {
			
			@Override
			protected  Pair<Pair<String, Location>, Exception> doInBackground(Location... params) {				
				// A new Geocoder per run with the device's default locale, so the address text
				// follows the current language.
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());            
				Location loc = params[0];
				List<Address> addresses = null;
		        try {
		            // Asks for at most one result; a geocoder or network failure returns the
		            // location together with the exception and no text.
		            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
		        } 
		        catch (Exception ex) {
		            ex.printStackTrace();
		            return Pair.create(Pair.create(null, loc), ex);
		        }
		        
		        // An empty or null result list falls through to a null address with no exception.
		        if (addresses != null && addresses.size() > 0) {
		        	Address address = addresses.get(0);	        	
		        	
		        	List<String> addressParts = new ArrayList<>();
		        	// A full address line wins when the geocoder supplies one; otherwise the
		        	// feature name, locality and country, skipping null or empty parts, are joined
		        	// with a comma and space. Example: feature "12", no locality and country
		        	// "Land" give "12, Land".
		        	if (address.getMaxAddressLineIndex() >= 0) {
	        			addressParts.add(address.getAddressLine(0));
		        	}
		        	else {
			        	if (address.getFeatureName() != null && address.getFeatureName().length() > 0) 
			        		addressParts.add(address.getFeatureName());
			        	if (address.getLocality() != null && address.getLocality().length() > 0) 
			        		addressParts.add(address.getLocality());
			        	if (address.getCountryName() != null && address.getCountryName().length() > 0) 
			        		addressParts.add(address.getCountryName());
		        	}
		        	
		        	return Pair.create(Pair.create(TextUtils.join(", ", addressParts), loc), null);
		        }
		        
				return Pair.create(Pair.create(null, loc), null);
			}
			
			@Override
			protected void onPreExecute() {
				log.info("onPreExecute");

                timer.start();
                
                if (observerList != null) {
	                for (LocationServiceObserver observer : observerList) {
	                    observer.onAddressReceivingStarted();
	                }
                }
			}
			
			@Override
			protected void onPostExecute(Pair<Pair<String, Location>, Exception> result) {
				log.info("onPostExecute");

                timer.stop();
				
                if (observerList != null) {
    				for (LocationServiceObserver observer : observerList) {
    					observer.onAddressReceivingFinished(
    							(result.first != null ? result.first.first : null), 
    							(result.first != null ? result.first.second : null), 
    							result.second);
    				}
                }
			}		
	
			@Override
			protected void onCancelled(Pair<Pair<String, Location>, Exception> result) {
				log.info("onCancelled");
                if (observerList != null) {
    				for (LocationServiceObserver observer : observerList) {
    				    if (result != null) {
                            observer.onAddressReceivingFinished(
                                    null, 
                                    (result.first != null ? result.first.second : null), 
                                    new TimeoutException());
    				    }
    				    else {
                            observer.onAddressReceivingFinished(null, null, new TimeoutException());
    				    }
    				}
                }
			}		
		};

		// Must come before execute: execute runs onPreExecute at once, and timer.start posts
		// nothing while no callback has been set.
		timer.setAsyncTask(locationAddressDownloader);
		locationAddressDownloader.execute(loc);
	}

	/**
	 * Requests directions between two points with optional via points and delivers a RouteV2 to
	 * every observer. While an earlier route task is unfinished, the new request is answered with
	 * null and dropped, not queued. Only the coordinates go to the background task; the labels in
	 * the pairs are read in onPostExecute to build the address points.
	 */
	public void getRoute(
	        Pair<LatLng, String> srcPoint, Pair<LatLng, String> dstPoint, Pair<LatLng, String>[] viaPoints, String travelMode, boolean isMetric, 
			boolean avoidTolls, boolean avoidHighways, boolean avoidFerries, boolean isAlternatives) {
		log.info("getRoute");
		
		if (routeDownloader != null && routeDownloader.getStatus() != Status.FINISHED) {
			for (LocationServiceObserver observer : observerList) {
				observer.onRouteReceivingFinished(null);
			}		
			return;
		}
		
		// Copies only the coordinates; a null entry stays null and is skipped when the URL is
		// built.
		final LatLng[] viaPointsLatLng = new LatLng[viaPoints.length];
		for (int i = 0; i < viaPoints.length; i++) {
		    if (viaPoints[i] != null) {
		        viaPointsLatLng[i] = viaPoints[i].first;
		    }
		}
		
		routeDownloader = new AsyncTask<Object, Void, RouteV2>() {
		    
			@Override
			protected RouteV2 doInBackground(Object... params) {

                // The key comes from the application's manifest meta-data; a failed lookup leaves
                // it null and the request is then sent without a key parameter.
                String key = null;
                ApplicationInfo ai = null;
                try {
                    ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                }
                catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
                if (ai != null) {
	                if (googleMapsKeyIndex == 0) {
	                    key = ai.metaData.getString("com.google.android.geo.API_KEY");
	                }
	                else if (googleMapsKeyIndex == 1) {
	                    key = ai.metaData.getString("com.google.android.geo.API_KEY_2");
	                }
	                log.info("Map view key index: " + googleMapsKeyIndex);
                }
                
				// Arguments arrive in the order passed to execute below, and the Boolean casts
				// unbox them. isMetric is not among them; the unit system reads the enclosing
				// method's parameter directly.
				LatLng srcPoint = (LatLng)params[0];
				LatLng dstPoint = (LatLng)params[1];
				LatLng[] viaPoints = (LatLng[])params[2];
				String travelMode = (String)params[3];
				boolean avoidTolls = (Boolean)params[4];
				boolean avoidHighways = (Boolean)params[5];
				boolean avoidFerries = (Boolean)params[6];
				boolean isAlternatives = (Boolean)params[7];
				
	            List<String> restrictions = new ArrayList<>();
	            if (avoidTolls) {
	                restrictions.add("tolls");
	            }
	            
	            if (avoidHighways) {
	                restrictions.add("highways");
	            }
	            
	            if (avoidFerries) {
	                restrictions.add("ferries");
	            }
	            
                // Each restriction is followed by an encoded "|", which URLEncoder turns into the
                // three characters %7C, and the substring cuts the last one. Example: tolls and
                // ferries give "&avoid=tolls%7Cferries".
                String restrictionsStr = "";
	            if (restrictions.size() > 0) {
	                restrictionsStr = "&avoid=";
	                for (String restriction : restrictions) {
	                    restrictionsStr += restriction;
	                    restrictionsStr += URLEncoder.encode("|");
	                }
	                restrictionsStr = restrictionsStr.substring(0, restrictionsStr.length() - 3);
	            }
	            
	            // Each non-null via point is preceded by %7C and prefixed with "via:", and
	            // substring(3) removes the leading separator. Example: two via points give
	            // "&waypoints=via:1.5,2.5%7Cvia:3.5,4.5". These coordinates use Double.toString,
	            // not coordinateFormat.
	            String viaPointsStr = "";
				for (int i = 0; i < viaPoints.length; i++) {
				    if (viaPoints[i] != null) {
                        viaPointsStr += URLEncoder.encode("|");
                        viaPointsStr += "via:" + viaPoints[i].latitude + "," + viaPoints[i].longitude;
                   }
				}
				
				if (viaPointsStr.length() > 0) {
				    viaPointsStr = "&waypoints=" + viaPointsStr.substring(3);
				}
				
                // Defaults for when the default locale gives no language; otherwise the language
                // code is lower-cased and, for the six listed countries, the country is appended,
                // so language pt with country BR gives "pt-BR". Other countries add nothing.
                String lang = "en";
                String region = "GB";
                // Locale.UK fixes the decimal separator to a dot whatever the device locale, and
                // up to eight fraction digits keep the coordinate precision; values below 1000 get
                // no grouping separator.
                NumberFormat coordinateFormat = NumberFormat.getInstance(Locale.UK);
                coordinateFormat.setMaximumFractionDigits(8);
                
                if (Locale.getDefault().getLanguage() != null) {
                    lang = Locale.getDefault().getLanguage().toLowerCase();
                    region = Locale.getDefault().getCountry();
                    
                    if (region != null) {
                        if (region.compareTo("TW") == 0) {
                            lang += "-TW";
                        }
                        else if (region.compareTo("CN") == 0) {
                            lang += "-CN";
                        }
                        else if (region.compareTo("AU") == 0) {
                            lang += "-AU";
                        }
                        else if (region.compareTo("GB") == 0) {
                            lang += "-GB";
                        }
                        else if (region.compareTo("BR") == 0) {
                            lang += "-BR";
                        }
                        else if (region.compareTo("PT") == 0) {
                            lang += "-PT";
                        }
                    }
                }
                
                // Only transit requests add a routing preference; every other mode adds nothing.
                String transitMode = (travelMode.compareTo("transit") == 0 ? "&transit_routing_preference=less_walking" : "");
                
                String unitSystem = (isMetric ? "metric" : "imperial"); 

				// Without a key the parameter is left out entirely rather than sent empty.
				String keyStr = (key != null ? "&key=" + key : "");

				String url =
						Settings.googleApisUrl + "/maps/api/directions/xml?" +
								"origin=" + coordinateFormat.format(srcPoint.latitude) + "," + coordinateFormat.format(srcPoint.longitude) + "&" +
								"destination=" + coordinateFormat.format(dstPoint.latitude) + "," + coordinateFormat.format(dstPoint.longitude) +
								viaPointsStr +
								"&sensor=true" +
								"&mode=" + travelMode + 
								restrictionsStr +
								"&alternatives=" + isAlternatives +
								transitMode +
								"&language=" + lang +
								"&units=" + unitSystem +
                                keyStr;

                RouteV2 route = new RouteV2();
                try {	
		            // Connection and read each time out after 5 seconds; a timeout lands in the
		            // catch at the end and the route is returned with whatever had been parsed,
		            // possibly nothing.
		            BasicHttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                    HttpConnectionParams.setSoTimeout(httpParams, 5000);
		            DefaultHttpClient client = new DefaultHttpClient(httpParams);
		            BasicHttpContext localContext = new BasicHttpContext();
		            HttpPost httpPost = new HttpPost(url);
		            // A POST whose whole request lives in the URL query string; there is no body.
		            HttpResponse resp = client.execute(httpPost, localContext);
		            InputStream content = resp.getEntity().getContent();
		            
		            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		            DocumentBuilder builder = factory.newDocumentBuilder();
		            // The whole response is parsed into a DOM before any field is read.
		            Document doc = builder.parse(content);
		            
		            if (doc == null) {
		                return route;
		            }
		            
		            // getElementsByTagName searches the whole document, so each of these lookups
		            // takes the first match in document order, whichever route or leg it belongs
		            // to.
		            NodeList elements = doc.getElementsByTagName("status");
		            if (elements.getLength() > 0) {
		                route.setStatus(elements.item(0).getTextContent());
		            }
		            
                    elements = doc.getElementsByTagName("copyrights");
                    if (elements.getLength() > 0) {
                        route.setCopyright(elements.item(0).getTextContent());
                    }

                    elements = doc.getElementsByTagName("warning");
                    if (elements.getLength() > 0) {
                        route.setWarnings(elements.item(0).getTextContent());
                    }

					// The first start_address and the last end_address are kept, so a route made
					// of several legs is labelled by its overall start and end.
					elements = doc.getElementsByTagName("start_address");
					if (elements.getLength() > 0) {
						route.addRouteAddress(elements.item(0).getTextContent());
					}

					elements = doc.getElementsByTagName("end_address");
					if (elements.getLength() > 0) {
						route.addRouteAddress(elements.item(elements.getLength() - 1).getTextContent());
					}

                    // Via waypoints are read only when via points were requested. The
                    // Double.MAX_VALUE sentinels mark a missing lat or lng, while a missing
                    // step_index or step_interpolation stays -1. Each point is stored as the text
                    // "lat:lng".
                    elements = doc.getElementsByTagName("via_waypoint");
                    if (viaPointsStr.length() > 0) {
                        for (int i = 0; i < elements.getLength(); i++) {
                            double lat = Double.MAX_VALUE;
                            double lng = Double.MAX_VALUE;
                            int stepIndex = -1;
                            double stepInterpolation = -1;
                            NodeList wayPointNodes = elements.item(i).getChildNodes();

                            for (int j = 0; j < wayPointNodes.getLength(); j++) {
                                try {
                                    Node wayPointNode = wayPointNodes.item(j);
                                    if (wayPointNode.getNodeName().equalsIgnoreCase("step_index")) {
                                        stepIndex = Integer.valueOf(wayPointNode.getTextContent());
                                    }
                                    else if (wayPointNode.getNodeName().equalsIgnoreCase("step_interpolation")) {
                                        stepInterpolation = Double.parseDouble(wayPointNode.getTextContent());
                                    }
                                    else if (wayPointNode.getNodeName().equalsIgnoreCase("location")) {
                                        NodeList locationNodes = wayPointNode.getChildNodes();
                                        for (int l = 0; l < locationNodes.getLength(); l++) {
                                            Node locationNode = locationNodes.item(l);
                                            if (locationNode.getNodeName().equalsIgnoreCase("lat")) {
                                                lat = Double.parseDouble(locationNode.getTextContent());
                                            }
                                            else if (locationNode.getNodeName().equalsIgnoreCase("lng")) {
                                                lng = Double.parseDouble(locationNode.getTextContent());
                                            }
                                        }
                                    }
                                }
                                catch (NumberFormatException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // Both coordinates are required; a waypoint missing either is dropped.
                            if (lat != Double.MAX_VALUE && lng != Double.MAX_VALUE) {
                                RouteV2.TextValue wayPoint = TextValue.create(lat + ":" + lng, stepIndex, stepInterpolation);
                                route.getWayPoints().add(wayPoint);
                            }
                        }
                    }
                    
                    // The bounds come from the first southwest element in the document; the corner
                    // is set only when both lat and lng were found.
                    elements = doc.getElementsByTagName("southwest");
                    if (elements.getLength() > 0) {
                        double lat = Double.MAX_VALUE;
                        double lng = Double.MAX_VALUE;
                        
                        NodeList boundNodes = elements.item(0).getChildNodes();
                        for (int l = 0; l < boundNodes.getLength(); l++) {
                            Node boundNode = boundNodes.item(l);
                            if (boundNode.getNodeName().equalsIgnoreCase("lat")) {
                                lat = Double.parseDouble(boundNode.getFirstChild().getNodeValue());
                            }
                            else if (boundNode.getNodeName().equalsIgnoreCase("lng")) {
                                lng = Double.parseDouble(boundNode.getFirstChild().getNodeValue());
                            }
                        }
                        
                        if (lat != Double.MAX_VALUE && lng != Double.MAX_VALUE) {
                            route.setSouthWestBound(new LatLng(lat, lng));
                        }
                    }

                    // Read the same way as the southwest corner.
                    elements = doc.getElementsByTagName("northeast");
                    if (elements.getLength() > 0) {
                        double lat = Double.MAX_VALUE;
                        double lng = Double.MAX_VALUE;
                        
                        NodeList boundNodes = elements.item(0).getChildNodes();
                        for (int l = 0; l < boundNodes.getLength(); l++) {
                            Node boundNode = boundNodes.item(l);
                            if (boundNode.getNodeName().equalsIgnoreCase("lat")) {
                                lat = Double.parseDouble(boundNode.getFirstChild().getNodeValue());
                            }
                            else if (boundNode.getNodeName().equalsIgnoreCase("lng")) {
                                lng = Double.parseDouble(boundNode.getFirstChild().getNodeValue());
                            }
                        }
                        
                        if (lat != Double.MAX_VALUE && lng != Double.MAX_VALUE) {
                            route.setNorthEastBound(new LatLng(lat, lng));
                        }
                    }
                    
                    // One list serves every step of every leg; it is cleared at the start of each
                    // step.
                    List<Step> subSteps = new ArrayList<Step>();
                    
		            // Every leg element, across all alternative routes in the response, becomes
		            // one Variant holding its totals, instructions and geo points.
		            elements = doc.getElementsByTagName("leg");	            
		            for (int i = 0; i < elements.getLength(); i++) {
		                Variant variant = new Variant();
		                
		                NodeList legNodes = elements.item(i).getChildNodes();
		                
		                // Numbering restarts at 0 for each leg; steps and sub steps draw from this
		                // one counter.
		                int stepNumber = 0;
		                for (int j = 0; j < legNodes.getLength(); j++) {
		                    Node legNode = legNodes.item(j);
		                    
		                    // Leg totals are added only when both the display text and the numeric
		                    // value are present; a malformed value drops the pair.
		                    if (legNode.getNodeName().equalsIgnoreCase("duration")) {
		                        String duration = null;
		                        Integer durationSeconds = null;
		                        NodeList durationNodes = legNode.getChildNodes();
		                        for (int k = 0; k < durationNodes.getLength(); k++) {
		                            if (durationNodes.item(k).getNodeName().equalsIgnoreCase("text")) {
		                                duration = durationNodes.item(k).getTextContent();
		                            }
		                            else if (durationNodes.item(k).getNodeName().equalsIgnoreCase("value")) {
		                                try { 
		                                    durationSeconds = Integer.valueOf(durationNodes.item(k).getTextContent());
		                                }
		                                catch (NumberFormatException ex) {
		                                    ex.printStackTrace();
		                                }
		                            }
		                        }
		                        
		                        if (duration != null && durationSeconds != null) {
		                            variant.addDuration(TextValue.create(duration, durationSeconds));
		                        }
		                    }
		                    else if (legNode.getNodeName().equalsIgnoreCase("distance")) {
		                        String distance = null;
		                        Integer distanceMeters = null;
		                        NodeList distanceNodes = legNode.getChildNodes();
	                            for (int k = 0; k < distanceNodes.getLength(); k++) {
	                                if (distanceNodes.item(k).getNodeName().equalsIgnoreCase("text")) {
	                                    distance = distanceNodes.item(k).getTextContent();
	                                }
	                                else if (distanceNodes.item(k).getNodeName().equalsIgnoreCase("value")) {
	                                    try { 
	                                        distanceMeters = Integer.valueOf(distanceNodes.item(k).getTextContent());
	                                    }
                                        catch (NumberFormatException ex) {
                                            ex.printStackTrace();
                                        }
	                                }
	                            }
                                
	                            if (distance != null && distanceMeters != null) {
	                                variant.addDistance(TextValue.create(distance, distanceMeters));
		                        }
		                    }
		                    else if (legNode.getNodeName().equalsIgnoreCase("step")) {
                                String instructions = null;
		                        String duration = null;
                                String distance = null;
                                String maneuver = null;
                                String mode = null;
                                List<LatLng> polyline = null;
		                        int distanceMeters = 0;
		                        int durationSeconds = 0;
		                        double lat = Double.MAX_VALUE;
		                        double lng = Double.MAX_VALUE;
                                RouteV2.Transit transit = new RouteV2.Transit();
                                
                                // Clearing here keeps sub steps of the previous step from being
                                // attached to this one.
                                subSteps.clear();
		                        NodeList stepNodes = legNode.getChildNodes();
		                        for (int k = 0; k < stepNodes.getLength(); k++) {
                                    Node stepNode = stepNodes.item(k);
		                            String nodeName = stepNode.getNodeName();
		                            if (nodeName.equalsIgnoreCase("html_instructions")) {
		                                instructions = stepNode.getTextContent();
		                            }
		                            else if (stepNode.getNodeName().equalsIgnoreCase("travel_mode")) {
		                                mode = stepNode.getTextContent().toLowerCase();
		                            }
		                            else if (stepNode.getNodeName().equalsIgnoreCase("step")) {
                                        RouteV2.Step subStep = new RouteV2.Step();
		                                String subInstructions = null;
		                                String subManeuver = null;
		                                String subMode = null;
		                                String subDuration = null;
		                                String subDistance = null;
		                                int subDistanceMeters = 0;
		                                int subDurationSecs = 0;
		                                double subLat = Double.MAX_VALUE;
		                                double subLng = Double.MAX_VALUE;
		                                
		                                NodeList subStepNodes = stepNode.getChildNodes();
		                                for (int l = 0; l < subStepNodes.getLength(); l++) {
	                                        Node subStepNode = subStepNodes.item(l);
		                                    if (subStepNode.getNodeName().equalsIgnoreCase("html_instructions")) {
		                                        subInstructions = subStepNode.getTextContent();
		                                    }
		                                    else if (subStepNode.getNodeName().equalsIgnoreCase("travel_mode")) {
	                                            subMode = subStepNode.getTextContent().toLowerCase();
		                                    }
		                                    else if (subStepNode.getNodeName().equalsIgnoreCase("maneuver")) {
	                                            subManeuver = subStepNode.getTextContent();
		                                    }
		                                    else if (subStepNode.getNodeName().equalsIgnoreCase("start_location")) {
	                                            NodeList subLocationNodes = subStepNode.getChildNodes();
		                                        for (int m = 0; m < subLocationNodes.getLength(); m++) {
	                                                Node subLocationNode = subLocationNodes.item(m);
		                                            if (subLocationNode.getNodeName().equalsIgnoreCase("lat")) {
		                                                subLat = Double.parseDouble(subLocationNode.getTextContent());
		                                            }
		                                            else if (subLocationNode.getNodeName().equalsIgnoreCase("lng")) {
		                                                subLng = Double.parseDouble(subLocationNode.getTextContent());
		                                            }
		                                        }
		                                    }
		                                    else if (subStepNode.getNodeName().equalsIgnoreCase("duration")) {
	                                            NodeList subDurationNodes = subStepNode.getChildNodes();
		                                        for (int m = 0; m < subDurationNodes.getLength(); m++) {
			                                        if (subDurationNodes.item(m).getNodeName().equalsIgnoreCase("text")) {
			                                            subDuration = subDurationNodes.item(m).getTextContent();
			                                        } 
			                                        else if (subDurationNodes.item(m).getNodeName().equalsIgnoreCase("value")) {
			                                            try {
			                                                subDurationSecs = Integer.valueOf(subDurationNodes.item(m).getTextContent());
			                                            }
                                                        catch (NumberFormatException ex) {
                                                            ex.printStackTrace();
                                                        }
			                                        }
		                                        }
		                                    }
		                                    else if (subStepNode.getNodeName().equalsIgnoreCase("distance")) {
	                                            NodeList subDistanceNodes = subStepNode.getChildNodes();
		                                        for (int m = 0; m < subDistanceNodes.getLength(); m++) {
			                                        if (subDistanceNodes.item(m).getNodeName().equalsIgnoreCase("text")) {
			                                            subDistance = subDistanceNodes.item(m).getTextContent();
			                                        } 
			                                        else if (subDistanceNodes.item(m).getNodeName().equalsIgnoreCase("value")) {
			                                            try {
			                                                subDistanceMeters = Integer.valueOf(subDistanceNodes.item(m).getTextContent());
			                                            }
                                                        catch (NumberFormatException ex) {
                                                            ex.printStackTrace();
                                                        }
			                                        }
		                                        }
		                                    }
		                                }
		                                
		                                // A sub step without a start location is dropped and takes
		                                // no number.
		                                if (subLat != Double.MAX_VALUE && subLng != Double.MAX_VALUE) {
		                                	subStep.point = new LatLng(subLat, subLng);
		                                	// sub steps are numbered right after their aggregate step
		                                	subStep.number = ++stepNumber;
		                                	if (subInstructions == null) {
		                                	    subInstructions = context.getString(R.string.walk_straight);
		                                	}
		                                    subStep.instruction = subInstructions;
		                                    subStep.duration = subDuration;
		                                    subStep.distance = subDistance;
		                                    subStep.maneuver = subManeuver;
		                                    subStep.mode = subMode;
		                                    subStep.distanceValue = subDistanceMeters;
		                                    subStep.durationValue = subDurationSecs;
		                                    subStep.transit = new RouteV2.Transit(); // empty Transit object
		                                    subStep.isSubStep = true;
		                                    subSteps.add(subStep);
		                                }
		                            }
		                            else if (stepNode.getNodeName().equalsIgnoreCase("start_location")) {
                                        NodeList locationNodes = stepNode.getChildNodes();
		                                for (int l = 0; l < locationNodes.getLength(); l++) {
                                            Node locationNode = locationNodes.item(l);
		                                    if (locationNode.getNodeName().equalsIgnoreCase("lat")) {
		                                        lat = Double.parseDouble(locationNode.getTextContent());
		                                    }
		                                    else if (locationNode.getNodeName().equalsIgnoreCase("lng")) {
		                                        lng = Double.parseDouble(locationNode.getTextContent());
		                                    }
		                                }
		                            }
		                            else if (stepNode.getNodeName().equalsIgnoreCase("duration")) {
                                        NodeList durationNodes = stepNode.getChildNodes();
		                                for (int l = 0; l < durationNodes.getLength(); l++) {
			                                if (durationNodes.item(l).getNodeName().equalsIgnoreCase("text")) {
			                                    duration = durationNodes.item(l).getTextContent();
			                                } 
			                                else if (durationNodes.item(l).getNodeName().equalsIgnoreCase("value")) {
			                                    try {
			                                        durationSeconds = Integer.valueOf(durationNodes.item(l).getTextContent());
			                                    }
                                                catch (NumberFormatException ex) {
                                                    ex.printStackTrace();
                                                }
			                                }
		                                }
		                            }
		                            else if (stepNode.getNodeName().equalsIgnoreCase("distance")) {
                                        NodeList distanceNodes = stepNode.getChildNodes();
		                                for (int l = 0; l < distanceNodes.getLength(); l++) {
			                                if (distanceNodes.item(l).getNodeName().equalsIgnoreCase("text")) {
			                                    distance = distanceNodes.item(l).getTextContent();
			                                } 
			                                else if (distanceNodes.item(l).getNodeName().equalsIgnoreCase("value")) {
			                                    try {
			                                        distanceMeters = Integer.valueOf(distanceNodes.item(l).getTextContent());
			                                    }
                                                catch (NumberFormatException ex) {
                                                    ex.printStackTrace();
                                                }
			                                }
		                                }
                                    }
		                            else if (stepNode.getNodeName().equalsIgnoreCase("maneuver")) {
	                                    maneuver = stepNode.getTextContent();
		                            }
		                            else if (stepNode.getNodeName().equalsIgnoreCase("polyline")) {
                                        long startTime = System.currentTimeMillis();
                                        NodeList polylineNodes = stepNode.getChildNodes();
		                                for (int l = 0; l < polylineNodes.getLength(); l++) {
			                                if (polylineNodes.item(l).getNodeName().equalsIgnoreCase("points")) {
			                                    String encodedPoints = polylineNodes.item(l).getTextContent();
				                                if (encodedPoints != null) {
				                                    polyline = decodePolyline(encodedPoints);
				                                    variant.getGeoPoints().addAll(polyline);
				                                    break;
				                                }
			                                } 
		                                }
                                        long endTime = System.currentTimeMillis();
                                        log.info("Polyline decoding time: " + (endTime - startTime));
		                            }
                                    else if (stepNode.getNodeName().equalsIgnoreCase("transit_details")) {
	                                    NodeList transitNodes = stepNode.getChildNodes();
		                                for (int l = 0; l < transitNodes.getLength(); l++) {
	                                        if (transitNodes.item(l).getNodeName().equalsIgnoreCase("departure_stop")) {
	                                            NodeList stopNodes = transitNodes.item(l).getChildNodes();
	                                            for (int m = 0; m < stopNodes.getLength(); m++) {
	                                                if (stopNodes.item(m).getNodeName().equalsIgnoreCase("name")) {
	                                                    transit.departureStopName = stopNodes.item(m).getTextContent();
	                                                    break;
	                                                }
	                                            }
	                                        }
	                                        else if (transitNodes.item(l).getNodeName().equalsIgnoreCase("arrival_stop")) {
                                                NodeList stopNodes = transitNodes.item(l).getChildNodes();
                                                for (int m = 0; m < stopNodes.getLength(); m++) {
                                                    if (stopNodes.item(m).getNodeName().equalsIgnoreCase("name")) {
                                                        transit.arrivalStopName = stopNodes.item(m).getTextContent();
                                                        break;
                                                    }
                                                }
	                                        }
	                                        else if (transitNodes.item(l).getNodeName().equalsIgnoreCase("line")) {
                                                NodeList lineNodes = transitNodes.item(l).getChildNodes();
                                                for (int m = 0; m < lineNodes.getLength(); m++) {
                                                    if (lineNodes.item(m).getNodeName().equalsIgnoreCase("short_name")) {
                                                        transit.lineName = lineNodes.item(m).getTextContent();
                                                    }
                                                    else if (lineNodes.item(m).getNodeName().equalsIgnoreCase("vehicle")) {
                                                        NodeList vehicleNodes = lineNodes.item(m).getChildNodes();
                                                        for (int n = 0; n < vehicleNodes.getLength(); n++) {
                                                            if (vehicleNodes.item(n).getNodeName().equalsIgnoreCase("type")) {
                                                                // The vehicle type is lower-cased and becomes the
                                                                // maneuver, so BUS gives "transit_bus"; it replaces
                                                                // any maneuver read earlier in this step, and a
                                                                // maneuver element read later would replace it in
                                                                // turn.
                                                                transit.vehicleType = vehicleNodes.item(n).getTextContent().toLowerCase();
                                                                maneuver = "transit_" + transit.vehicleType; // override maneuver
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
	                                        else if (transitNodes.item(l).getNodeName().equalsIgnoreCase("num_stops")) {
	                                            try {
	                                                transit.numStops = Integer.valueOf(transitNodes.item(l).getTextContent());
	                                            } 
	                                            catch (NumberFormatException ex) {}
	                                        }
	                                    }
                                    }
		                        }
		                        
		                        // A step without both start coordinates is dropped together with
		                        // its sub steps. Numbers those sub steps already took from stepNumber are
		                        // not reused.
		                        if (lat != Double.MAX_VALUE && lng != Double.MAX_VALUE) {
				                    RouteV2.Step step = new RouteV2.Step();
                                    step.point = new LatLng(lat, lng);
		                            step.instruction = instructions;
		                            step.duration = duration;
		                            step.distance = distance;
		                            step.maneuver = maneuver;
		                            step.mode = mode;
			                        step.polyline = polyline;
			                        step.distanceValue = distanceMeters;
			                        step.durationValue = durationSeconds;
			                        step.transit = transit;
			                        step.isSubStep = false;
			                        // Example for one leg: a plain first step gets number 0 and
			                        // stepNumber becomes 1; a second step with two sub steps hands
			                        // them 2 and 3 while parsing, leaving stepNumber at 3; that
			                        // aggregate step then gets 3 - 2 = 1 and stepNumber moves to 4
			                        // for the next step.
			                        if (subSteps.size() > 0) {
			                            // instruction is an aggregate step (like Walk straight),
			                            // its number precedes the numbers of its sub steps
			                            step.number = stepNumber - subSteps.size();
			                            stepNumber++; // next step number
			                        }
			                        else {
			                            // simple instruction step, increase step number
	                                    step.number = stepNumber++;
			                        }
			                        variant.addInstruction(step);
			                        
			                        // sub steps follow their aggregate step in the variant instructions
			                        for (RouteV2.Step subStep : subSteps) {
			                            variant.addInstruction(subStep);
			                        }
		                        }
		                    }
		                }
	                    // A leg is added even when none of its steps had coordinates.
	                    route.addRouteVariant(variant);
		            }
                } 
                catch (Exception ex) {
                    ex.printStackTrace();
                }
				
                return route;
			}
			
			// Runs on the thread that calls getRoute, before the background work begins.
			@Override
			protected void onPreExecute() {
				for (LocationServiceObserver observer : observerList) {
					observer.onRouteReceivingStarted();
				}
			}
			
			@Override
			protected void onPostExecute(RouteV2 result) {
			    
			    final TextValue[] points = new TextValue[5];
			    points[0] = TextValue.create(srcPoint.second, srcPoint.first.latitude, srcPoint.first.longitude);
			    points[1] = TextValue.create(dstPoint.second, dstPoint.first.latitude, dstPoint.first.longitude);
			    
                for (int i = 0; i < viaPoints.length; i++) {
                    if (viaPoints[i] != null) {
                        points[i + 2] = TextValue.create(viaPoints[i].second, viaPoints[i].first.latitude, viaPoints[i].first.longitude);
                    }
                    else {
                        break;
                    }
                }
			    
                // The route type is the mode string exactly as it was sent, such as "driving" or
                // "transit".
                result.setRouteType(travelMode);
			    result.setAddressPoints(points);
                
				for (LocationServiceObserver observer : observerList) {
					observer.onRouteReceivingFinished(result);
				}
			}		
		};
		
		routeDownloader.execute(
				srcPoint.first, dstPoint.first, viaPointsLatLng, travelMode, 
				avoidTolls, avoidHighways, avoidFerries, isAlternatives
				);
	}

	/**
	 * cancel(true) interrupts the background work; AsyncTask then calls onCancelled, which this
	 * task does not override, instead of onPostExecute, so observers get no finished callback for
	 * a cancelled route.
	 */
	public void routeDownloadCancel() {
		log.info("routeDownloadCancel");
		if (routeDownloader != null && routeDownloader.getStatus() != Status.FINISHED) {
			routeDownloader.cancel(true);
		}
	}

	/**
	 * Downloads a street-level image for a position, heading and field of view and hands it to
	 * observers as a Base64 string without line breaks. A request made while the previous one runs
	 * is answered with an empty string, and a failed download also yields an empty string, so
	 * observers see the same value for both.
	 */
	public void getStreetViewImage(LatLng position, double heading, double fov, int width, int height) {
        log.info("getStreetViewImage, fov:" + fov + " bearing: " + heading + " width:" + width + " height:" + height);
        if (streetViewImageDownloader != null && streetViewImageDownloader.getStatus() != Status.FINISHED) {
            for (LocationServiceObserver observer : observerList) {
                observer.onStreetViewImageReceivingFinished("");
            }       
            return;
        }

        // A width or height of 0 or less falls back to 320x320.
        String size =  (width > 0 && height > 0 ? width + "x" + height : "320x320");
        streetViewImageDownloader = new AsyncTask<Object, Void, String>() {
		    
            @Override
            protected String doInBackground(Object... params) {

                String key = null;
                ApplicationInfo ai = null;
                try {
                    ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                }
                catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
                if (ai != null) {
                    if (streetViewKeyIndex == 0) {
                        key = ai.metaData.getString("street.view.image.API_KEY");
                    }
                    else if (streetViewKeyIndex == 1) {
                        key = ai.metaData.getString("street.view.image.API_KEY_2");
                    }
                    log.info("Street view key index: " + streetViewKeyIndex);
                }
                
                LatLng position = (LatLng)params[0];
                double bearing  = (Double)params[1];
                double fov      = (Double)params[2];
                String size     = (String)params[3];
                
                // Same Locale.UK formatting as the route URL, so the query always uses a dot as
                // decimal separator; heading and fov are narrowed to float before formatting.
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.UK);
                numberFormat.setMaximumFractionDigits(8);
                
                String imageContentEncoded = "";
                String keyStr = (key != null ? "&key=" + key : "");

                String url =
                        Settings.googleApisUrl + "/maps/api/streetview?" +
                                "location=" + numberFormat.format(position.latitude) + "," + numberFormat.format(position.longitude) + 
                                "&size=" + size +
                                "&heading=" + numberFormat.format((float)bearing) +
                                "&fov=" + numberFormat.format((float)fov) +
                                keyStr;

                try {    
                    BasicHttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                    HttpConnectionParams.setSoTimeout(httpParams, 5000);                    
                    DefaultHttpClient client = new DefaultHttpClient(httpParams);
                    BasicHttpContext localContext = new BasicHttpContext();
                    HttpPost httpPost = new HttpPost(url);
                    HttpResponse resp = client.execute(httpPost, localContext);
                    
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The response body is copied whole into memory and encoded as it arrives;
                    // NO_WRAP keeps the result on one line.
                    resp.getEntity().writeTo(bos);
                    imageContentEncoded = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                } 
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                return imageContentEncoded;
            }
            
            @Override
            protected void onPreExecute() {
                for (LocationServiceObserver observer : observerList) {
                    observer.onStreetViewImageReceivingStarted();
                }
            }
            
            @Override
            protected void onPostExecute(String image) {
                for (LocationServiceObserver observer : observerList) {
                    observer.onStreetViewImageReceivingFinished(image);
                }
            }       
        };
        
        streetViewImageDownloader.execute(position, heading, fov, size);
    }

    /**
     * As with routes, a cancelled task skips onPostExecute, so observers get no finished callback.
     */
    public void streetViewImageDownloadCancel() {
        log.info("streetViewImageDownloadCancel");
        if (streetViewImageDownloader != null && streetViewImageDownloader.getStatus() != Status.FINISHED) {
            streetViewImageDownloader.cancel(true);
        }
    }
    
	/**
	 * Fetches ID, name, address, coordinates and rating for a Places ID and reports them with the
	 * caller's position and name, which pass through unchanged. A null result comes back at once
	 * when the clients are missing or disconnected, when another Places fetch is pending, or when
	 * cancel is true; only a request that goes ahead announces its start.
	 */
	public void getPlaceDetails(String placeId, LatLng position, String name, boolean cancel) {
        log.info("getPlaceDetails: " + placeId);
        if (googleClient != null && googleClient.isConnected() == true && placesClient != null) {
            if (isPlaceLocationPending == true) { // cannot start another request until current is not finished
                for (LocationServiceObserver observer : observerList) {
                    observer.onPlaceDetailsReceivingFinished(null, position, name);
                }               
                return;
            }
            else if (cancel) {
                for (LocationServiceObserver observer : observerList) {
                    observer.onPlaceDetailsReceivingFinished(null, position, name);
                }               
                return;
            }
            else {
                for (LocationServiceObserver observer : observerList) {
                    observer.onPlaceDetailsReceivingStarted();
                }               
            }
            
            // From here until a listener runs, both getPlaceDetails overloads refuse new requests.
            isPlaceLocationPending = true;
            cancellationToken = new CancellationTokenSource();

            // Specify the fields to return.
            final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG, Place.Field.RATING);
            
            FetchPlaceRequest.Builder builder = FetchPlaceRequest.builder(placeId, placeFields);
            builder.setCancellationToken(cancellationToken.getToken());
            // A session token from Navigator, if any, is attached and logged as used; the success
            // listener logs it as cleared and drops it, so each token is spent on one successful
            // fetch.
            if (Navigator.getSessionToken() != null) {
                Navigator.logSessionAnalyticsData(Navigator.getSessionToken().toString(), "used", System.currentTimeMillis());
                builder.setSessionToken(Navigator.getSessionToken());
            }

            FetchPlaceRequest request = builder.build();
            
            Task<FetchPlaceResponse> task = placesClient.fetchPlace(request);
            // Listeners run on the main thread; the pending flag is cleared before observers are
            // notified, so an observer can start the next place request from inside its callback.
            task.addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {

                @Override
                public void onSuccess(FetchPlaceResponse response) {
                    log.info("getPlaceDetails success");
                    
                    isPlaceLocationPending = false;
                    cancellationToken = null;

                    if (Navigator.getSessionToken() != null) {
                        Navigator.logSessionAnalyticsData(Navigator.getSessionToken().toString(), "cleared", System.currentTimeMillis());
                    }
                    Navigator.setSessionToken(null);

                    Place place = response.getPlace();
                    
                    final PlaceDetails details = new PlaceDetails();
                    details.name = place.getName();
                    details.position = place.getLatLng();
                    details.address = place.getAddress();
                    details.id = place.getId();
                    // A missing rating or one outside 1 to 5 becomes -1. The opening state is not
                    // fetched here, so opened is -1 and type is empty.
                    details.rating = (place.getRating() != null && place.getRating() >= 1d && place.getRating() <= 5d ? place.getRating() : -1d);
                    details.opened = -1;
                    details.type = "";
                    for (LocationServiceObserver observer : observerList) {
                        observer.onPlaceDetailsReceivingFinished(details, position, name);
                    }               
                }
                
            });
            
            task.addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(Exception exception) {
                    isPlaceLocationPending = false;
                    cancellationToken = null;

                    final ApiException apiException = (ApiException)exception;
                    log.info("getPlaceDetails failed: " + apiException.getMessage());
                    for (LocationServiceObserver observer : observerList) {
                        observer.onPlaceDetailsReceivingFinished(null, position, name);
                    }               
                }
            });
            
            // Cancellation, for example through placeLocationDownloadCancel, only resets the
            // shared state; no observer callback follows, so listeners that saw
            // onPlaceDetailsReceivingStarted get no finished call.
            task.addOnCanceledListener(new OnCanceledListener() {

                @Override
                public void onCanceled() {
                    isPlaceLocationPending = false;
                    cancellationToken = null;
                    log.info("getPlaceDetails canceled");
                }
            });
            
        }
        else {
            // Without a connected client or a Places client the request fails at once, with no
            // start callback.
            for (LocationServiceObserver observer : observerList) {
                observer.onPlaceDetailsReceivingFinished(null, position, name);
            }
        }
	}
	
    public void placeDetailsDownloadCancel() {
        log.info("placeDetailsDownloadCancel");
        if (placeDetailsDownloader != null && placeDetailsDownloader.getStatus() != Status.FINISHED) {
            placeDetailsDownloader.cancel(true);
        }
    }
    
	/**
	 * Resolves a Places ID to a Location whose extras carry display strings. When fetchImage is
	 * true it requests extra fields and, after the location has been delivered, fetches the first
	 * photo. The photo phase takes over the shared pending flag and token, so it also blocks new
	 * place requests until it ends. Refusals report a null location.
	 */
	public void getPlaceDetails(String placeId, String primary, String secondary, String type, String address, boolean fetchImage) {
	    log.info("getPlaceDetails: " + placeId);
	    if (googleClient != null && googleClient.isConnected() == true && placesClient != null) {
            if (isPlaceLocationPending == true) { // cannot start another request until current is not finished
                for (LocationServiceObserver observer : observerList) {
                    observer.onPlaceLocationReceivingFinished(null);
                }               
                return;
            }
            else {
                for (LocationServiceObserver observer : observerList) {
                    observer.onPlaceLocationReceivingStarted();
                }               
            }
            
            isPlaceLocationPending = true;
            cancellationToken = new CancellationTokenSource();

            // Specify the fields to return.
            final List<Place.Field> placeFields = Arrays.asList(Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);
            List<Place.Field> placeFieldsExt = Arrays.asList(
                    Place.Field.NAME, 
                    Place.Field.ADDRESS, 
                    Place.Field.LAT_LNG,
                    Place.Field.PHOTO_METADATAS
                    , Place.Field.PHONE_NUMBER
                    , Place.Field.WEBSITE_URI
                    , Place.Field.RATING
                    , Place.Field.USER_RATINGS_TOTAL
                    , Place.Field.OPENING_HOURS
            );
            // The extended list, with photos, contacts, ratings and opening hours, is requested
            // only when the photo phase will use it.
            List<Place.Field> placeFieldsToRequest = (fetchImage ? placeFieldsExt : placeFields);
            
            FetchPlaceRequest.Builder builder = FetchPlaceRequest.builder(placeId, placeFieldsToRequest);
            builder.setCancellationToken(cancellationToken.getToken());
            if (Navigator.getSessionToken() != null) {
                Navigator.logSessionAnalyticsData(Navigator.getSessionToken().toString(), "used", System.currentTimeMillis());
                builder.setSessionToken(Navigator.getSessionToken());
            }
            
            FetchPlaceRequest request = builder.build();
            
            Task<FetchPlaceResponse> task = placesClient.fetchPlace(request);
            task.addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {

                @Override
                public void onSuccess(FetchPlaceResponse response) {
                    log.info("getPlaceDetails success");
                    
                    isPlaceLocationPending = false;
                    cancellationToken = null;

                    if (Navigator.getSessionToken() != null) {
                        Navigator.logSessionAnalyticsData(Navigator.getSessionToken().toString(), "cleared", System.currentTimeMillis());
                    }
                    Navigator.setSessionToken(null);

                    Place place = response.getPlace();
                    LatLng placeLocation = place.getLatLng();
                    // Extras: name and address2 come from the place, address prefers the caller's
                    // non-empty text over the place's, and primary, secondary and type pass
                    // through as given.
                    Bundle placeData = new Bundle();
                    placeData.putString("name", place.getName().toString());
                    placeData.putString("address2", place.getAddress().toString());
                    placeData.putString("address", (address != null && address.length() > 0 ? address : place.getAddress().toString()));
                    placeData.putString("primary", primary);
                    placeData.putString("secondary", secondary);
                    placeData.putString("type", type);
                    Location placeLoc = null;
                    // Without coordinates placeLoc stays null, so observers get null although the
                    // fetch succeeded; the photo phase still runs.
                    if (placeLocation != null) {
                        placeLoc = new Location("Navigator");
                        placeLoc.setLatitude(placeLocation.latitude);
                        placeLoc.setLongitude(placeLocation.longitude);
                        placeLoc.setExtras(placeData);
                    }
                    for (LocationServiceObserver observer : observerList) {
                        observer.onPlaceLocationReceivingFinished(placeLoc);
                    }

                    // Without fetchImage the request ends here, with the pending flag already
                    // cleared.
                    if (fetchImage == false) {
                        return;
                    }
                    
                    for (LocationServiceObserver observer : observerList) {
                        observer.onPlaceImageReceivingStarted();
                    }
                    
                    // A place without photos reports an empty image result at once and leaves the
                    // pending flag cleared.
                    List<PhotoMetadata> metadata = place.getPhotoMetadatas();
                    if (metadata == null || metadata.size() == 0) {
                        log.info("getPlaceDetails[photo] no metadata");
                        for (LocationServiceObserver observer : observerList) {
                            observer.onPlaceImageReceivingFinished(null, null);
                        }
                        return;
                    }
                    
                    // The photo fetch claims the pending flag and a new token, so
                    // placeLocationDownloadCancel now cancels the photo request.
                    isPlaceLocationPending = true;
                    cancellationToken = new CancellationTokenSource();
                    
                    // only the first photo is fetched
                    final PhotoMetadata photoMetadata = metadata.get(0);
                    // These attributions go last in the data list delivered on success.
                    final String attributions = photoMetadata.getAttributions();

                    FetchPhotoRequest photoRequest = FetchPhotoRequest.builder(photoMetadata)
                            .setCancellationToken(cancellationToken.getToken())
                            .build();

                    Task<FetchPhotoResponse> photoTask = placesClient.fetchPhoto(photoRequest);
                    // Watchdog: after 3 seconds a fetch that is still pending is cancelled through
                    // its token, which leads to the photo cancel listener below. It is created
                    // only when none exists; each photo listener removes and clears it.
                    if (photoRequestTimer == null) {
                        photoRequestTimerCallback = new Runnable() {
                            
                            @Override
                            public void run() {
                                if (isPlaceLocationPending) {
                                    cancellationToken.cancel(); // cancel task by cancellation token
                                }
                            }
                        };
                        photoRequestTimer = new Handler();
                        photoRequestTimer.postDelayed(photoRequestTimerCallback, 3000); 
                    }
                    
                    photoTask.addOnSuccessListener(new OnSuccessListener<FetchPhotoResponse>() {

                        @Override
                        public void onSuccess(FetchPhotoResponse photoResponse) {
                            log.info("getPlaceDetails[photo] success");
                            
                            // The pending flag and the watchdog are cleared before observers are
                            // notified, so a new place request is accepted from inside their
                            // callbacks.
                            isPlaceLocationPending = false;
                            cancellationToken = null;
                            photoRequestTimer.removeCallbacks(photoRequestTimerCallback);
                            photoRequestTimerCallback = null;
                            photoRequestTimer = null;
                            
                            Bitmap bitmap = photoResponse.getBitmap();
                            
                            if (bitmap != null) {
                                log.info("Bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                            }
                            
                            // isPlaceOpened yields "1", "0" or "-1"; each weekday line is followed
                            // by a newline. Opening hours were requested because the photo phase
                            // runs only with the extended field list.
                            String workingHours = "";
                            String isOpened = "-1";
                            if (place.getOpeningHours() != null) {
                                isOpened = isPlaceOpened(place.getOpeningHours().getPeriods());
                                for (String weekdayText : place.getOpeningHours().getWeekdayText()) {
                                    workingHours += weekdayText +"\n";
                                }
                            }

                            // Observers read this list by position: name, address, phone, website,
                            // rating, rating count, weekly hours, open state, attributions. A
                            // missing website, rating or count becomes an empty string, so the
                            // order must be kept.
                            final List<String> data = Arrays.asList(
                                            place.getName(),
                                            place.getAddress(),
                                            place.getPhoneNumber(),
                                            place.getWebsiteUri() != null ? place.getWebsiteUri().toString() : "",
                                            place.getRating() != null ? place.getRating().toString() : "",
                                            place.getUserRatingsTotal() != null ? place.getUserRatingsTotal().toString() : "",
                                            workingHours,
                                            isOpened,
                                            attributions 
                                    );
                            
                            for (LocationServiceObserver observer : observerList) {
                                observer.onPlaceImageReceivingFinished(bitmap, data);
                            }                       
                        }
                        
                    });

                    photoTask.addOnFailureListener(new OnFailureListener() {

                        @Override
                        public void onFailure(Exception exception) {
                            // Failure clears the same state as success and reports neither bitmap
                            // nor data.
                            isPlaceLocationPending = false;
                            cancellationToken = null;
                            photoRequestTimer.removeCallbacks(photoRequestTimerCallback);
                            photoRequestTimerCallback = null;
                            photoRequestTimer = null;
                            
                            final ApiException apiException = (ApiException)exception;
                            log.info("getPlaceDetails[photo] failed: " + apiException.getMessage());
                            for (LocationServiceObserver observer : observerList) {
                                observer.onPlaceImageReceivingFinished(null, null);
                            }
                        }
                    });
                    
                    // Reached through the watchdog or through placeLocationDownloadCancel;
                    // observers get the same empty result as on failure.
                    photoTask.addOnCanceledListener(new OnCanceledListener() {

                        @Override
                        public void onCanceled() {
                            log.info("getPlaceDetails[photo] canceled");
                            isPlaceLocationPending = false;
                            cancellationToken = null;
                            photoRequestTimer.removeCallbacks(photoRequestTimerCallback);
                            photoRequestTimerCallback = null;
                            photoRequestTimer = null;
                            for (LocationServiceObserver observer : observerList) {
                                observer.onPlaceImageReceivingFinished(null, null);
                            }
                        }
                    });

                }
                
            });
            
            // A failed place fetch reports a null location, and the photo phase never starts.
            task.addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(Exception exception) {
                    isPlaceLocationPending = false;
                    cancellationToken = null;

                    final ApiException apiException = (ApiException)exception;
                    log.info("getPlaceDetails failed: " + apiException.getMessage());
                    for (LocationServiceObserver observer : observerList) {
                        observer.onPlaceLocationReceivingFinished(null);
                    }               
                }
            });
            
            // As in the other overload, a cancelled place fetch only resets state and sends no
            // observer callback.
            task.addOnCanceledListener(new OnCanceledListener() {

                @Override
                public void onCanceled() {
                    isPlaceLocationPending = false;
                    cancellationToken = null;
                    log.info("getPlaceDetails canceled");
                }
            });
        }
        else {
            for (LocationServiceObserver observer : observerList) {
                observer.onPlaceLocationReceivingFinished(null);
            }
        }
	}
	
    /**
     * Cancels whichever Places fetch currently holds the token, place or photo; the matching
     * canceled listener then clears the pending flag. With no fetch running the token is null and
     * nothing happens.
     */
    public void placeLocationDownloadCancel() {
        log.info("placeLocationDownloadCancel");
        try {
            if (cancellationToken != null) {
                cancellationToken.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Searches for places matching text near a position. Map3rdPartyEngine is asked first;
	 * otherwise a Places text-search request with a fixed radius parameter of 25000 is made.
	 * Observers receive the list, or null when busy, on failure or on a status other than ok,
	 * together with the search text.
	 */
	public void getPlacesNearby(LatLng origin, String searchText) {
		log.info("getPlacesNearby: " + searchText);
        // A search made while the previous one still runs is answered with null and dropped.
        if (placesNearbyDownloader != null && placesNearbyDownloader.getStatus() != Status.FINISHED) {
            for (LocationServiceObserver observer : observerList) {
                observer.onPlacesNearbyReceivingFinished(null, searchText);
            }           
            return;
        }

		placesNearbyDownloader = new AsyncTask<Object, Void, ArrayList<PlaceDetails>>() {
		    
            @Override
            protected ArrayList<PlaceDetails> doInBackground(Object... params) {
                
                LatLng latLng = (LatLng)params[0];
                String searchText = (String)params[1];

                // A non-null answer from Map3rdPartyEngine, even an empty list, ends the lookup
                // without a web request.
                ArrayList<PlaceDetails> details = Map3rdPartyEngine.getInstance(context).getPlacesNearby(latLng, searchText);
                if (details != null) {
                    return details;
                }
                
                String key = null;
                ApplicationInfo ai = null;
                try {
                    ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                }
                catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
                if (ai != null) {
                    if (googleMapsKeyIndex == 0) {
                        key = ai.metaData.getString("com.google.android.geo.API_KEY");
                    }
                    else if (googleMapsKeyIndex == 1) {
                        key = ai.metaData.getString("com.google.android.geo.API_KEY_2");
                    }
                    log.info("Place nearby key index: " + googleMapsKeyIndex);
                }
                
                NumberFormat coordinateFormat = NumberFormat.getInstance(Locale.UK);
                coordinateFormat.setMaximumFractionDigits(8);
                
                String jsonStr = null;
                String keyStr = (key != null ? "&key=" + key : "");

                String url =
                        Settings.googleApisUrl + "/maps/api/place/textsearch/json?" +
                                "query=" + Uri.encode(searchText) + 
                                "&location=" + coordinateFormat.format(latLng.latitude) + "," + coordinateFormat.format(latLng.longitude) +
                                "&radius=25000" +
                                keyStr;

                try { 
                    BasicHttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                    HttpConnectionParams.setSoTimeout(httpParams, 5000);                    
                    DefaultHttpClient client = new DefaultHttpClient(httpParams);
                    BasicHttpContext localContext = new BasicHttpContext();
                    HttpPost httpPost = new HttpPost(url);
                    HttpResponse response = client.execute(httpPost, localContext);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    response.getEntity().writeTo(bos);
                    jsonStr = new String(bos.toByteArray());
                    
                    JSONObject responseJson = new JSONObject(jsonStr);
                    String status = responseJson.getString("status");
                    // The status comparison ignores case; any other status returns null rather
                    // than an empty list.
                    if (status != null && status.toLowerCase().compareTo("ok") == 0) {
                        ArrayList<PlaceDetails> places = new ArrayList<PlaceDetails>();
                        JSONArray jsonArray = responseJson.getJSONArray("results");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            PlaceDetails place = new PlaceDetails();
                            // Entries without a geometry or location object are skipped; a missing
                            // lat or lng becomes NaN through optDouble.
                            JSONObject placeJson = jsonArray.optJSONObject(i);
                            if (placeJson == null) {
                                continue;
                            }
                            JSONObject geometry = placeJson.optJSONObject("geometry");
                            if (geometry == null) {
                                continue;
                            }
                            JSONObject location = geometry.optJSONObject("location");
                            if (location == null) {
                                continue;
                            }
                            double lat = location.optDouble("lat");
                            double lng = location.optDouble("lng");
                            place.position = new LatLng(lat, lng);
                            place.name = placeJson.optString("name");
                            place.address = placeJson.optString("formatted_address");
                            place.id = placeJson.optString("place_id");
                            // A missing rating becomes -1; opened is 1 or 0 from open_now, or -1
                            // when opening hours are absent.
                            place.rating = placeJson.optDouble("rating", -1);
                            JSONObject openingHours = placeJson.optJSONObject("opening_hours");
                            if (openingHours != null) {
                                place.opened = (openingHours.optBoolean("open_now") ? 1 : 0);
                            }
                            else {
                                place.opened = -1;
                            }
                            // Types are joined with commas and the trailing comma is cut, so
                            // ["cafe","food"] gives "cafe,food"; no types leaves an empty string.
                            JSONArray types = placeJson.optJSONArray("types");
                            place.type = "";
                            if (types != null) {
                                for (int j = 0; j < types.length(); j++) {
                                    place.type += types.optString(j) + ",";
                                }
                                if (place.type.length() > 0) {
                                    place.type = place.type.substring(0, place.type.length() - 1);
                                }
                            }
                            places.add(place);
                        }
                        return places;
                    }
                } 
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                return null;
            }
            
            @Override
            protected void onPreExecute() {
                for (LocationServiceObserver observer : observerList) {
                    observer.onPlacesNearbyReceivingStarted();
                }
            }
            
            @Override
            protected void onPostExecute(ArrayList<PlaceDetails> details) {
                // searchText here is the enclosing method's parameter, so observers can match
                // results to the query that produced them.
                for (LocationServiceObserver observer : observerList) {
                    observer.onPlacesNearbyReceivingFinished(details, searchText);
                }
            }       
        };
        
        placesNearbyDownloader.execute(origin, searchText);
	}

    public void placesNearbyDownloadCancel() {
        log.info("placesNearbyDownloadCancel");
        if (placesNearbyDownloader != null && placesNearbyDownloader.getStatus() != Status.FINISHED) {
            placesNearbyDownloader.cancel(true);
        }
    }

    /**
     * Forward-geocodes free text to one Location whose extras carry primary and secondary display
     * lines, the full address and the caller's mode, passed through unchanged. Observers get the
     * location and any exception. No timeout is applied and no earlier task is checked, so calls
     * may overlap.
     */
    public void getAddressLocation(final String text, final String mode) {

        new AsyncTask<String, Void, Pair<Location,Exception>>() {

            @Override
            protected Pair<Location,Exception> doInBackground(String... params) {
                // This Geocoder uses the device's default locale implicitly.
                Geocoder geocoder = new Geocoder(context);            
                String addressText = params[0];
                String mode = params[1];
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocationName(addressText, 1); // only one address
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // A geocoder or network failure gives no location and hands the exception to
                    // observers.
                    return Pair.create(null, ex);
                }
                
                Location location = null;
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);             
                    
                    List<String> addressParts = new ArrayList<>();
                    // primary and secondary split the address for display: with an address line,
                    // primary is that line and secondary stays empty; otherwise primary is the
                    // feature name and secondary joins locality and country, such as "Town, Land".
                    String primary = "";
                    String secondary = "";
                    if (address.getMaxAddressLineIndex() >= 0) {
                        addressParts.add(address.getAddressLine(0));
                        primary = address.getAddressLine(0);
                    }
                    else {
                        if (address.getFeatureName() != null && address.getFeatureName().length() > 0) {
                            addressParts.add(address.getFeatureName());
                            primary = address.getFeatureName();
                        }
                        if (address.getLocality() != null && address.getLocality().length() > 0) {
                            addressParts.add(address.getLocality());
                            secondary = address.getLocality();
                        }
                        if (address.getCountryName() != null && address.getCountryName().length() > 0) {
                            addressParts.add(address.getCountryName());
                            if (secondary.length() > 0) {
                                secondary += ", ";
                            }
                            secondary += address.getCountryName();
                        }
                    }
                    
                    String fullAddress = TextUtils.join(", ", addressParts);
                    
                    Bundle placeData = new Bundle();
                    placeData.putString("primary", primary);
                    placeData.putString("secondary", secondary);
                    placeData.putString("address", fullAddress);
                    placeData.putString("mode", mode);
                    
                    location = new Location("Navigator");
                    location.setLatitude(address.getLatitude());
                    location.setLongitude(address.getLongitude());
                    location.setExtras(placeData);
                }
                
                // With no match, location stays null and no exception is reported, so observers
                // can tell an empty answer from a failure.
                return Pair.create(location, null);
            }
            
            @Override
            protected void onPreExecute() {
                for (LocationServiceObserver observer : observerList) {
                    observer.onLocationReceivingStarted();
                }
            }
            
            @Override
            protected void onPostExecute(Pair<Location,Exception> result) {
                for (LocationServiceObserver observer : observerList) {
                    observer.onLocationReceivingFinished(result.first, result.second);
                }
            }       
        }.execute(text, mode);
    }

	/**
	 * Builds one enter-and-exit geofence that never expires for each step with a point, and
	 * returns a map from request ID to the step and the step after it. The map is returned even
	 * when the client is disconnected and nothing was registered; registration completes later and
	 * is reported to completeListener. Example: steps A, B, C map to (A, B), (B, C) and (C, null).
	 */
	public Map<String, Pair<Step, Step>> createGeoFences(PendingIntent pendingIntent, List<Step> steps, OnCompleteListener<Void> completeListener) {
		Map<String, Pair<Step, Step>> stepsMap = new HashMap<>(100); // will be filled inside
		List<Geofence> geoFenceList = new ArrayList<>(100);
		
		RouteV2.Step curStep, nextStep;  
		for (int i = 0; i < steps.size(); i++) {
		    curStep = steps.get(i);
            // The next step is taken by list position, even if it has no point and gets no fence
            // of its own.
            nextStep = (i + 1 < steps.size() ? steps.get(i + 1) : null);
		    LatLng point = curStep.point;
		    if (point != null) {
		    	// The request ID is the point's coordinates as text, "lat:lng"; waypoints get a
		    	// "w:" prefix, keeping them apart from a step at the same point. removeGeoFences
		    	// takes these IDs.
		    	String key = point.latitude + ":" + point.longitude;
		        float radius = geoFenceRadius;
		        
		        // Waypoint and destination fences carry no next step; a destination fence keeps
		        // the configured radius.
		        if (curStep.maneuver != null) {
                    if (curStep.maneuver.compareTo("waypoint") == 0) {
                        key = "w:" + point.latitude + ":" + point.longitude;
                        nextStep = null; // no next step for a waypoint geofence
                    }
                    else if (curStep.maneuver.compareTo("destination") == 0) {
                        radius = geoFenceRadius / 1f;
                        nextStep = null; // no next step for the destination geofence
                    }
		        }
                  
		        // Create a geofence on position to enforce an action.
                geoFenceList.add(new Geofence.Builder()
                    .setCircularRegion(
                        point.latitude,
                        point.longitude,
                        radius
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setRequestId(key) 
                    .build());

                stepsMap.put(key, Pair.create(curStep, nextStep)); // replace old with new
		    }
	    }
		
	    // The fences are registered against the pending intent, whose receiver gets the
	    // transitions; a missing permission is only printed, and then the completion listener is
	    // not attached.
	    if (googleClient != null && googleClient.isConnected() == true) {
	        try {
    	        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder().addGeofences(geoFenceList).build();
    	        Task<Void> task = geofencingClient.addGeofences(geofencingRequest, pendingIntent);
    	        if (completeListener != null) {
    	            task.addOnCompleteListener(completeListener);
    	        }
	        }
	        catch (SecurityException ex) {
	            ex.printStackTrace();
	        }
        }
	    
	    return stepsMap;
	}
	
	/**
	 * Removes every geofence registered with this pending intent; both listeners are optional.
	 * When the client is not connected nothing is removed and neither listener is called.
	 */
	public void resetGeoFences(PendingIntent pendingIntent, OnSuccessListener<Void> successListener, OnFailureListener errorListener) {
        if (googleClient != null && googleClient.isConnected() == true) {
            Task<Void> task = geofencingClient.removeGeofences(pendingIntent);
            if (successListener != null) {
                task.addOnSuccessListener(successListener);
            }
            if (errorListener != null) {
                task.addOnFailureListener(errorListener);
            }
        }
	}

	/**
	 * Removes fences by request ID, using the keys of the map returned by createGeoFences; without
	 * a connected client the listener is never called.
	 */
	public void removeGeoFences(List<String> keys, OnCompleteListener<Void> listener) {
        if (googleClient != null && googleClient.isConnected() == true) {
            Task<Void> task = geofencingClient.removeGeofences(keys);
            if (listener != null) {
                task.addOnCompleteListener(listener);
            }
        }
	}

	/**
	 * Same request as startUpdates except that results may come at most once per second instead of
	 * every 300 ms; it is returned for callers to register themselves.
	 */
	public LocationRequest getLocationRequestType() {
	    LocationRequest request = LocationRequest.create();
	    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    request.setInterval(refreshRateInSeconds * 1000);
	    request.setFastestInterval(1 * 1000); // 1 seconds
	    return request;
	}
	
	@Override
	public void onLocationChanged(Location loc) {
	    for (LocationServiceObserver observer : observerList) {
            observer.onLocationUpdated(loc, false);
        }               
	}

    @Override
    public void onSensorChanged(SensorEvent event) {
        log.info("onSensorChanged: " + event.values[0]);
        float bearing = event.values[0];
        if (Math.abs(bearing - lastBearing) > 5) {
	        for (LocationServiceObserver observer : observerList) {
	            observer.onBearingUpdated(bearing);
	        }               
        }
        lastBearing = bearing;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        log.info("onAccuracyChanged: " + accuracy);
    }

    /**
     * Lets other code push a position to observers in the same way as onLocationChanged.
     */
    public void triggerObserver(Location loc) {
        log.info("newLocation");
        for (LocationServiceObserver observer : observerList) {
            observer.onLocationUpdated(loc, false);
        }               
    }

    /**
     * Passes geofence transitions to every observer; the fences' request IDs match the keys of the
     * map returned by createGeoFences.
     */
    public void triggerObserver(List<Geofence> fences, int transitionType) {
        log.info("newInstructions");
        for (LocationServiceObserver observer : observerList) {
            observer.onNewInstructions(fences, transitionType);
        }               
    }

	/**
	 * Passes a recognized activity to every observer.
	 */
	public void triggerObserver(DetectedActivity activity) {
	    log.info("newActivity");
        for (LocationServiceObserver observer : observerList) {
            observer.onActivityUpdated(activity);
        }               
	}
	
    /**
     * Decodes an encoded polyline and inserts points along every segment longer than 100 metres.
     * Afterwards no gap between consecutive points exceeds 100 m, and a split segment's gaps lie
     * between 50 and 75 m because it is cut into floor(length / 50) equal parts.
     */
    private List<LatLng> decodePolyline(String encodedPolyline) {

        // Endpoints, length and start index in the decoded list of one segment that needs extra
        // points.
        class LongSegment {
            public LatLng from;
            public LatLng to;
            public double distance;
            public int index;
        }
        
        List<LongSegment> segments = new ArrayList<>(200); // long segments to be filled with extra points
        List<LatLng> poly = PolyUtil.decode(encodedPolyline);

        int index = 0;
        while ((index + 1) < poly.size()) {
            LatLng from = poly.get(index);
            LatLng to = poly.get(index + 1);
            double distance = SphericalUtil.computeDistanceBetween(from, to);
            // Example: a 230 m segment starting at index 4 gives num = 4 and step = 0.25 below, so
            // points at 25%, 50% and 75% of the way go in at indices 5, 6 and 7, and offset grows
            // by 3.
            if (distance > 100) { // longer than 100 meters
                LongSegment segment = new LongSegment();
                segment.from = from;
                segment.to = to;
                segment.distance = distance;
                segment.index = index;
                segments.add(segment);
            }
            index++;
        }
        
        // Indices in segments refer to the list as it was decoded. Every insertion shifts the points
        // after it, so offset adds the count already inserted. After the 230 m example above, a
        // later segment recorded at index 7 starts at index 10.
        int offset = 0; // number of points already inserted
        for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
            LongSegment segment = segments.get(segmentIndex);
            // num is at least 2 because the distance exceeds 100, so step never divides by zero;
            // num - 1 points are inserted.
            int num = (int)(segment.distance / 50); // 50 meters
            double step = 1./num;
            for (int i = 1; i < num; i++) {
                // interpolate moves along the great circle from the segment's start by the given
                // fraction.
                LatLng point = SphericalUtil.interpolate(segment.from, segment.to, step * i);
                poly.add(segment.index + i + offset, point);
            }
            offset += num - 1;
        }
        
        return poly;
    }    
    
    /**
     * Tells whether the place is open now as "1", "0" or "-1" when there are no periods. A period
     * with no close time returns "1" at once; otherwise only periods opening on today's weekday
     * are compared with the current time, both ends inclusive.
     */
    private String isPlaceOpened(List<Period> workingHours) {
        
        if (workingHours == null || workingHours.size() == 0) {
            return "-1";
        }
        
        // Calendar numbers days from SUNDAY = 1; the switch maps them onto the Places DayOfWeek
        // enum, and SUNDAY is only the starting value.
        DayOfWeek day = DayOfWeek.SUNDAY;
        Calendar calendar = Calendar.getInstance();
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK); 
        // Current local time on the same minutes-since-midnight scale as openMinutes and
        // closeMinutes.
        int nowMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        switch (calendarDay) {
            case Calendar.SUNDAY:
                day = DayOfWeek.SUNDAY;
                break;
            case Calendar.MONDAY:
                day = DayOfWeek.MONDAY;
                break;
            case Calendar.TUESDAY:
                day = DayOfWeek.TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                day = DayOfWeek.WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                day = DayOfWeek.THURSDAY;
                break;
            case Calendar.FRIDAY:
                day = DayOfWeek.FRIDAY;
                break;
            case Calendar.SATURDAY:
                day = DayOfWeek.SATURDAY;
                break;
        }
        
        for (Period period : workingHours) {
            TimeOfWeek open = period.getOpen();
            TimeOfWeek close = period.getClose();
            if (close == null) {
                return "1";
            }
            if (open.getDay() != day) {
                continue;
            }
            // An opening hour of 24 is read as midnight and a closing hour of 0 as the end of the
            // day. Example: open 09:30 and close 00:00 give 570 and 1440, so at 23:15 (1395) the
            // place counts as open.
            int openMinutes = (open.getTime().getHours() == 24 ? 0 : open.getTime().getHours()) * 60 + open.getTime().getMinutes();
            int closeMinutes = (close.getTime().getHours() == 0 ? 24 : close.getTime().getHours()) * 60 + close.getTime().getMinutes();
            if (nowMinutes >= openMinutes && nowMinutes <= closeMinutes) {
                return "1";
            }
        }                
        
        return "0";
    }

    /**
     * Carries one place result across Parcels. A rating of -1 and an opened value of -1 mean
     * unknown; opened 1 or 0 follows the open-now flag.
     */
    public static class PlaceDetails implements Parcelable {
        public String id;
        public String name;
        public String address;
        public String type;
        public String attributions;
        public LatLng position;
        public Double rating;
        public Integer opened;
        public String extra;

        public PlaceDetails() {
        }
        
        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
         * would shift every later field.
         */
        private PlaceDetails(Parcel parcel) {
            id = parcel.readString();
            name = parcel.readString();
            address = parcel.readString();
            type = parcel.readString();
            attributions = parcel.readString();
            // LatLng is written with writeValue, so reading it back needs a class loader that can
            // find its class.
            position = (LatLng)parcel.readValue(LatLng.class.getClassLoader());
            rating = parcel.readDouble();
            opened = parcel.readInt();
            extra = parcel.readString();
        }
        
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(address);
            dest.writeString(type);
            dest.writeString(attributions);
            dest.writeValue(position);
            dest.writeDouble(rating);
            dest.writeInt(opened);
            dest.writeString(extra);
        }
        
        /**
         * Required by Parcelable for unparcelling; newArray serves typed arrays.
         */
        public static final Parcelable.Creator<PlaceDetails> CREATOR =
                new Parcelable.Creator<PlaceDetails>() {
                    @Override
                    public PlaceDetails createFromParcel(Parcel in) {
                        return new PlaceDetails(in);
                    }

                    @Override
                    public PlaceDetails[] newArray(int size) {
                        return new PlaceDetails[size];
                    }
                };
    }

    /**
     * Cancels an AsyncTask with interruption unless stop is called within 10 seconds of start. Its
     * Handler binds to the Looper of the thread that creates the timer, and the timeout runs
     * there.
     */
    public class TimeOutTimer {
        private Runnable timeOutCallback;
        private Handler timerHandler = new Handler();
                    
        /**
         * Must be called before start; until then start and stop do nothing.
         */
        public void setAsyncTask(final AsyncTask<?,?,?> task) {
            timeOutCallback = new Runnable() {
                
                @Override
                public void run() {
                    if (task != null) {
                        log.info("Timeout: cancel");
                        task.cancel(true);
                    }
                }
            };

        }
        
        public void start() {
            if (timeOutCallback != null) {
                timerHandler.postDelayed(timeOutCallback, 10000); 
            }
        }

        /**
         * After this a timeout can no longer fire; calling it after the timeout has fired does
         * nothing.
         */
        public void stop() {
            if (timeOutCallback != null) {
                timerHandler.removeCallbacks(timeOutCallback);
            }
        }
    }

    /**
     * Receives the result of the non-blocking getCurrentLocation: a real position, the cached or
     * fallback one, or null when permission is missing.
     */
    public interface CurrentLocationCallback {
        public void onCurrentLocationReceived(Location location); 
    }

    /**
     * Counts test route requests across all instances.
     */
    public static int testCounter;
    /**
     * Every 3 seconds after a 3-second delay, requests a metric driving route without restrictions
     * or alternatives from the current position to a random point. The Timer is created on the
     * activity's UI thread and runs its task on its own thread; it shares testTimer, so
     * pauseTestMode and stopTestMode cancel it too.
     */
    public void testRoute(Activity activity) {
        log.info("testRoute");
        
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                testTimer = new Timer();
                testTimer.schedule(new TimerTask() {
                    
                    @Override
                    public void run() {
                        Random random = new Random(System.currentTimeMillis());
                        
                        double dx = 4.122765000000001;
                        double dy = 7.646485000000002;
                        // the first pair of random offsets is skipped
                        random.nextDouble();
                        random.nextDouble();
                        // nextDouble lies in [0, 1), so the destination latitude falls between
                        // 53.907552 - dx and 53.907552, and the longitude between 14.765324 and
                        // 14.765324 + dy.
                        double latOffset = dx * random.nextDouble();
                        double lngOffset = dy * random.nextDouble();
                        
                        double lat = 53.907552 - latOffset;
                        double lng = 14.765324 + lngOffset;
                        
                        final LatLng dstPoint = new LatLng(lat, lng);
                        
                        getCurrentLocation(new CurrentLocationCallback() {

                            @Override
                            public void onCurrentLocationReceived(Location location) {
                                // A null location means permission is missing, and then no route
                                // is requested; fallback coordinates would still be used as the
                                // start.
                                if (location != null) {
                                    LatLng start = new LatLng(location.getLatitude(), location.getLongitude());
                                    Pair<LatLng, String>[] viaPoints = new Pair[0]; 
                                    
                                    getRoute(
                                            Pair.create(start, ""), Pair.create(dstPoint, ""), viaPoints,
                                            "driving", true, false, false, false, false
                                            );
                                }
                            }
                        });

                        log.info("test no: " + testCounter);
                        testCounter++;
                    }
                }, 3000, 3000);
            }
        });
    }
    
    /**
     * Turns mock mode on and feeds the listed points to the fused client one by one, the first at
     * once and then every 5 seconds. Each point gets a small random offset, 3 m accuracy, a speed
     * of 11 m/s, the current times and, except for the last, a bearing toward the next point.
     * After the last point the timer keeps running without effect until paused or stopped.
     */
    public void startTestMode(final List<LatLng> latLngArray) {
        if (googleClient != null && googleClient.isConnected() == true) {
            try {
                locationClient.setMockMode(true);
            }
            catch (SecurityException ex) {
                ex.printStackTrace();
            }
            
            // The index lives in a field so resumeTestMode can continue where pauseTestMode
            // stopped.
            testLatLngArrayIndex = 0;
            final Random rand = new Random(System.currentTimeMillis());
            testTimer = new Timer();
            testTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    if (testLatLngArrayIndex < latLngArray.size()) { 
                        // current geo location
                        double latJitter = (rand.nextDouble() - 0.5) / 10000; 
                        // Both offsets lie in [-0.00005, 0.00005) degrees, since nextDouble - 0.5
                        // lies in [-0.5, 0.5).
                        double lngJitter = (rand.nextDouble() - 0.5) / 10000;
                        LatLng latLng = latLngArray.get(testLatLngArrayIndex++);
                        Location loc = new Location("Navigator");
                        loc.setLatitude(latLng.latitude + latJitter);
                        loc.setLongitude(latLng.longitude + lngJitter);
                        loc.setAccuracy(3);
                        loc.setSpeed(11); // hard-coded speed
                        loc.setTime(System.currentTimeMillis());
                        // setElapsedRealtimeNanos exists only from API 17 on, so older devices
                        // send the location without it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                        }
                        if (testLatLngArrayIndex < latLngArray.size()) {
                        	// if this not a last point calculate and set bearing for current location
                        	// get location according next index
                            LatLng nextLatLng = latLngArray.get(testLatLngArrayIndex);
    	                    Location nextLoc = new Location("Navigator");
    	                    nextLoc.setLatitude(nextLatLng.latitude);
    	                    nextLoc.setLongitude(nextLatLng.longitude);
                    		// bearingTo gives the initial bearing in degrees from the jittered
                    		// position toward the next listed point.
                    		loc.setBearing(loc.bearingTo(nextLoc)); 
                        }
                        try {
                            locationClient.setMockLocation(loc);
                        }
                        catch (SecurityException ex) {
                            ex.printStackTrace();
                        }
                        log.info(String.format("(%.4f,%.4f)", loc.getLatitude(), loc.getLongitude()));
                    }
                }
            }, 0, 5000);
        }
    }

    /**
     * Stops the feed but leaves mock mode on and keeps the point index, so resumeTestMode
     * continues with the next point.
     */
    public void pauseTestMode() {
        if (testTimer != null) {
            testTimer.cancel();
        }
    }

    /**
     * Restarts the feed of startTestMode from the stored index, without resetting it or enabling
     * mock mode again, so it depends on an earlier startTestMode call.
     */
    public void resumeTestMode(final List<LatLng> latLngArray) {
        if (googleClient != null && googleClient.isConnected() == true) {

            final Random rand = new Random(System.currentTimeMillis());
            testTimer = new Timer();
            testTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    if (testLatLngArrayIndex < latLngArray.size()) { 
                        // current geo location
                        double latJitter = (rand.nextDouble() - 0.5) / 10000; 
                        double lngJitter = (rand.nextDouble() - 0.5) / 10000;
                        LatLng latLng = latLngArray.get(testLatLngArrayIndex++);
                        Location loc = new Location("Navigator");
                        loc.setLatitude(latLng.latitude + latJitter);
                        loc.setLongitude(latLng.longitude + lngJitter);
                        loc.setAccuracy(3);
                        loc.setSpeed(11); // hard-coded speed
                        loc.setTime(System.currentTimeMillis());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                        }
                        if (testLatLngArrayIndex < latLngArray.size()) {
                        	// if this not a last point calculate and set bearing for current location
                            LatLng nextLatLng = latLngArray.get(testLatLngArrayIndex);
    	                    Location nextLoc = new Location("Navigator");
    	                    nextLoc.setLatitude(nextLatLng.latitude);
    	                    nextLoc.setLongitude(nextLatLng.longitude);
                    		loc.setBearing(loc.bearingTo(nextLoc)); 
                        }
                        try {
                            locationClient.setMockLocation(loc);
                        }
                        catch (SecurityException ex) {
                            ex.printStackTrace();
                        }
                        log.info(String.format("(%.4f,%.4f)", loc.getLatitude(), loc.getLongitude()));
                    
                    }
                }
            }, 0, 5000);
        }
    }
    
    /**
     * Cancels any running test timer and turns mock mode off; a missing permission is only
     * printed.
     */
    public void stopTestMode() {
        if (testTimer != null) {
            testTimer.cancel();
        }
        try {
            locationClient.setMockMode(false);
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Shared by the timer tasks and the test-mode methods; the point index advances on the Timer
     * thread.
     */
    private int testLatLngArrayIndex;
    private Timer testTimer;
    /**
     * Feeds a random position from the same range as testRoute every 5 seconds after a 5-second
     * delay, with 3 m accuracy but no speed or bearing.
     */
    public void startTestMode() {
        if (googleClient != null && googleClient.isConnected() == true) {
            try {
                locationClient.setMockMode(true);
            }
            catch (SecurityException ex) {
                ex.printStackTrace();
            }

            testTimer = new Timer();
            testTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // A new Random seeded with the current time in milliseconds on each run.
                    Random random = new Random(System.currentTimeMillis());
                    // location
                    double dx = 4.122765000000001;
                    double dy = 7.646485000000002;
                    double latOffset = dx * random.nextDouble();
                    double lngOffset = dy * random.nextDouble();
                    double lat = 53.907552 - latOffset;
                    double lng = 14.765324 + lngOffset;

                    Location loc = new Location("Navigator");
                    loc.setLatitude(lat);
                    loc.setLongitude(lng);
                    loc.setAccuracy(3);
                    loc.setTime(System.currentTimeMillis());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                    try {
                        locationClient.setMockLocation(loc);
                    }
                    catch (SecurityException ex) {
                        ex.printStackTrace();
                    }
                    log.info(String.format("(%.4f,%.4f)", lat, lng));
                    
                }
            }, 5000, 5000);
        }
    }

    /**
     * Toggles mock mode directly, with no connection check; a missing permission is only printed.
     */
    public void setMockMode(boolean enable) {
        try {
            locationClient.setMockMode(enable);
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }
    
    public void forceDisableGps() {
    }
  
}
