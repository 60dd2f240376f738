package com.selmeza.navigator.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.RouteLogger;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Main screen that handles place searches, navigation start, pause and stop, and a second map
 * mirrored to a connected watch. Location, place and watch events arrive through the observer
 * interfaces it implements.
 */
public class MainActivity extends AppCompatActivity
                          implements LocationServiceObserver, MainActivityObserver,
                                     GoogleApiClient.ConnectionCallbacks,
                                     GoogleApiClient.OnConnectionFailedListener
{
    private Logger log;

    private RemoteConfig config;

    private static final int ACT_MAP_ACTIVITY_REQUEST_CODE = 9905;

    private static final int LOC_UPDATE_PERMISSION_REQUEST_CODE = 7700;
    private static final int NEARBY_PERMISSION_REQUEST_CODE = 7701;

    private RelativeLayout mapViewContainer;
    private CircularProgressIndicator progressBar;

    private FloatingActionButton startButton;
    private FloatingActionButton stopButton;
    private FloatingActionButton pauseButton;
    private FloatingActionButton resumeButton;
    private FloatingActionButton myLocationButton;
    private FloatingActionButton trafficButton;
    private FloatingActionButton mapTypeButton;

    private LocationService locationService;

    private RouteLogger routeXmlLogger;

    private boolean isRouteRecalculation;
    private NavigationState navigationState;

    private GoogleMap gearMap;
    private GoogleMap map;
    private boolean isGearMapUpdateEnabled = false;
    private boolean isMapViewOpened = false;

    private Location lastLocation;
    private Location oldLocation;
    private Marker myPositionMarker;
    private int myPositionIcon;
    private int detectedActivity;

    private boolean nightMode = false;
    private String voiceOutput;
    private float routeAverageSpeed;
    private float routeLastCurrentSpeed;
    private float routeCurrentSpeed;

    private Handler mapDelayedRefreshHandler;
    private Runnable mapDelayedRefreshCallback;

    private String mapTappedAddress;
    private LatLng mapTappedLatLng;
    private Marker mapTappedMarker;
    private boolean isFreePreview;
    private boolean isStreetViewImageAcquiring;
    private int consumerAppZoomLevel;
    private boolean showStreetView = false;
    private int mapZoomLevel;

    private boolean isConsumerApplicationStarted;
    private boolean isInGeofence;

    private enum NavigationState {
        stopped,
        started,
        paused
    }

    @Override
    public void onPlaceLocationReceivingStarted() {
        log.info("onPlaceLocationReceivingStarted");
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaceLocationReceivingFinished(final Location feature) {
        log.info("onPlaceLocationReceivingFinished: " + feature);
        progressBar.setVisibility(View.GONE);
        if (feature != null) {
            feature.getExtras().getString("address");
            onLocationReceivingFinished(feature, null);
        }
    }

    @Override
    public void onPlaceDetailsReceivingStarted() {
        log.info("onPlaceDetailsReceivingStarted");
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaceDetailsReceivingFinished(LocationService.PlaceDetails feature, LatLng latLng, String name) {
        log.info("onPlaceDetailsReceivingFinished");
        progressBar.setVisibility(View.GONE);
        // Results that arrive after the map view was closed are dropped.
        if (!isMapViewOpened) return;

        if (feature != null && map != null) {
            mapTappedLatLng = new LatLng(latLng.latitude, latLng.longitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_map));
            if (feature.address != null && feature.address.length() > 0) {
                mapTappedAddress = name + ", " + feature.address;
                markerOptions
                        .position(mapTappedLatLng)
                        .title(getString(R.string.found_here))
                        .snippet(feature.address);
            } else {
                // Locale.UK keeps '.' as the decimal separator whatever the device locale, so
                // 51.50735, -0.12776 always reads "(51.5074, -0.1278)".
                mapTappedAddress = String.format(Locale.UK, "(%.4f, %.4f)", latLng.latitude, latLng.longitude);
                markerOptions
                        .position(mapTappedLatLng)
                        .title(getString(R.string.not_found_here))
                        .snippet(mapTappedAddress);
            }
            // Only one tapped marker is kept on the map; the previous one is removed before
            // adding.
            if (mapTappedMarker != null) mapTappedMarker.remove();
            mapTappedMarker = map.addMarker(markerOptions);
            // Tag order is name, opened, rating; anything reading the tag relies on these
            // positions.
            ArrayList<Object> tagData = new ArrayList<Object>();
            tagData.add(name);
            tagData.add(feature.opened);
            tagData.add(feature.rating);
            mapTappedMarker.setTag(tagData);
            mapTappedMarker.showInfoWindow();
        }
    }

    @Override
    public void onPlacesNearbyReceivingStarted() {
        log.info("onPlacesNearbyReceivingStarted");
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlacesNearbyReceivingFinished(final ArrayList<LocationService.PlaceDetails> features, String name) {
        log.info("onPlacesNearbyReceivingFinished");
        progressBar.setVisibility(View.GONE);
        if (features != null && features.size() != 0) {
            if (features.size() == 1) {
                // Locale.UK gives '.' decimals. Coordinates stay under 1000 in magnitude, so no
                // grouping separator ever appears. Up to 8 digits turns 51.5073509 into
                // "51.5073509" and 2.0 into "2".
                NumberFormat decimalFormat = NumberFormat.getInstance(Locale.UK);
                decimalFormat.setMaximumFractionDigits(8);
                String latLng = decimalFormat.format(features.get(0).position.latitude) + "," +
                                decimalFormat.format(features.get(0).position.longitude);
                String searchQuery = features.get(0).name;
                if (features.get(0).address != null && features.get(0).address.length() > 0) {
                    searchQuery += ", " + features.get(0).address;
                }
                // Only empty when the name is empty and no address was appended. The query then
                // falls back to the coordinates, e.g. "(51.5,-0.12)".
                if (TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "(" + latLng + ")";
                }

                RemoteLocationSuggestionsProvider.AddressLocation location =
                        new RemoteLocationSuggestionsProvider.AddressLocation();
                location.name = features.get(0).name;
                location.address = features.get(0).address;
                location.type = PlacesListAdapter.placeToIconAsText(this, features.get(0).type);
                location.latLng = latLng;

                Gson gson = new Gson();
                String data = null;
                try {
                    data = gson.toJson(location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent searchIntent = new Intent();
                searchIntent.setAction(Intent.ACTION_SEARCH);
                // The query is put into the URI path without escaping, so commas and spaces are
                // carried as-is.
                Uri uri = new Uri.Builder().encodedPath(searchQuery).build();
                searchIntent.setData(uri);
                searchIntent.putExtra(SearchManager.EXTRA_DATA_KEY, data);
                // A single result is handed to the normal search-intent handling instead of
                // opening the map list.
                onNewIntent(searchIntent);

            } else {
                if (requestLocationPermission(NEARBY_PERMISSION_REQUEST_CODE, true)) {
                    if (locationService != null) {

                        // Insert an advertised watch app at the top of the list
                        if (config.ads != null && config.ads.length > 0) {
                            String modelName = Navigator.getModelName();
                            for (RemoteAd ad : config.ads) {
                                if (ad.type.compareTo("fit") == 0) {
                                    if (Utils.isGearFit(modelName)) {
                                        if (ad.store.compareTo("play") == 0 && Utils.isAppInstalled(this, ad.id)) {
                                            break;
                                        }
                                        LocationService.PlaceDetails adItem = new LocationService.PlaceDetails();
                                        adItem.name = ad.name;
                                        adItem.address = ad.text;
                                        // -1 for opened and rating marks these items as ads rather
                                        // than places.
                                        adItem.opened = -1;
                                        adItem.rating = -1;
                                        adItem.type = "";
                                        // extra always holds four comma-separated fields: icon,
                                        // id, store, then the url or a single space.
                                        adItem.extra = ad.icon + "," + ad.id + "," + ad.store + "," + " ";
                                        features.add(0, adItem);
                                        break;
                                    }
                                } else if (ad.type.compareTo("galaxy") == 0) {
                                    if (Utils.isGalaxyWatch(modelName) || Utils.isGearSport(modelName) ||
                                            Utils.isGearS3(modelName) || Utils.isGearS2(modelName)) {
                                        if (ad.store.compareTo("play") == 0 && Utils.isAppInstalled(this, ad.id)) {
                                            break;
                                        }
                                        LocationService.PlaceDetails adItem = new LocationService.PlaceDetails();
                                        adItem.name = ad.name;
                                        adItem.address = ad.text;
                                        adItem.opened = -1;
                                        adItem.rating = -1;
                                        adItem.type = "";
                                        adItem.extra = ad.icon + "," + ad.id + "," + ad.store + "," + " ";
                                        features.add(0, adItem);
                                        break;
                                    } else if (ad.store.compareTo("galaxy") == 0) {
                                        LocationService.PlaceDetails adItem = new LocationService.PlaceDetails();
                                        adItem.name = ad.name;
                                        adItem.address = ad.text;
                                        adItem.opened = -1;
                                        adItem.rating = -1;
                                        adItem.type = "";
                                        adItem.extra = ad.icon + "," + ad.id + "," + ad.store + "," + ad.url;
                                        features.add(0, adItem);
                                    }
                                }
                            }
                        }

                        final Intent intent = new Intent();
                        intent.setClass(MainActivity.this, MapActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("placesDataBundle", features);

                        // The map screen opens even when no current location comes back.
                        // "locationDataBundle" is then simply absent.
                        locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                            @Override
                            public void onCurrentLocationReceived(Location location) {
                                if (location != null) {
                                    LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                                    bundle.putParcelable("locationDataBundle", currentLocation);
                                }

                                intent.putExtra("placesDataIntent", bundle);
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        MainActivity.this, mapViewContainer, "map_transition");
                                startActivityForResult(intent, ACT_MAP_ACTIVITY_REQUEST_CODE, options.toBundle());
                            }
                        });
                    }
                }
            }
        } else {
            // No places found: fall back to a plain text search on the original name.
            Intent searchIntent = new Intent();
            searchIntent.setAction(Intent.ACTION_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, name);
            onNewIntent(searchIntent);
        }
    }

    @Override
    public void onWearableDeviceConnected(String manufacturer) {
        log.info("onWearableDeviceConnected: " + manufacturer);
        FirebaseCrashlytics.getInstance().setCustomKey("wearable", manufacturer);
    }

    @Override
    public void onWearableDeviceDisconnected(String manufacturer) {
        log.info("onWearableDeviceDisconnected: " + manufacturer);
        // Cleared to an empty value rather than removed, so crash reports show no wearable after a
        // disconnect.
        FirebaseCrashlytics.getInstance().setCustomKey("wearable", "");
    }

    @Override
    public void onScreenInfoReceived(int width, int height) {
        log.info("onScreenInfoReceived: " + width + "," + height);
    }

    @Override
    public void onConsumerApplicationStarted() {
        log.info("onConsumerApplicationStarted");
        // Set on the calling thread at once; the map work below is queued to the UI thread.
        isConsumerApplicationStarted = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isGearMapUpdateEnabled = true;
                setGearMapSize();
                // Removing any pending refresh first keeps repeated starts from stacking
                // callbacks; only one refresh runs, 500 ms later.
                mapDelayedRefreshHandler.removeCallbacks(mapDelayedRefreshCallback);
                mapDelayedRefreshHandler.postDelayed(mapDelayedRefreshCallback, 500);
                showAdIfAvailable();
            }
        });

        // Send default config to consumer app
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Navigator application = (Navigator) getApplication();
                if (application.getAccessoryProviderServiceObserver() != null) {
                    // Defaults to metric when the preference has never been set.
                    boolean value = Utils.getBoolPreference(MainActivity.this, "unitTypePreference", true);
                    Map<String, String> config = new HashMap<>(5);
                    config.put("units", value ? "metric" : "imperial");
                    for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                        observer.onConfigChanged(config);
                    }
                }
            }
        });
    }

    @Override
    public void onConsumerApplicationStopped() {
        log.info("onConsumerApplicationStopped");
        isConsumerApplicationStarted = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onConsumerApplicationVisibilityChanged(boolean isVisible) {
        log.info("onConsumerApplicationVisibilityChanged");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Map pushes stop while the watch app is hidden; a refresh is scheduled only when
                // it becomes visible again.
                isGearMapUpdateEnabled = isVisible;
                if (isVisible) {
                    mapDelayedRefreshHandler.removeCallbacks(mapDelayedRefreshCallback);
                    mapDelayedRefreshHandler.postDelayed(mapDelayedRefreshCallback, 500);
                }
            }
        });

    }

    @Override
    public void onMapZoomOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Watch zoom offset is clamped to -10..10.
                if (consumerAppZoomLevel > -10) {
                    --consumerAppZoomLevel;
                }
                log.info("onMapZoomOut: " + consumerAppZoomLevel);
                updateLocation(lastLocation);
            }
        });
    }

    @Override
    public void onMapZoomIn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (consumerAppZoomLevel < 10) {
                    ++consumerAppZoomLevel;
                }
                log.info("onMapZoomIn: " + consumerAppZoomLevel);
                updateLocation(lastLocation);
            }
        });
    }

    @Override
    public void onViewModeChanged(ViewMode mode) {
        log.info("onViewModeChanged: " + mode);
        // A null mode is treated like any mode other than street view.
        if (mode == null) {
            showStreetView = false;
        } else if (mode == ViewMode.viewModeStreetView) {
            showStreetView = true;
        } else {
            showStreetView = false;
        }
        if (navigationState != NavigationState.stopped) {
            if (showStreetView) {
                // A street view image is requested only when no acquisition is running and no last
                // location exists.
                if (!isStreetViewImageAcquiring && lastLocation == null) {
                    if (locationService != null) {
                        locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                            @Override
                            public void onCurrentLocationReceived(Location location) {
                                if (location != null) {
                                    // Each zoom step tilts by 3 degrees: offset 10 gives pitch 60,
                                    // 0 gives 90, -10 gives 120.
                                    double zoomLevel = 3.0 * consumerAppZoomLevel;
                                    double pitch = 90.0 - zoomLevel;
                                    locationService.getStreetViewImage(
                                            new LatLng(location.getLatitude(), location.getLongitude()),
                                            location.getBearing(),
                                            pitch, Navigator.getGearScreenWidth(),
                                            Navigator.getGearScreenHeight());
                                }
                            }
                        });
                    }
                }
            } else {
                getGearMap(false);
            }
        }
    }

    @Override
    public void onThemeModeChanged(ThemeMode mode) {
        log.info("onThemeModeChanged");
        if (mode == ThemeMode.themeModeNight) {
            nightMode = true;
        } else {
            nightMode = false;
        }
    }

    /**
     * Also called with a null view. observer.onNavigationStopped then receives true, meaning the
     * stop did not come from the button.
     */
    public void onNavigationStopClicked(View view) {
        log.info("onNavigationStopClicked");
        // Stop and pause are ignored while a route is being recalculated.
        if (isRouteRecalculation) {
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (navigationState == NavigationState.started ||
            navigationState == NavigationState.paused) {

            // Captured before the state changes, so the right button (pause or resume) is hidden
            // below.
            boolean buttonsPaused = false;
            if (navigationState == NavigationState.paused) {
                buttonsPaused = true;
            }

            navigationState = NavigationState.stopped;
            stopMapRefreshTimer();

            // Stop route logging
            if (routeXmlLogger != null) {
                routeXmlLogger.stop();
            }

            if (isInGeofence) {
                // Takes 2 off mapZoomLevel only when isInGeofence is set. Clearing the flag next
                // keeps a second stop from subtracting again.
                mapZoomLevel -= 2;
            }
            isInGeofence = false;
            consumerAppZoomLevel = 0;
            routeCurrentSpeed = 0;
            routeAverageSpeed = 0;
            routeLastCurrentSpeed = 0;
            detectedActivity = 4;
            oldLocation = null;
            if (myPositionMarker != null) {
                myPositionMarker.remove();
                myPositionMarker = null;
                // -1 means no position icon is currently shown.
                myPositionIcon = -1;
            }
            removeVoices();
            stopVoice();

            Navigator application = (Navigator) getApplication();
            if (application.getAccessoryProviderServiceObserver() != null) {
                for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                    observer.onNavigationStopped(view == null);
                }
            }

            clearGeoFences();
            stopUpdates();

            enableControls();
            stopButton.hide();
            if (buttonsPaused) {
                resumeButton.hide();
            } else {
                pauseButton.hide();
            }

            // The idle buttons appear 500 ms after the hide calls above, so they do not show while
            // those are still animating out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startButton.show();
                    myLocationButton.show();
                    mapTypeButton.show();
                    trafficButton.show();

                    showDirectionsMenu();
                }
            }, 500);

            // Re-center to updated position
            if (map != null && gearMap != null) {
                CameraPosition currentPosition = map.getCameraPosition();
                CameraPosition newPositionMap = new CameraPosition.Builder()
                        .target(currentPosition.target)
                        .zoom(mapZoomLevel + 13)
                        .bearing(currentPosition.bearing)
                        .tilt(0).build();
                CameraPosition newPositionGear = new CameraPosition.Builder()
                        .target(gearMap.getCameraPosition().target)
                        .zoom(mapZoomLevel + 16 + consumerAppZoomLevel)
                        .bearing(gearMap.getCameraPosition().bearing)
                        .tilt(0).build();

                CameraUpdate mapUpdate = CameraUpdateFactory.newCameraPosition(newPositionMap);
                CameraUpdate gearUpdate = CameraUpdateFactory.newCameraPosition(newPositionGear);
                map.animateCamera(mapUpdate);
                gearMap.moveCamera(gearUpdate);
            }

            isFreePreview = false;
        }
    }

    public void onNavigationPauseClicked(View view) {
        log.info("onNavigationPauseClicked");
        if (isRouteRecalculation) {
            return;
        }

        // Acts as a toggle: started becomes paused, and paused resumes to started. The new state
        // is assigned last, after the observers are notified.
        if (navigationState == NavigationState.started) {
            stopMapRefreshTimer();

            pauseButton.hide();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeButton.show();
                    myLocationButton.show();
                }
            }, 500);

            // Remove position marker
            if (myPositionMarker != null) {
                myPositionMarker.remove();
                myPositionMarker = null;
                myPositionIcon = -1;
            }

            Navigator application = (Navigator) getApplication();
            if (application.getAccessoryProviderServiceObserver() != null) {
                for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                    observer.onNavigationPaused();
                }
            }

            stopUpdates();

            navigationState = NavigationState.paused;
        } else if (navigationState == NavigationState.paused) {

            hidePagerScript();
            hidePlaceDetails();

            resumeButton.hide();
            myLocationButton.hide();
            mapTypeButton.hide();
            trafficButton.hide();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseButton.show();
                }
            }, 500);

            Navigator application = (Navigator) getApplication();
            if (application.getAccessoryProviderServiceObserver() != null) {
                for (AccessoryProviderServiceObserver observer : application.getAccessoryProviderServiceObserver()) {
                    // An empty stored engine falls back to "google".
                    String engine = Utils.getStringPreference(this, "ttsTypePreference");
                    log.info("Stored TTS engine: " + engine);
                    if (engine.length() == 0) engine = "google";
                    observer.onNavigationStarted(engine);
                }
            }

            // Output goes to the watch when the preference was never set.
            voiceOutput = Utils.getStringPreference(this, "voiceOutputPreference", "watch");
            // Updates start only if permission is already granted. The state still becomes started
            // either way.
            boolean isPermitted = requestLocationPermission(LOC_UPDATE_PERMISSION_REQUEST_CODE, true);
            if (isPermitted) {
                startUpdates();
            }

            navigationState = NavigationState.started;
        }
    }

    /**
     * Entry of config.ads. type ("fit" or "galaxy") selects which watch models see the ad. store
     * ("play" or "galaxy") decides the installed-app check and whether url is used.
     */
    public static class RemoteAd {
        public String icon;
        public String id;
        public String name;
        public String store;
        public String text;
        public String type;
        public String url;

        RemoteAd() {
        }
    }

}
