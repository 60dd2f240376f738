package com.selmeza.navigator.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.SphericalUtil;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.RouteLogger;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import org.apache.log4j.Logger;

public class MainActivity extends AppCompatActivity implements LocationServiceObserver, MainActivityObserver, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static class RemoteConfig {
        RemoteConfig()
        {
        }
        public RemoteAd[] ads;
        public boolean showPlaceDetails;
        public int googleMapsKeyIndex;
        public int streetViewKeyIndex;
        /**
         * Passed to the route logger together with the local recalculation switch.
         */
        public boolean routeRecalculation;
    }

    /**
     * Keyed by waypoint index. An index with no entry causes one waypoint marker to be cleared
     * when a new route is sought.
     */
    private Map<Integer, RouteV2.TextValue> wayPointsMap;

    private Location oldLocation;

    private RouteLogger routeXmlLogger;

    private int mapZoomLevel;
    private boolean northLock;
    private RouteV2 route;
    private boolean isRouteRecalcEnabled;
    private float routeAverageSpeed;
    private float routeCurrentSpeed;
    private List<List<Polyline>> routePolylines;
    private List<Polyline> gearRoutePolylines;
    private int consumerAppZoomLevel;
    /**
     * Selects which route variant is measured, drawn and logged.
     */
    private int routeVariantIndex;
    private boolean isRouteRecalculation;
    private String instruction;
    private String maneuver;
    private String routeType;

    /**
     * Drops the current route and its map objects, then restarts the route search from the current
     * position. It notifies accessory observers that navigation left the route.
     */
    private void doFindNewRoute() {
        log.info("doFindNewRoute");

        Navigator navigator = (Navigator) getApplication();

        // Without a connection, observers get onNoInternet and the current route, markers and
        // updates are left untouched.
        if (!Utils.isInternetConnection(this)) {
            Utils.showToast(this, R.string.no_internet, Toast.LENGTH_SHORT);
            if (navigator.getAccessoryProviderServiceObserver() != null) {
                for (AccessoryProviderServiceObserver accessoryProviderServiceObserver : navigator.getAccessoryProviderServiceObserver())
                    accessoryProviderServiceObserver.onNoInternet();
            }
            return;
        }

        // Set before teardown and reset to false only at the end of doStart, so it stays true for
        // the whole search-and-restart cycle.
        isRouteRecalculation = true;

        if (navigator.getAccessoryProviderServiceObserver() != null) {
            for (AccessoryProviderServiceObserver accessoryProviderServiceObserver : navigator.getAccessoryProviderServiceObserver())
                accessoryProviderServiceObserver.onNavigationOutOfRoute();
        }

        stopUpdates();

        if (myPositionMarker != null) {
            myPositionMarker.remove();
            myPositionMarker = null;
            // -1 marks that no position icon is shown, so the next one is drawn fresh.
            myPositionIcon = -1;
        }

        // With waypoints present, each index that has no entry in wayPointsMap clears one waypoint
        // marker, lowest-numbered first. For example, three waypoints with only index 0 mapped
        // make two calls, which clear waypoint 1 and then waypoint 2.
        if (route != null && route.getWayPoints().size() > 0) {
            for (int i = 0, size = route.getWayPoints().size(); i < size; i++) {
                if (null == wayPointsMap.get(i))
                    doClearWayPoint();
            }
            // Each polyline is removed from the map before its list is dropped. Clearing the list
            // alone would leave the lines drawn. Null entries are skipped.
            if (routePolylines != null) {
                ListIterator<List<Polyline>> routePolylinesIterator = routePolylines.listIterator();
                List<Polyline> routePolyline;
                while (routePolylinesIterator.hasNext()) {
                    routePolyline = routePolylinesIterator.next();
                    ListIterator<Polyline> routePolylineIterator = routePolyline.listIterator();
                    Polyline polyline;
                    while (routePolylineIterator.hasNext()) {
                        polyline = routePolylineIterator.next();
                        if (polyline != null) {
                            polyline.remove();
                        }
                    }
                }

                routePolylines.clear();
                routePolylines = null;
            }

            if (gearRoutePolylines != null) {
                for (Polyline polyline : gearRoutePolylines)
                    polyline.remove();

                gearRoutePolylines.clear();
                gearRoutePolylines = null;
            }

            if (startMarker != null) {
                startMarker.remove();
                startMarker = null;
            }

            for (Marker marker : routeMarkers)
                marker.remove();

            routeMarkers.clear();

        } else {
            clear(true, false);
        }

        route = null;
        clearGeoFences();

        Bundle bundle = new Bundle();
        bundle.putBoolean("outOfRoute", true);
        onConnected(bundle);
    }

    // Clears only the first waypoint that is currently set.
    private void doClearWayPoint() {
        log.info("doClearWayPoint");

        if (waypoint1Marker != null) {
            waypoint1Marker.remove();
            waypoint1Marker = null;
            if (wayPoint1SearchView != null)
                wayPoint1SearchView.setQuery("", false);
            return;
        }

        if (waypoint2Marker != null) {
            waypoint2Marker.remove();
            waypoint2Marker = null;
            if (wayPoint2SearchView != null)
                wayPoint2SearchView.setQuery("", false);
            return;
        }

        if (waypoint3Marker != null) {
            waypoint3Marker.remove();
            waypoint3Marker = null;
            if (wayPoint3SearchView != null)
                wayPoint3SearchView.setQuery("", false);
        }
    }

    /**
     * Returns true only when fine location is already granted. Only location is ever requested
     * here. storageGranted, storageRequestCode and iconRequestCode do not change the result.
     */
    private boolean requestLocationAndStoragePermission(final int locationRequestCode,
                                                        final int storageRequestCode,
                                                        final int iconRequestCode,
                                                        boolean checkSettings)
    {
        boolean res = false;
        boolean locationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (locationGranted) {
            res = true;
            if (checkSettings) {
                checkLocationSettings();
            }
        }

        if (!locationGranted) {
            // When a rationale is due, the permission request waits until the user presses OK in
            // the dialog, so false is returned while the request is still pending.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showInformation(
                        R.string.permission_location_title,
                        R.string.permission_location,
                        R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
            }
        }
        return res;
    }

    /**
     * Returns true only if fine location is already granted, optionally checking device location
     * settings as well. Otherwise it requests the permission, after a rationale dialog when
     * Android asks for one, and returns false.
     */
    private boolean requestLocationPermission(final int requestCode, boolean checkSettings) {
        boolean res = false;
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            res = true;
            if (checkSettings)
                checkLocationSettings();
        }

        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showInformation(
                        R.string.permission_location_title,
                        R.string.permission_location,
                        R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            }
        }
        return res;
    }

    /**
     * Checks that device settings can satisfy the location service's request type. Does nothing
     * before locationService exists.
     */
    private void checkLocationSettings() {
        if (locationService == null)
            return;

        LocationRequest locationRequest = locationService.getLocationRequestType();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        if (result != null) {
            result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        LocationSettingsResponse response = task.getResult(ApiException.class);
                    } catch (ApiException exception) {
                        // Only a resolvable failure starts the system dialog, and its result comes
                        // back with request code 9902. Any other failure is ignored.
                        if (exception.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(MainActivity.this, 9902);
                            } catch (IntentSender.SendIntentException | ClassCastException e) {
                                /* Unable to do anything. */
                            }
                        }
                    }
                }
            });
        }
    }

    private List<Marker> routeMarkers;

    /**
     * Resets per-trip counters and draws the selected route variant on the second map. It then
     * moves both cameras, swaps the buttons and notifies observers before starting updates and
     * geofences. It needs route, routeType, startMarker and endMarker to be non-null.
     */
    private void doStart() {
        locationUpdatesCounter = 0L;
        durationCalculationCounter = 0L;

        sumSpeed = 0;

        // -1 marks a distance, step or bearing that has not been computed yet for this trip.
        routeTotalDistanceLeft = -1;
        routeStepDistanceLeft = -1;

        routeStepNumber = -1;
        routePreviousStepNumber = -1;
        instructionStepNumber = -1;

        arriveTime = "";
        routeCurrentSpeed = 0;
        routeAverageSpeed = 0;
        routeLastCurrentSpeed = 0;

        previousBearing = -1;
        detectedActivity = DetectedActivity.UNKNOWN;

        oldLocation = null;

        gearMap.clear();

        // Length of the selected variant's path in meters, measured over the sphere.
        routeTotalDistance = SphericalUtil.computeLength(route.getRouteVariant(routeVariantIndex).getGeoPoints());

        if (gearRoutePolylines != null) {
            gearRoutePolylines.clear();
            gearRoutePolylines = null;
        }
        gearRoutePolylines = new ArrayList<>();

        log.info("Route total distance: " + routeTotalDistance);

        // Transit routes draw the whole path dotted at zIndex 0. Every step whose mode is set and
        // is not walking is then drawn solid at zIndex 1, above the dotted path. Steps with a null
        // mode get no solid segment.
        if (routeType.compareTo("transit") == 0) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(route.getRouteVariant(routeVariantIndex).getGeoPoints())
                    .width(20).zIndex(0).color(getResources().getColor(R.color.navigator_route_color))
                    .startCap(new RoundCap()).endCap(new RoundCap()).pattern(Arrays.asList(new Gap(10), new Dot()));
            Polyline polyline = gearMap.addPolyline(polylineOptions);
            gearRoutePolylines.add(polyline);

            for (int i = 0; i < route.getRouteVariant(routeVariantIndex).getInstructions().size(); i++) {
                RouteV2.Step step = route.getRouteVariant(routeVariantIndex).getInstructions().get(i);
                if (step.mode != null && step.mode.compareTo("walking") != 0) {
                    polylineOptions = new PolylineOptions();
                    polylineOptions
                            .addAll(step.polyline)
                            .width(20)
                            .zIndex(1)
                            .startCap(new RoundCap())
                            .endCap(new RoundCap())
                            .color(getResources().getColor(R.color.navigator_route_transit_color));
                    polyline = gearMap.addPolyline(polylineOptions);
                    gearRoutePolylines.add(polyline);
                }
            }
        } else {
            PolylineOptions polylineOptions = new PolylineOptions();
            for (int i = 0; i < route.getRouteVariant(routeVariantIndex).getGeoPoints().size(); i++) {
                polylineOptions.add(route.getRouteVariant(routeVariantIndex).getGeoPoints().get(i))
                        .width(20)
                        .color(getResources().getColor(R.color.navigator_route_color))
                        .startCap(new RoundCap())
                        .endCap(new RoundCap());
            }
            Polyline polyline = gearMap.addPolyline(polylineOptions);
            gearRoutePolylines.add(polyline);
        }

        // Undo the +2 from an earlier start that left isInGeofence set, so the +2 below is not
        // applied twice. For example, base 0 gives 2, and a second start gives 0 and then 2 again.
        if (isInGeofence) {
            mapZoomLevel = mapZoomLevel - 2;
        }
        isInGeofence = true;
        mapZoomLevel = mapZoomLevel + 2;

        removeVoices();

        MarkerOptions homeMarkerOptions = new MarkerOptions();
        homeMarkerOptions.position(startMarker.getPosition());
        homeMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
        gearMap.addMarker(homeMarkerOptions);

        MarkerOptions destinationMarkerOptions = new MarkerOptions();
        destinationMarkerOptions.position(endMarker.getPosition());
        destinationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_destination));
        gearMap.addMarker(destinationMarkerOptions);

        if (waypoint1Marker != null) {
            MarkerOptions waypointMarkerOptions = new MarkerOptions();
            waypointMarkerOptions.position(waypoint1Marker.getPosition());
            waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
            gearMap.addMarker(waypointMarkerOptions);
        }
        if (waypoint2Marker != null) {
            MarkerOptions waypointMarkerOptions = new MarkerOptions();
            waypointMarkerOptions.position(waypoint2Marker.getPosition());
            waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
            gearMap.addMarker(waypointMarkerOptions);
        }
        if (waypoint3Marker != null) {
            MarkerOptions waypointMarkerOptions = new MarkerOptions();
            waypointMarkerOptions.position(waypoint3Marker.getPosition());
            waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
            gearMap.addMarker(waypointMarkerOptions);
        }

        // The phone map zooms to mapZoomLevel + 16, for example 18 after the +2 above. The second
        // map adds consumerAppZoomLevel on top of that. Both maps tilt 45 degrees unless northLock
        // is set.
        CameraUpdate homeCam = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(startMarker.getPosition()).zoom(mapZoomLevel + 16).tilt(northLock ? 0 : 45f).build());
        CameraUpdate startCam = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(startMarker.getPosition()).zoom(mapZoomLevel + 16 + consumerAppZoomLevel).tilt(!northLock ? 45f : 0).build());

        // The phone map animates to the start, while the second map jumps there at once.
        map.animateCamera(homeCam);
        gearMap.moveCamera(startCam);

        startButton.hide();
        myLocationButton.hide();
        mapTypeButton.hide();
        trafficButton.hide();

        hideDirectionsMenu();

        // new Handler() binds to the looper of the calling thread. Stop and pause therefore appear
        // there half a second after the other buttons are hidden.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                stopButton.show();
                pauseButton.show();
            }
        }, 500);

        disableControls();

        Navigator navigator = (Navigator) getApplication();

        if (navigator.getAccessoryProviderServiceObserver() != null) {
            for (AccessoryProviderServiceObserver accessoryProviderServiceObserver : navigator.getAccessoryProviderServiceObserver()) {
                // The TTS preference is read for each observer. An empty value falls back to
                // "google".
                String ttsType = Utils.getStringPreference(this, "ttsTypePreference");
                log.info("Stored TTS engine: " + ttsType);
                if (ttsType.length() == 0)
                    ttsType = "google";
                accessoryProviderServiceObserver.onNavigationStarted(ttsType);
            }
        }

        // Voice output goes to "watch" when no preference is stored.
        voiceOutput = Utils.getStringPreference(this, "voiceOutputPreference", "watch");

        if (routeXmlLogger != null) {
            routeXmlLogger.start();
            // With no remote config, route recalculation is logged as false.
            routeXmlLogger.addConfig(fromSearchView.getQuery().toString(), startMarker.getPosition(),
                    toSearchView.getQuery().toString(), endMarker.getPosition(),
                    config != null ? config.routeRecalculation : false,
                    isRouteRecalcEnabled);
            routeXmlLogger.addRoute(route.getRouteVariant(routeVariantIndex).getGeoPoints());
        }

        instruction = getString(R.string.navigation_started);
        maneuver = "home";

        if (navigator.getAccessoryProviderServiceObserver() != null) {
            if (navigator.getAccessoryProviderServiceObserver() != null) {
                for (AccessoryProviderServiceObserver accessoryProviderServiceObserver : navigator.getAccessoryProviderServiceObserver())
                    accessoryProviderServiceObserver.onNewManeuverAndDistancesReady(instruction, maneuver, formatDistance(routeTotalDistanceLeftPrev), "", "", "", "");
            }
        }

        // Updates start here only when fine location is already granted. Otherwise a request with
        // code 7700 is issued and nothing starts in this call.
        if (requestLocationPermission(7700, false))
            startUpdates();

        // Geofences are created after updates are requested. The navigation state becomes started
        // only as the last step.
        createGeoFences(route);

        isRouteRecalculation = false;
        navigationState = NavigationState.started;
    }

    private enum NavigationState { stopped, started, paused }


    private float previousBearing;
    private String voiceOutput;


    private NavigationState navigationState;
    private int myPositionIcon;
    private Marker myPositionMarker;

    private String arriveTime;


    private long durationCalculationCounter;
    private double routeStepDistanceLeft;
    private double routeTotalDistanceLeft;
    private double routeTotalDistanceLeftPrev;


    private long locationUpdatesCounter;
    private int detectedActivity;


    private float routeLastCurrentSpeed;
    private int routePreviousStepNumber;
    private int routeStepNumber;
    private int instructionStepNumber;

    private float sumSpeed;

    private LocationService locationService;
    private double routeTotalDistance;

    private Marker startMarker;
    private Marker waypoint1Marker;
    private Marker waypoint2Marker;
    private Marker waypoint3Marker;
    private Marker endMarker;

    private FloatingActionButton startButton;
    private FloatingActionButton stopButton;
    private FloatingActionButton pauseButton;
    private FloatingActionButton myLocationButton;
    private FloatingActionButton mapTypeButton;
    private FloatingActionButton trafficButton;

    private CustomSearchView fromSearchView;
    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;
    private CustomSearchView toSearchView;

    private GoogleMap map;

    private boolean isInGeofence;

    private GoogleMap gearMap;

    private Logger log;

    private RemoteConfig config;
}
