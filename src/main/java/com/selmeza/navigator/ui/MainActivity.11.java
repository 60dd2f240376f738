package com.selmeza.navigator.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.RemoteFileDownloader;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.location.RouteV2.Step;
import com.selmeza.navigator.location.RouteV2.Transit;
import com.selmeza.navigator.location.RouteV2.Variant;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Hosts two maps, `map` and `gearMap`, and keeps their map type and traffic layer in step. It also
 * listens to the location service and the Google API client callbacks.
 */
public class MainActivity
        extends AppCompatActivity
        implements LocationServiceObserver, MainActivityObserver,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private boolean isDirectionsMenuOpened;
    private boolean isFreePreview;
    private boolean isMetric;
    private boolean areOpeningHours;
    private FloatingActionButton directionsButton;
    private FloatingActionButton mapTypeButton;
    private CircularProgressIndicator progressBar;
    private LocationService locationService;
    private GoogleMap map;
    private GoogleMap gearMap;
    private int currentMapMode;
    private boolean showTraffic;

    private Marker startMarker;
    private Marker endMarker;
    private Marker waypoint1Marker;
    private Marker waypoint2Marker;
    private Marker waypoint3Marker;

    private CustomSearchView fromSearchView;
    private CustomSearchView toSearchView;
    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;

    private RouteV2 route;
    private List<List<Polyline>> routePolylines;
    private String routeType;
    private int routeVariantIndex;

    private Logger log;

    private PendingIntent pendingIntent;

    private NavigationState navigationState;

    /**
     * A null state passes the start guard in the same way as stopped, so the first tap after
     * creation can start navigation.
     */
    private enum NavigationState {stopped, started, paused}

    /**
     * The splash image is downloaded again only when the stored file's MD5 differs from `md5`.
     */
    public static class RemoteSplash {
        public String url;
        public String md5;

        RemoteSplash() {}
    }

    public void onNavigationStartClicked(View view) {
        log.info("onNavigationStartClicked");
        // Taps while navigation is running or paused are ignored, so navigation cannot be started
        // twice.
        if ((navigationState == NavigationState.started) || (navigationState == NavigationState.paused)) {
            return;
        }

        if (map == null || gearMap == null) {
            return;
        }

        // A denied or pending permission returns before any state changes. The user can tap again
        // once it is granted.
        if (!requestStoragePermission(7901)) {
            return;
        }

        if (!requestLocationPermission(7700, true)) {
            return;
        }

        try {
            // Without location permission this throws SecurityException. The exception is only
            // logged so that starting goes on.
            gearMap.setMyLocationEnabled(false);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        try {
            // A cancelled intent is only logged and does not stop navigation from starting.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e1) {
            e1.printStackTrace();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // No destination means free preview with no route. A loaded "gpx" route keeps its type;
        // any other type falls back to walking.
        if (endMarker == null) {
            if (routeType.compareTo("gpx") != 0) {
                routeType = "walking";
            }
            // Refresh rate and geofence radius pairs used on start and restore are: walking and
            // transit 3 and 20, bicycling 2 and 40, driving 1 and 100. The directions menu uses 30
            // and 50 for bicycling and driving instead.
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            isFreePreview = true;
            navigationState = NavigationState.started;

            // The dialog keeps appearing until its checkbox is ticked. When it is shown, the toast
            // appears only after OK is pressed; otherwise it appears straight away.
            if (!Utils.getBoolPreference(this,
                    "neverShowPowerSavingPreference", false)) {
                showWarning(R.string.warning, R.string.power_saving_mode,
                        R.string.never_show_again, R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.showToast(MainActivity.this, R.string.no_routes_preview, Toast.LENGTH_LONG);
                            }
                        }, new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Utils.putBoolPreference(MainActivity.this,
                                        "neverShowPowerSavingPreference", isChecked);
                            }
                        });
            } else {
                Utils.showToast(this, R.string.no_routes_preview, Toast.LENGTH_LONG);
            }

            // This runs right after the dialog is shown and does not wait for it to be closed.
            MainActivity.this.doFreeStart();

            return;
        }

        // Defaults to metric when the preference has never been set.
        isMetric = Utils.getBoolPreference(this,
                "unitTypePreference", true);

        // Walking is the default profile. Any preference value other than "transit", "driving" or
        // "cycling" keeps walking. The "cycling" preference maps to route type "bicycling".
        if (routePolylines == null) {
            routeType = "walking";
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            String routeProfile = getString(R.string.walking);
            String routeTypePreference = Utils.getStringPreference(this,
                    "routeTypePreference");
            if (routeTypePreference.compareTo("transit") == 0) {
                routeProfile = getString(R.string.transit);
                routeType = "transit";
                locationService.setRefreshRate(3);
                locationService.setGeofenceRadius(20.0F);
            } else if (routeTypePreference.compareTo("driving") == 0) {
                routeProfile = getString(R.string.driving);
                routeType = "driving";
                locationService.setRefreshRate(1);
                locationService.setGeofenceRadius(100.0F);
            } else if (routeTypePreference.compareTo("cycling") == 0) {
                routeProfile = getString(R.string.bicycling);
                routeType = "bicycling";
                locationService.setRefreshRate(2);
                locationService.setGeofenceRadius(40.0F);
            }


            // The profile name is lower-cased before it goes into the start message, so a
            // "Walking" label reads as "walking" in the sentence.
            final String text = String.format(getString(R.string.start_default),
                    routeProfile.toLowerCase());
            if (!Utils.getBoolPreference(this,
                    "neverShowPowerSavingPreference", false)) {
                showWarning(R.string.warning, R.string.power_saving_mode,
                        R.string.never_show_again, R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.showToast(MainActivity.this, text, Toast.LENGTH_LONG);
                            }
                        }, new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Utils.putBoolPreference(MainActivity.this,
                                        "neverShowPowerSavingPreference", isChecked);
                            }
                        });
            } else {
                Utils.showToast(this, text, Toast.LENGTH_LONG);
            }
            progressBar.setVisibility(View.VISIBLE);
            // The state becomes started before the route result arrives. Another tap therefore
            // returns early rather than starting a second search.
            navigationState = NavigationState.started;
            findRoute();

            // `doStart` is not called on this path.
            return;
        }

        String warningMessage = "";

        if (route != null) {
            if (route.getWarnings() != null) {
                warningMessage = route.getWarnings() + "\n";
            }
            if (route.getCopyright() != null) {
                warningMessage += route.getCopyright();
            }
        }

        if (!Utils.getBoolPreference(this,
                "neverShowPowerSavingPreference", false)) {
            final String toastText = warningMessage;
            showWarning(R.string.warning, R.string.power_saving_mode,
                    R.string.never_show_again, R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.showToast(MainActivity.this, toastText, Toast.LENGTH_LONG);
                        }
                    }, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Utils.putBoolPreference(MainActivity.this,
                                    "neverShowPowerSavingPreference", isChecked);
                        }
                    });
        } else {
            // When the dialog is suppressed, an empty message shows no toast. The dialog path
            // shows the toast even when it is empty.
            if (warningMessage.length() > 0) {
                Utils.showToast(MainActivity.this, warningMessage, Toast.LENGTH_LONG);
            }
        }
        // Navigation starts without waiting for the dialog to be closed.
        MainActivity.this.doStart();
    }

    /**
     * One handler serves both the menu toggle and the four mode buttons. Each mode button closes
     * the menu, sets rate and radius, routes again and gives focus back to the toggle.
     */
    public void onDirectionsClicked(View view) {
        if (view.getId() == R.id.directions_button) {
            if (isDirectionsMenuOpened) {
                MainActivity.this.closeDirectionsMenu();
            } else {
                MainActivity.this.openDirectionsMenu();
            }
        } else if (view.getId() == R.id.directions_walking_button) {
            closeDirectionsMenu();
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "walking";
            findRoute();
            directionsButton.requestFocus();
        } else if (view.getId() == R.id.directions_bike_button) {
            closeDirectionsMenu();
            locationService.setRefreshRate(2);
            locationService.setGeofenceRadius(30.0F);
            routeType = "bicycling";
            findRoute();
            directionsButton.requestFocus();
        } else if (view.getId() == R.id.directions_drive_button) {
            closeDirectionsMenu();
            locationService.setRefreshRate(1);
            locationService.setGeofenceRadius(50.0F);
            routeType = "driving";
            findRoute();
            directionsButton.requestFocus();
        } else if (view.getId() == R.id.directions_transit_button) {
            closeDirectionsMenu();
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "transit";
            findRoute();
            directionsButton.requestFocus();
        }
    }


    /**
     * Any map type other than normal, not only hybrid, switches to normal. Both maps always get
     * the same type.
     */
    public void onMapTypeClicked(View view) {
        if (map == null || gearMap == null) {
            return;
        }

        if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            currentMapMode = GoogleMap.MAP_TYPE_HYBRID;
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            gearMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            mapTypeButton.setImageResource(R.drawable.ic_action_map);
        } else {
            currentMapMode = GoogleMap.MAP_TYPE_NORMAL;
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            gearMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapTypeButton.setImageResource(R.drawable.ic_action_satellite);
        }
    }

    /**
     * The flag is flipped once and applied to both maps, so they cannot drift apart.
     */
    public void onTrafficClicked(View view) {
        if (map == null || gearMap == null) {
            return;
        }

        showTraffic = !showTraffic;
        map.setTrafficEnabled(showTraffic);
        gearMap.setTrafficEnabled(showTraffic);
    }

    /**
     * The camera keeps its current zoom. A null location is treated as missing permission and asks
     * again.
     */
    public void onMyLocationClicked(View view) {
        locationService.getCurrentLocation(new LocationService.CurrentLocationCallback() {
            @Override
            public void onCurrentLocationReceived(Location location) {
                if (location != null) {
                    if (map != null) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                                CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                                        map.getCameraPosition().zoom));
                        map.animateCamera(cameraUpdate);
                    }
                } else {
                    requestLocationPermission(7701, true);
                }
            }
        });
    }

    /**
     * The view's tag must hold a String phone number. A view without a tag does nothing.
     */
    public void onPlaceDetailsPhoneClicked(View view) {
        Object o = view.getTag();
        if (o != null){
            Utils.launchPhoneDialler(this, (String)o);
        }
    }

    /**
     * The view's tag must hold a String URL. A view without a tag does nothing.
     */
    public void onPlaceDetailsWebClicked(View view) {
        Object o = view.getTag();
        if (o != null){
            Utils.launchWebBrowser(this, (String)o);
        }
    }

    /**
     * Does nothing when the place has no opening hours. A second tap while the hours are visible
     * collapses them again.
     */
    public void onPlaceDetailsOpenedClicked(View view) {
        if (!areOpeningHours){
            return;
        }
        ConstraintLayout openingHours = findViewById(R.id.place_details_opening_hours);
        if (openingHours.getVisibility() == View.VISIBLE){
            onPlaceDetailsOpeningHoursClicked(view);
            return;
        }
        openingHours.setVisibility(View.VISIBLE);

        ImageView image = findViewById(R.id.place_details_image);
        image.setVisibility(View.INVISIBLE);

        TextView attributions = findViewById(R.id.place_details_attributions);
        attributions.setVisibility(View.INVISIBLE);

        ImageView expand = findViewById(R.id.place_details_expand_icon);
        expand.animate()
                .setDuration(100)
                .setStartDelay(0)
                .setInterpolator(new LinearInterpolator())
                .rotation(180)
                .start();
    }

    /**
     * The hours panel is set to GONE rather than INVISIBLE, so it stops taking layout space. The
     * expand icon turns back to 0 degrees over 100 ms.
     */
    public void onPlaceDetailsOpeningHoursClicked(View view) {
        ImageView image = findViewById(R.id.place_details_image);
        image.setVisibility(View.VISIBLE);

        TextView attributions = findViewById(R.id.place_details_attributions);
        attributions.setVisibility(View.VISIBLE);

        ConstraintLayout openingHours = findViewById(R.id.place_details_opening_hours);
        openingHours.setVisibility(View.GONE);

        ImageView expand = findViewById(R.id.place_details_expand_icon);
        expand.animate()
                .setDuration(100)
                .setStartDelay(0)
                .setInterpolator(new LinearInterpolator())
                .rotation(0)
                .start();
    }


    /**
     * The variant index is reset to 0 because a stored route is always shown from its first
     * variant. An unknown route type leaves the previous type, rate and radius in place.
     */
    private void doHandleStoredRoute(RouteV2 route) {
        routeVariantIndex = 0;
        if (route.getRouteType().compareTo("walking") == 0) {
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "walking";
        } else if (route.getRouteType().compareTo("transit") == 0) {
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "transit";
        } else if (route.getRouteType().compareTo("gpx") == 0) {
            locationService.setRefreshRate(3);
            locationService.setGeofenceRadius(20.0F);
            routeType = "gpx";
        } else if (route.getRouteType().compareTo("bicycling") == 0) {
            locationService.setRefreshRate(2);
            locationService.setGeofenceRadius(40.0F);
            routeType = "bicycling";
        } else if (route.getRouteType().compareTo("driving") == 0) {
            locationService.setRefreshRate(1);
            locationService.setGeofenceRadius(100.0F);
            routeType = "driving";
        }

        // Fixed slots are used: 0 start, 1 destination, 2 to 4 waypoints, each read with value2 as
        // latitude and value3 as longitude. The array must have at least five entries. A slot with
        // null or empty text is skipped.
        RouteV2.TextValue[] addressPoints = route.getAddressPoints();

        // Without a map no markers or search fields are restored at all.
        if (addressPoints != null && map != null) {
            if ((addressPoints[0] != null) && (addressPoints[0].text != null)
                    && (addressPoints[0].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[0].value2, addressPoints[0].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
                startMarker = map.addMarker(markerOptions);
                fromSearchView.setQuery(addressPoints[0].text, false);
                setCursorPosition(fromSearchView, 0);
            }

            if ((addressPoints[1] != null) && (addressPoints[1].text != null)
                    && (addressPoints[1].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[1].value2, addressPoints[1].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_destination));
                endMarker = map.addMarker(markerOptions);
                toSearchView.setQuery(addressPoints[1].text, false);
                setCursorPosition(toSearchView, 0);
            }

            if ((addressPoints[2] != null) && (addressPoints[2].text != null)
                    && (addressPoints[2].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[2].value2, addressPoints[2].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                waypoint1Marker = map.addMarker(markerOptions);
                // Waypoint fields are made visible only for the slots that hold a point.
                wayPoint1SearchView.setVisibility(View.VISIBLE);
                wayPoint1SearchView.setQuery(addressPoints[2].text, false);
                setCursorPosition(wayPoint1SearchView, 0);
            }

            if ((addressPoints[3] != null) && (addressPoints[3].text != null)
                    && (addressPoints[3].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[3].value2, addressPoints[3].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                waypoint2Marker = map.addMarker(markerOptions);
                wayPoint2SearchView.setVisibility(View.VISIBLE);
                wayPoint2SearchView.setQuery(addressPoints[3].text, false);
                setCursorPosition(wayPoint2SearchView, 0);
            }

            if ((addressPoints[4] != null) && (addressPoints[4].text != null)
                    && (addressPoints[4].text.length() > 0)) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(addressPoints[4].value2, addressPoints[4].value3));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                waypoint3Marker = map.addMarker(markerOptions);
                wayPoint3SearchView.setVisibility(View.VISIBLE);
                wayPoint3SearchView.setQuery(addressPoints[4].text, false);
                setCursorPosition(wayPoint3SearchView, 0);
            }
        }
    }

    /**
     * A null config deletes the cached splash and returns.
     */
    private void loadRemoteSplash(RemoteSplash remoteSplash) {
        log.info("loadRemoteSplash");

        if (remoteSplash == null) {
            boolean deleted = deleteFile("splash.9.png");
            log.info("Splash file deleted: " + deleted);
            return;
        }

        FileInputStream splashInputStream = null;

        try {
            // A missing file leaves the stream null. The MD5 is then worked out from a null
            // stream.
            splashInputStream = openFileInput("splash.9.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        String currentMD5 = Utils.calculateMd5(splashInputStream);

        if (splashInputStream != null) {
            try {
                splashInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean downloadNewMap = true;

        // The comparison is case-sensitive, so the remote MD5 must use the same letter case as
        // `Utils.calculateMd5`. A null local MD5 always leads to a download.
        if (currentMD5 != null && currentMD5.compareTo(remoteSplash.md5) == 0) {
            downloadNewMap = false;
        }

        if (!downloadNewMap) {
            log.info("No need to download new splash file");
            return;
        }
        log.info("Downloading new splash file");

        FileOutputStream splashOutputStream = null;

        try {
            // Opening without MODE_APPEND truncates the old splash right away, before the download
            // has finished.
            splashOutputStream =
                    openFileOutput("splash.9.png", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (splashOutputStream == null) {
            return;
        }

        RemoteFileDownloader.getRemoteData(remoteSplash.url,
                splashOutputStream, new RemoteFileDownloader.RemoteFileCallback() {
                    @Override
                    public void onDataReceived(OutputStream outputStream, Exception error) {
                        // This message is logged and the stream closed whether or not `error` is
                        // set.
                        log.info("New splash file downloaded");
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    // isCurrent copies only the selected variant and leaves out its geometry
    private RouteV2 cloneCurrentRoute(boolean isCurrent,
                                      boolean isWithHome, boolean isWithFinishRemoved) {

        // Returns null when there is no route. `isWithHome` puts a start step built from the
        // current location first. `isWithFinishRemoved` drops the last step if it is the
        // destination.
        RouteV2 clone = new RouteV2();

        if (route == null) {
            return null;
        }

        for (int i = 0; i < route.getRouteVariants().size(); i++) {

            Variant var = new Variant();

            // With `isCurrent` only the selected variant is copied, so in the clone it ends up at
            // index 0.
            if ((route == null) || (route.getRouteVariant(i) == null)
                    || (isCurrent && (i != routeVariantIndex))) {
                continue;
            }

            Variant varSource = route.getRouteVariant(i);

            if (!isCurrent) {
                if (varSource.getGeoPoints() != null) {
                    var.getGeoPoints().addAll(varSource.getGeoPoints());
                }
            }

            if (varSource.getDistances() != null) {
                var.getDistances().addAll(varSource.getDistances());
            }
            if (varSource.getDurations() != null) {
                var.getDurations().addAll(varSource.getDurations());
            }
            if (varSource.getInstructions() != null) {
                List<Step> lSteps =
                        new ArrayList<Step>(100);
                for (Step step : varSource.getInstructions()) {
                    Step st = new Step();

                    // Step polylines are left out along with the variant geometry when only the
                    // current variant is copied.
                    if (!isCurrent) {
                        st.polyline.addAll(step.polyline);
                    }
                    st.distance = step.distance;
                    st.distanceValue = step.distanceValue;
                    st.duration = step.duration;
                    st.durationValue = step.durationValue;
                    st.instruction = step.instruction;
                    st.maneuver = step.maneuver;
                    st.number = step.number;
                    st.point = step.point;
                    st.mode = step.mode;
                    st.isSubStep = step.isSubStep;

                    if (step.transit != null) {
                        // Transit details are copied field by field into a new object, so editing
                        // the clone's transit does not touch the source step.
                        st.transit = new Transit();
                        st.transit.lineName = step.transit.lineName;
                        st.transit.numStops = step.transit.numStops;
                        st.transit.arrivalStopName = step.transit.arrivalStopName;
                        st.transit.departureStopName = step.transit.departureStopName;
                        st.transit.vehicleType = step.transit.vehicleType;
                    }

                    lSteps.add(st);
                }

                // Needs a known current location; its coordinates are read without a null check.
                if (isWithHome) {
                    Location lastLocationAtMapStart =
                            locationService.getCurrentLocation();
                    Step stStart = new Step();
                    stStart.instruction = MainActivity.this.getString(R.string.start);
                    stStart.maneuver = "home";
                    stStart.point = new LatLng(
                            lastLocationAtMapStart.getLatitude(),
                            lastLocationAtMapStart.getLongitude());
                    lSteps.add(0, stStart);
                }
                if (isWithFinishRemoved) {
                    // Needs at least one step, and the last step must have a non-null maneuver.
                    if (lSteps.get(lSteps.size() - 1).maneuver.compareTo(
                            "destination") == 0) {
                        lSteps.remove(lSteps.size() - 1);
                    }
                }
                var.setInstructions(lSteps);
                // A variant with null instructions is never added, so the clone can hold fewer
                // variants than the source.
                clone.addRouteVariant(var);
            }
        }

        clone.setAddressPoints(route.getAddressPoints());
        clone.setRouteType(route.getRouteType());
        clone.setStatus(route.getStatus());
        clone.setCopyright(route.getCopyright());
        clone.setWarnings(route.getWarnings());
        clone.setSouthWestBound(route.getSouthWestBound());
        clone.setNorthEastBound(route.getNorthEastBound());

        // The clone gets its own lists, but their elements are the same objects as in the source.
        clone.getWayPoints().addAll(route.getWayPoints());
        clone.getRouteAddresses().addAll(route.getRouteAddresses());

        return clone;
    }

}
