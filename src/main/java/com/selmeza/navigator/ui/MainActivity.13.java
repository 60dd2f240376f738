package com.selmeza.navigator.ui;

import android.location.Location;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Pair;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.RouteLogger;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

public class MainActivity extends AppCompatActivity implements LocationServiceObserver, MainActivityObserver,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	private boolean isRouteRecalculation;
	private Location oldLocation;
	private int detectedActivity;
	private int myPositionIcon;
	private int mapZoomLevel;
	private boolean northLock;
	private float previousBearing;
	private boolean iIsGettingAddressForStartPoint;
	private double routeStepDistanceLeft;
	private double routeTotalDistanceLeft;
	private int routePreviousStepNumber;
	private float sumSpeed;
	private long locationUpdatesCounter;
	private long durationCalculationCounter;
	private float routeCurrentSpeed;
	private float routeAverageSpeed;
	private float routeLastCurrentSpeed;
	private RouteLogger routeXmlLogger;
	private String voiceOutput;
	private int routeStepNumber;
	private int instructionStepNumber;
	private String maneuver;
	private String instruction;
	private String arriveTime;
	
	private GoogleMap map;
	private GoogleMap gearMap;

	private int routeVariantIndex;

	private int consumerAppZoomLevel;

	private RouteV2 route;
	private String routeType;

	private FloatingActionButton startButton;
	private FloatingActionButton stopButton;
	private FloatingActionButton pauseButton;
	private FloatingActionButton myLocationButton;
	private FloatingActionButton trafficButton;
	private FloatingActionButton mapTypeButton;
	
	private NavigationState navigationState;
	
	private Marker myPositionMarker;
	private Marker startMarker;
	private Marker endMarker;

	private LocationService locationService;
	
	private List<Polyline> gearRoutePolylines;

    private SimpleDateFormat timeFormat12;
    private SimpleDateFormat timeFormat24;

    private Logger log;
	
	/**
	 * Result of calculateDistanceLeft. -1 in any field means it was not computed. -2 in the
	 * distances means the location is off the path or the index is outside the route.
	 */
	public static class Distance {
    	public double stepDistanceLeft;
    	public double totalDistanceLeft;
    	public int stepPathIndex;
    	public int totalPathIndex;
    	public int stepNumber;

		public Distance() {
			stepDistanceLeft = -1;
			totalDistanceLeft = -1;
			stepPathIndex = -1;
			totalPathIndex = -1;
			stepNumber = -1;
		}
	}
 
	private enum NavigationState {

    	stopped, started, paused
    }

	private void doFreeStart() {

		// Counters and sums are reset so that average speed and durations start fresh for this
		// run. -1 marks distances and steps as not yet known.
		locationUpdatesCounter = 0;
		durationCalculationCounter = 0;
		sumSpeed = 0;
		routeTotalDistanceLeft = -1;
		routeStepDistanceLeft = -1;
		routeStepNumber = -1;
		routePreviousStepNumber = -1;
		instructionStepNumber = -1;
		arriveTime = "";
		routeCurrentSpeed = 0;
		routeAverageSpeed = 0;
		routeLastCurrentSpeed = 0;
		detectedActivity = 4;
		oldLocation = null;

		gearMap.clear();

		if (gearRoutePolylines != null) {
			gearRoutePolylines.clear();
			gearRoutePolylines = null;
		}

		// Only gpx routes are drawn on the mirror map, as one polyline through every geo point of
		// the chosen variant.
		if ((routeType.compareTo("gpx") == 0) && (route != null)) {
			gearRoutePolylines = new ArrayList<>();
			PolylineOptions gearLineOptions = new PolylineOptions();
			for (int i = 0; i < route.getRouteVariant(routeVariantIndex).getGeoPoints().size(); i++) {
				gearLineOptions.add((LatLng) route.getRouteVariant(routeVariantIndex).getGeoPoints().get(i))
						.width(20).color(getResources().getColor(R.color.navigator_route_color))
						.startCap(new RoundCap()).endCap(new RoundCap());
			}
			Polyline gearRoutePolyline = gearMap.addPolyline(gearLineOptions);
			gearRoutePolylines.add(gearRoutePolyline);
		}
				
		locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
            @Override
            public void onCurrentLocationReceived(Location location) {

                if (location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate cameraUpdateMain = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(mapZoomLevel + 16).tilt(northLock ? 0 : 45).build());
                    CameraUpdate cameraUpdateMirror = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(northLock ? 0 : 45).build());

                    map.animateCamera(cameraUpdateMain);
                    // The mirror map jumps to the position while the main map animates there.
                    gearMap.moveCamera(cameraUpdateMirror);
                }
            }
        });
		
		disableControls();

		startButton.hide();
		myLocationButton.hide();
		mapTypeButton.hide();
		trafficButton.hide();

		hideDirectionsMenu();

		// Stop and pause appear 500 ms after the other buttons are hidden.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				stopButton.show();
				pauseButton.show();
			}
		}, 500);

		Navigator app = (Navigator) getApplication();
		if (app.getAccessoryProviderServiceObserver() != null) {
			for (AccessoryProviderServiceObserver observer : app.getAccessoryProviderServiceObserver()) {

				String TTSEngine;

				// The preference is read once per observer. An empty stored value falls back to
				// "google".
				TTSEngine = Utils.getStringPreference(this, "ttsTypePreference");
				log.info("Stored TTS engine: " + TTSEngine);
				if (TTSEngine.length() == 0)
					TTSEngine = "google";

				observer.onNavigationStarted(TTSEngine);
			}
		}

		voiceOutput = Utils.getStringPreference(this, "voiceOutputPreference", "watch");

		if (routeType.compareTo("gpx") == 0) {
			// For gpx, the first route address is the opening instruction when present. Otherwise
			// the preview text is used.
			instruction = route != null &&
					route.getRouteAddresses() != null &&
					route.getRouteAddresses().size() > 0 &&
					route.getRouteAddresses().get(0) != null ?
					(String)route.getRouteAddresses().get(0) : getString(R.string.preview_mode);
			maneuver = "gpx";
		} else {
			maneuver = "preview";
			instruction = getString(R.string.preview_mode);
		}
		if (app.getAccessoryProviderServiceObserver() != null) {
			for (AccessoryProviderServiceObserver observer : app.getAccessoryProviderServiceObserver()) {
				// Empty distance and time fields send the initial state before any location
				// arrives.
				observer.onNewManeuverAndDistancesReady(instruction, maneuver, "", "", "", "", "");
			}
		}

		// Updates start here only when requestLocationPermission returns true.
		if (requestLocationPermission(7700, false)) {
			startUpdates();
		}

		// The state switches to started last, after all setup above.
		isRouteRecalculation = false;
		navigationState = NavigationState.started;
	}
    
    private String durationLeftToArriveTime(double seconds) {

    	SimpleDateFormat timeFormat;
    	long currentTime = new Date().getTime();
    	// The cast drops fractional seconds before converting to milliseconds. Example: 90.7 s
    	// adds 90000 ms.
    	currentTime += (long)seconds * 1000;
    	String arriveTime = "";

    	try {
			// The 24-hour or 12-hour format follows the device setting. An empty string is
			// returned if formatting throws.
			if (DateFormat.is24HourFormat(this))
				timeFormat = timeFormat24;
			else
				timeFormat = timeFormat12;
			arriveTime = timeFormat.format(new Date(currentTime));
    	} catch (Exception e) {
			e.printStackTrace();
		}

    	return arriveTime;
    }

	private float calculateSpeed(Location oldLocation, Location newLocation) {

		float speed;
		float distance[] = new float[3];
		float duration;
		float computedSpeed;

		if (newLocation == null)
			return routeLastCurrentSpeed;

		if (newLocation.hasSpeed()) {
			log.info("Location has speed: " + newLocation.getSpeed() + " m/s");
			speed = newLocation.getSpeed();
			// 0.5555556 m/s is 2 km/h (0.5555556 × 3.6 = 2.0). Reported speeds at or below it
			// count as standing still, so GPS jitter does not show as movement.
			if (speed <= 0.5555556)
				speed = 0;
			routeLastCurrentSpeed = speed;

			return speed;
		} else {
			log.info("Location hasn't speed, detected activity: " + detectedActivity);

			// Default return last speed
			speed = routeLastCurrentSpeed;

			if (oldLocation != null) {
				// Seconds between the two fixes. Speed is derived from their distance over this
				// time only when the fix carries no speed of its own.
				duration = (float) (newLocation.getTime() - oldLocation.getTime()) / 1000;
				Location.distanceBetween(newLocation.getLatitude(), newLocation.getLongitude(), oldLocation.getLatitude(), oldLocation.getLongitude(), distance);
				computedSpeed = distance[0] / duration;
				if (computedSpeed <= 0.5555556)
					computedSpeed = 0;

				// Get speed depending on the detected activity code
				switch (detectedActivity) {
					case 2:
						if (computedSpeed > 3)
							speed = routeLastCurrentSpeed;
						else
							speed = computedSpeed;
						break;

					case 3:
						speed = 0;
						break;

					case 4:
						if (computedSpeed <= 0.5555556)
							speed = 0;
						else
							speed = computedSpeed;
						break;

					default:
						speed = computedSpeed;
				}

				routeLastCurrentSpeed = speed;

				log.info("Distance: " + distance[0]);
				log.info("Duration: " + duration);
				log.info("Deducted speed: " + speed + " m/s");
			}
		}

		return speed;
	}

	private double calculateDurationLeft(Location location, List<RouteV2.Step> steps, double distanceLeft, int pathIndex) {
        
		double durationLeft = -1;
		double stepDurationLeft;
		double nextStepsDuration = 0;
		float averageSpeed = 0;
		float speed;		

		log.info("calculateDurationLeft, step: " + pathIndex + ", step dist. left: " + distanceLeft);
		
		if (location == null)
			return -1;

		speed = calculateSpeed(oldLocation, location);
		sumSpeed += speed;
		durationCalculationCounter++;

		// With no usable step, -1 is returned, but the current and average speeds are still stored
		// for display.
		if ((steps == null) || (pathIndex < 0) || (pathIndex >= steps.size())) {
			if (durationCalculationCounter > 0) {
				averageSpeed = sumSpeed / durationCalculationCounter;
			}
				
			routeCurrentSpeed = speed;
			routeAverageSpeed = averageSpeed;
				
			return durationLeft;
		} 

		// Remaining duration is the current step's estimate plus the planned durations of all
		// later steps. Example: later steps of 120 s and 60 s give 180 s.
		if ((pathIndex + 1) < steps.size()) {
			for (int i = pathIndex + 1; i < steps.size(); i++) {
				nextStepsDuration += steps.get(i).durationValue;
			}
		}			
		stepDurationLeft = steps.get(pathIndex).durationValue;

		// When a positive average speed and a known distance exist, the step's planned duration is
		// replaced by distance over average speed. Example: 300 m at 10 m/s gives 30 s, so the
		// total is 30 + 180 = 210 s. The average covers every call since start, including zero
		// speeds.
		if (durationCalculationCounter > 0) {
			averageSpeed = sumSpeed / durationCalculationCounter; 
			if ((averageSpeed > 0) && (distanceLeft >= 0)) {
				stepDurationLeft = distanceLeft / averageSpeed;	
			}
		} 
		 
		log.info("Current speed: " + speed + " Average speed: " + averageSpeed + ", Total duration: " + nextStepsDuration + ", " + "Left step duration: " + stepDurationLeft);
		 
		if (routeXmlLogger != null)
			routeXmlLogger.addDurationEvent(averageSpeed, nextStepsDuration, stepDurationLeft);
		  
		durationLeft = stepDurationLeft + nextStepsDuration;			
		 
		routeCurrentSpeed = speed;
		routeAverageSpeed = averageSpeed;
		
		return durationLeft;
    }
    
    private Distance calculateDistanceLeft(Location location, List<LatLng> path, double precision, int gpxPathIndex) {
    
    	Distance distance = new Distance();
    
    	if ((location != null) && ((path != null) || (route != null)) &&  (route.getRouteVariant(routeVariantIndex) != null)) {    	
    	         	
    		Pair<Boolean, Integer> locationOnPath;
    		LatLng currentPoint = new LatLng(location.getLatitude(), location.getLongitude());
    		locationOnPath = PolyUtil.isLocationOnPath(currentPoint, path, false, precision);
    		int pathIndex = locationOnPath.second;   		
    		
    		// A negative gpxPathIndex means the caller has none, so the index matched on the path
    		// is used.
    		if (gpxPathIndex < 0) {
    			gpxPathIndex = pathIndex;
    		}
    		
    		distance.totalPathIndex = gpxPathIndex;
    		
    		if (!locationOnPath.first || (gpxPathIndex >= route.getRouteVariant(routeVariantIndex).getGeoPoints().size()) || (gpxPathIndex < 0)) {
    			distance.stepDistanceLeft = -2;
    			distance.totalDistanceLeft = -2;
    			
    			return distance;    			
    		}    		
    		   		
    		// Total distance left is the length of the route's geo points from the current index
    		// to the last point.
    		distance.totalDistanceLeft = SphericalUtil.computeLength(route.getRouteVariant(routeVariantIndex).getGeoPoints().subList(gpxPathIndex, route.getRouteVariant(routeVariantIndex).getGeoPoints().size()));

    		int passedLenght = 0;
    		// Step polylines are laid end to end, so a running point count maps the whole-route
    		// index to its step. Example: steps of 10, 8 and 5 points with gpxPathIndex 12 give 10
    		// (not above 12), then 18, so the step is 1. Steps without a polyline add nothing to
    		// the count.
    		for (int i = 0; i < route.getRouteVariant(routeVariantIndex).getInstructions().size(); i++) {		    		
    			RouteV2.Step step = (RouteV2.Step) route.getRouteVariant(routeVariantIndex).getInstructions().get(i);     		
    			if (step.polyline == null)
    				continue;
    			    			
    			passedLenght += step.polyline.size();
    			if (gpxPathIndex < passedLenght) {
    				
    				distance.stepNumber = i;
		    		// The location is matched again against the single step's polyline to get an
		    		// index local to that step. stepDistanceLeft stays -1 when that index is out
		    		// of range.
		    		locationOnPath = PolyUtil.isLocationOnPath(currentPoint, step.polyline, false, precision);
		    		pathIndex = locationOnPath.second;
		    		distance.stepPathIndex = pathIndex;

		    		if (pathIndex < step.polyline.size() && pathIndex >= 0) {
		    			distance.stepDistanceLeft = SphericalUtil.computeLength(step.polyline.subList(pathIndex, step.polyline.size()));
		    		}		    		
		    		break;
    			}
    		}
    		log.info("Total path length: " + distance.totalDistanceLeft + ", Current path length: " + distance.stepDistanceLeft + ", " + distance.stepNumber);
    	}
    	
    	return distance;
    }
	
	private void updateLocation(Location location) {
	    
		if ((location == null) || (map == null) || (gearMap == null))
			return;

		log.info("updateLocation: (" + location.getLatitude() + "," + location.getLongitude() + ")");

		// The position marker is created lazily on the first location and only on the mirror map.
		if (myPositionMarker == null) {
			myPositionIcon = R.drawable.navigation_arrow;
			myPositionMarker = gearMap.addMarker(new MarkerOptions().flat(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_arrow)).position(new LatLng(location.getLatitude(), location.getLongitude())));
		}
		myPositionMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));

		// True when the fix has no speed or a non-zero speed. A fix standing still keeps the
		// previous bearing so the arrow does not swing to a meaningless heading.
		boolean bearingFlag = (!location.hasSpeed() || (location.hasSpeed() && location.getSpeed() != 0));
		if (bearingFlag) {
			log.info("updateBearing");
			// myPositionIcon tracks the shown icon. The marker is only removed and re-added when
			// the icon must change, not on every update.
			if (myPositionIcon != R.drawable.navigation_arrow) {
				myPositionIcon = R.drawable.navigation_arrow;
				myPositionMarker.remove();
				myPositionMarker = gearMap.addMarker(new MarkerOptions().flat(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_arrow)).position(new LatLng(location.getLatitude(), location.getLongitude())));
			}
			myPositionMarker.setRotation(location.getBearing());
		} else {
			log.info("not updateBearing");
			if (previousBearing != -1) {
				if (myPositionIcon != R.drawable.navigation_arrow) {
					myPositionIcon = R.drawable.navigation_arrow;
					myPositionMarker.remove();
					myPositionMarker = gearMap.addMarker(new MarkerOptions().flat(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_arrow)).position(new LatLng(location.getLatitude(), location.getLongitude())));
				}
				myPositionMarker.setRotation(previousBearing);
			} else {
				if (myPositionIcon != R.drawable.navigation_circle) {
					myPositionIcon = R.drawable.navigation_circle;
					myPositionMarker.remove();
					myPositionMarker = gearMap.addMarker(new MarkerOptions().flat(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_circle)).position(new LatLng(location.getLatitude(), location.getLongitude())));
				}
			}
		}

        CameraPosition cameraPositionMain;
        CameraPosition cameraPositionMirror;
		// North lock always shows bearing 0 with no tilt. Otherwise the camera follows the heading
		// at 45° tilt.
		if (northLock) {

            // The main map uses mapZoomLevel + 16. The mirror map adds consumerAppZoomLevel on top
            // of that.
            cameraPositionMain = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(0).zoom(mapZoomLevel + 16).tilt(0).build();
            cameraPositionMirror = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(0).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(0).build();

		} else {
			if (location.hasBearing() && bearingFlag) {
				log.info("Bearing updated: " + location.getBearing());
				previousBearing = location.getBearing();

                cameraPositionMain = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(location.getBearing()).zoom(mapZoomLevel + 16).tilt(45).build();
                cameraPositionMirror = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(location.getBearing()).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(45).build();

            } else {
				if (previousBearing != -1) {
					log.info("Last bearing updated: " + previousBearing);

                    cameraPositionMain = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(previousBearing).zoom(mapZoomLevel + 16).tilt(45).build();
                    cameraPositionMirror = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).bearing(previousBearing).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(45).build();

                } else {
					log.info("Bearing not updated");

                    cameraPositionMain = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(mapZoomLevel + 16).tilt(45).build();
                    cameraPositionMirror = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(45).build();

                }
			}
		}

        CameraUpdate cameraUpdateMain = CameraUpdateFactory.newCameraPosition(cameraPositionMain);
        CameraUpdate cameraUpdateMirror = CameraUpdateFactory.newCameraPosition(cameraPositionMirror);

		startMapRefreshTimer();

		map.animateCamera(cameraUpdateMain);
		gearMap.animateCamera(cameraUpdateMirror);
	}

	/**
	 * An existing start marker is used as origin. Otherwise the current location becomes the
	 * start. The destination may be null when there is no end marker.
	 */
	private void findRoute() {

		if (startMarker != null) {

			LatLng origin = startMarker.getPosition();
			LatLng dest = endMarker != null ? endMarker.getPosition() : null;

			doFindRoute(origin, dest);

		} else {

			locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                @Override
                public void onCurrentLocationReceived(Location location) {
                    // Without a location or a map, no route is requested.
                    if ((location != null) && (map != null)) {

                        LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());

                        MarkerOptions options = new MarkerOptions();
                        options.position(origin);
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
                        startMarker = map.addMarker(options);

                        // This flag marks the coming address reply as belonging to the start
                        // point.
                        iIsGettingAddressForStartPoint = true;
                        Location location1 = latLngToLocation(origin);
                        locationService.getLocationAddress(location1);

                        LatLng dest = endMarker != null ? endMarker.getPosition() : null;

                        doFindRoute(origin, dest);
                    }
                }
            });
		}
	}
 }
