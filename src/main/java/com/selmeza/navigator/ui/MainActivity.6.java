package com.selmeza.navigator.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Map3rdPartyEngine;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import org.apache.log4j.Logger;

/**
 * Main map screen. Reacts to location service events, Google API client connection events and
 * permission results, and handles view and share launch intents once the client connects.
 */
public class MainActivity
        extends AppCompatActivity
        implements LocationServiceObserver, MainActivityObserver,
                   GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Navigation state decides whether a location permission grant restarts updates.
     */
    private enum NavigationState {
        stopped,
        started,
        paused
    }

    private LocationService     locationService;
    private Logger              log;
    private PlacesClient        placesClient;
    private GoogleApiClient     apiClient;
    private GoogleMap           map;
    private Marker              startMarker;
    private Marker              myPositionMarker;
    private int                 myPositionIcon;
    private int                 detectedActivity;
    private Intent              startIntent;
    private Uri                 gpxUri;
    private boolean             isLocationServiceAvailable;
    private boolean             isResolvingGooglePlayError;
    private Map3rdPartyEngine   mapEngine;

    private GoogleMap           gearMap;

    private NavigationState     navigationState;

    /**
     * Permission check results
     * @param requestCode Code of permission check request
     * @param permissions List of permissions asked
     * @param grantResults Grant results for entries listed in permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 7700:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (map != null) {
                        try {
                            map.setMyLocationEnabled(true);
                        } catch (SecurityException e) {
                            // User hasn't granted needed permissions
                            e.printStackTrace();
                        }
                    }
                    // Updates restart only if navigation was started, so a grant while stopped or
                    // paused does not begin them.
                    if (navigationState == NavigationState.started) {
                        startUpdates();
                    }
                    checkLocationSettings();
                }
                break;
            case 7701:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (map != null) {
                        try {
                            map.setMyLocationEnabled(true);
                        } catch (SecurityException e) {
                            // User hasn't granted needed permissions
                            e.printStackTrace();
                        }
                        // Reconnect and settings check run only when the map exists, unlike the
                        // 7700 case, which runs them regardless.
                        onConnected(null);
                        checkLocationSettings();
                    }
                }
                break;
            case 7900:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mapEngine != null) {
                        try {
                            mapEngine.init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 7901:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mapEngine != null) {
                        try {
                            mapEngine.init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Launch onNavigationStartClicked callback after onRequestPermissionsResult
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The null argument stands in for the clicked view.
                            onNavigationStartClicked(null);
                        }
                    });

                }
                break;
            case 7902:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mapEngine != null) {
                        try {
                            mapEngine.init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Parses the Uri saved when the launch intent was handled.
                    parseGpxFile(gpxUri);
                }
                break;
            case 7999:
                // Both results are needed. Index 0 gates the map's location layer and reconnect,
                // index 1 gates the map engine; each is handled on its own.
                if (grantResults.length > 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (map != null) {
                            try {
                                map.setMyLocationEnabled(true);
                            } catch (SecurityException e) {
                                // User hasn't granted needed permissions
                                e.printStackTrace();
                            }
                            onConnected(null);
                            checkLocationSettings();
                        }
                    }
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        if (mapEngine != null) {
                            mapEngine.init();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Google API client connection callback.
     * @param connectionHint Connection hint
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        log.info("onLocationServiceConnected");
        if (locationService == null) {
            isLocationServiceAvailable = false;
            // Returns before touching startIntent, so a pending launch intent is kept for the next
            // connection.
            return;
        }
        isLocationServiceAvailable = true;

        locationService.setGoogleApiClient(apiClient, placesClient);
        RemoteLocationSuggestionsProvider.setGoogleApiClient(apiClient, placesClient);

        boolean run = false;
        if (startIntent != null) {
            if (Intent.ACTION_VIEW.equalsIgnoreCase(startIntent.getAction())) {
                // Scheme checks are case-sensitive; only lowercase "geo", "gearnavigator", "file"
                // or "content" are handled.
                if (startIntent.getScheme() != null && startIntent.getScheme().compareTo("geo") == 0) {
                    Uri data = startIntent.getData();
                    String query = data.getQuery();
                    parseGeoSchemeQuery(query);
                    run = true;
                } else if (startIntent.getScheme() != null && startIntent.getScheme().compareTo("gearnavigator") == 0) {
                    Uri data = startIntent.getData();
                    String query = data.getSchemeSpecificPart();
                    parseGearNavigatorSchemeQuery(query);
                    run = true;
                } else if (startIntent.getScheme() != null && (startIntent.getScheme().compareTo("file") == 0
                        || startIntent.getScheme().compareTo("content") == 0)) {
                    Uri data = startIntent.getData();
                    // Kept so the GPX file can be parsed again after the matching permission
                    // result.
                    gpxUri = data;
                    parseGpxFile(data);
                    run = true;
                }
            } else if (Intent.ACTION_SEND.equalsIgnoreCase(startIntent.getAction())) {
                if (startIntent.getType() != null && startIntent.getType().equalsIgnoreCase("text/plain")) {
                    Bundle bundle = startIntent.getExtras();
                    if (bundle != null) {
                        String text = bundle.getString(Intent.EXTRA_TEXT);
                        if (text != null) {
                            String url = null;
                            String name = null;
                            try {
                                // lastIndexOf returns -1 when the text holds no "http", so
                                // substring throws; that is caught below, leaving url and name
                                // null and the share ignored. The link runs from the last "http"
                                // to the end of the text.
                                url = text.substring(text.lastIndexOf("http"));
                                String[] lines = text.split("\n");
                                if (lines != null && lines.length > 0) {
                                    int max = lines.length;
                                    if (max > 2) {
                                        max = 2;
                                    }
                                    name = "";
                                    for (int i = 0; i < max; i++) {
                                        name += lines[i];
                                        if (i < max - 1) {
                                            name += ", ";
                                        }
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            if (url != null) {
                                final String urlToExpand = url;
                                final String placeNameToParse = name;
                                // Expanding the shared link runs on its own thread, so this
                                // callback does not wait for it. Failures there are only logged.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String resolvedUrl = Utils.expandGoogleShortenedUrl(urlToExpand);
                                            log.info("Expanded Google Url: " + resolvedUrl);
                                            parseGoogleUrl(placeNameToParse, resolvedUrl);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                t.start();
                                // run is set as soon as the thread starts, before the URL is
                                // expanded or parsed.
                                run = true;
                            }
                        }
                    }
                } else if (startIntent.getType() != null && startIntent.getType().equalsIgnoreCase("application/*")) {
                    Bundle bundle = startIntent.getExtras();
                    if (bundle != null) {
                        try {
                            // The cast fails if EXTRA_STREAM is not a Uri; the exception is caught
                            // and run stays false.
                            Uri data = (Uri) bundle.get(Intent.EXTRA_STREAM);
                            gpxUri = data;
                            parseGpxFile(data);
                            run = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The launch intent is consumed once. Later reconnections skip intent handling and
            // only reload the last location.
            startIntent = null;
        }
        loadLastLocation();
        final boolean finalRun = run;
        final Bundle finalBundle = connectionHint;
        locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
            @Override
            public void onCurrentLocationReceived(Location location) {
                if (location != null) {
                    // When a launch intent was handled, the map is not reset to the current
                    // location, so the intent's result stays on screen.
                    if (!finalRun) {
                        if (locationService != null) {
                            // A second lookup feeds the suggestions provider, separate from the
                            // location that centers the map.
                            locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
                                @Override
                                public void onCurrentLocationReceived(Location location) {
                                    if (location != null) {
                                        RemoteLocationSuggestionsProvider.setLocation(location);
                                    }
                                }
                            });
                        }

                        // Both maps must exist, and both are cleared before the start marker goes
                        // on the main map only.
                        if (map != null && gearMap != null) {
                            map.clear();
                            gearMap.clear();
                            LatLng mapAddress = new LatLng(location.getLatitude(), location.getLongitude());
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(mapAddress);
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
                            startMarker = map.addMarker(markerOptions);

                            // The outOfRoute hint drops the position marker and resets its icon to
                            // -1. Callers passing null, such as the permission results, never take
                            // this branch.
                            if (finalBundle != null && finalBundle.getBoolean("outOfRoute")) {
                                if (myPositionMarker != null) {
                                    myPositionMarker.remove();
                                    myPositionMarker = null;
                                    myPositionIcon = -1;
                                }
                            }

                            CameraUpdate cameraPosition = CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition.Builder().target(mapAddress).zoom(13).build()
                            );
                            map.animateCamera(cameraPosition);
                        }
                        locationService.getLocationAddress(location);
                    }
                }
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log.info("onLocationServiceFailed");
        isLocationServiceAvailable = true;
        Location location = new Location("Navigator");
        location.setLatitude(51.5088);
        location.setLongitude(0);

        // Runs on every failure, before the resolution guard, so an address lookup happens for
        // these fixed coordinates even while a resolution is pending.
        locationService.getLocationAddress(location);

        if (isResolvingGooglePlayError) {
            // Already in the progress of resolving error
            return;
        }

        if (connectionResult.hasResolution()) {
            try {
                // The flag is set before the resolution starts, so later failures do not open a
                // second resolution or dialog.
                isResolvingGooglePlayError = true;
                connectionResult.startResolutionForResult(this, 9901);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                e.printStackTrace();
                // If the resolution intent cannot be sent, the client reconnects; the flag stays
                // set, so later failures return early.
                apiClient.connect();
            }
        } else {
            // Google Play services wasn't able to provide an error resolution.
            isResolvingGooglePlayError = true;
            // Show dialog using GoogleApiAvailability.getErrorDialog()
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 9901);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        log.info("onConnectionSuspended: " + i);
    }

    /**
     * Activity observer class interface implementation
     * @param bearing Bearing qualifier
     */
    @Override
    public void onBearingUpdated(float bearing) {
        log.info("onBearingUpdated: " + bearing);
    }

    @Override
    public void onActivityUpdated(DetectedActivity activity) {
        log.info("onActivityUpdated: " + activity.getType());
        // Set detected activity to global member var if type is not DetectedActivity.UNKNOWN
        if (activity.getType() != DetectedActivity.UNKNOWN) {
            detectedActivity = activity.getType();
        }
    }
}
