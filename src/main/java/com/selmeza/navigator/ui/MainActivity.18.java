package com.selmeza.navigator.ui;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MainActivity extends AppCompatActivity implements
        LocationServiceObserver,
        MainActivityObserver,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * FIFO queue of deferred tasks. run() executes at most one task per call, and does nothing
     * when the queue is empty.
     */
    public static class TaskQueue {

        private Queue<Runnable> tasks;

        public TaskQueue() {
            tasks = new ArrayDeque<Runnable>();
        }

        public boolean add(Runnable task) {
            return tasks.offer(task);
        }

        public Runnable remove() {
            return tasks.poll();
        }

        public void run() {
            Runnable task = tasks.poll();

            if (task != null) {
                task.run();
            }
        }

        public void cancel() {
            tasks.clear();
        }

        private boolean isEmpty() {
            return tasks.isEmpty();
        }

        private int size() {
            return tasks.size();
        }

    }

    /**
     * Names are passed as the "mode" extra to say which field a resolved location fills.
     */
    private enum SearchFor {
        startPoint,
        wayPoint1,
        wayPoint2,
        wayPoint3,
        endPoint
    }

    private enum NavigationState {
        stopped,
        started,
        paused
    }

    private LocationService locationService;
    private boolean isLocationServiceAvailable = false;
    private CustomSearchView fromSearchView;
    private CustomSearchView toSearchView;
    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;
    private WebView webView;
    private boolean isUrlFound = false;
    private Logger log;
    private TaskQueue taskQueue;
    private GoogleMap map;
    private NavigationState navigationState;
    private String routeType;
    private Marker startMarker;
    private Marker endMarker;
    private Marker waypoint1Marker;
    private Marker waypoint2Marker;
    private Marker waypoint3Marker;

    /**
     * Filled by Gson from the JSON carried in a navigator-scheme link.
     */
    public static class NavigatorSchemeConfig {
        public double lat;
        public double lng;
        public String name;

        NavigatorSchemeConfig() {}
    }

    /**
     * Filled by Gson. Only showPlaceDetails is read here; it is treated as false when no config is
     * loaded.
     */
    public static class RemoteConfig {
        public RemoteAd[] ads;
        public boolean showPlaceDetails;
        public boolean routeRecalculation;
        public int googleMapsKeyIndex;
        public int streetViewKeyIndex;

        RemoteConfig() {}
    }

    private RemoteConfig config;

    private boolean parseExtraQueryString(String urlString, String extraQueryString) {
        log.info("parseExtraQueryString: " + urlString + ", " + extraQueryString);

        Gson gson = new Gson();

        if (TextUtils.isEmpty(extraQueryString)) {
            return true;
        }

        // Ad links have the form "ad,<id>,<package>,<type>,<url>"; fields after the fifth are
        // ignored. String.split drops trailing empty fields, so a link ending in an empty url has
        // only four parts and does nothing.
        if (extraQueryString.startsWith("ad,")) {
            String[] array = extraQueryString.split(",");

            if (array != null && array.length > 4) {
                String adId = array[1];
                String packageName = array[2];
                String type = array[3];
                String url = array[4];

                if (type.compareTo("play") == 0) {
                    Utils.launchPlayStore(this, packageName);
                    logAdAnalyticsData(adId);
                } else if (type.compareTo("galaxy") == 0) {
                    String modelName = Navigator.getModelName();

                    log.info("deviceId: " + modelName);

                    // Without a model name, the app falls back to launching the watch manager app,
                    // or the given URL when one is present.
                    if (TextUtils.isEmpty(modelName)) {
                        if (TextUtils.isEmpty(url)) {
                            Utils.launchApplication(this, "com.samsung.android.app.watchmanager");
                        } else {
                            Utils.launchWebBrowser(this, url);
                        }
                    } else {
                        Utils.launchSamsungGearStore(this, packageName, modelName);
                    }

                    logAdAnalyticsData(adId);
                }
            }

            // Returns true for an empty string, an ad link, or a parse failure. Returns false only
            // after the string was read as JSON.
            return true;
        }

        try {
            RemoteLocationSuggestionsProvider.AddressLocation addressLocation = gson.fromJson(extraQueryString, RemoteLocationSuggestionsProvider.AddressLocation.class);

            if (addressLocation != null) {
                if (addressLocation.latLng != null && addressLocation.latLng.length() > 0) {
                    String[] array = addressLocation.latLng.split(",");

                    // latLng must be exactly "lat,lng". Any other shape leaves the location unset.
                    if (array.length == 2) {
                        double lat = Double.valueOf(array[0]);
                        double lng = Double.valueOf(array[1]);
                        Location location = latLngToLocation(new LatLng(lat, lng));
                        Bundle bundle = new Bundle();
                        bundle.putString("address", urlString);
                        bundle.putString("primary", addressLocation.name);
                        bundle.putString("secondary", addressLocation.address);
                        bundle.putString("type", addressLocation.type);
                        location.setExtras(bundle);
                        onLocationReceivingFinished(location, null);
                    }
                } else if (locationService != null) {
                    if (addressLocation.placeId != null && addressLocation.placeId.length() > 0) {
                        RemoteLocationSuggestionsProvider.setHandleSuggestions(false);
                        locationService.getPlaceDetails(
                                addressLocation.placeId,
                                addressLocation.name,
                                addressLocation.address,
                                addressLocation.type,
                                urlString,
                                (config != null) ? config.showPlaceDetails : false);
                    }
                }
            }

            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    private void parseGeoSchemeQuery(String urlString) {
        if (urlString != null) {
            // Split limit 2 keeps any later "=" inside the address. Newlines become commas so a
            // multi-line address fits one query.
            String[] array = urlString.split("=", 2);

            if (array.length >= 2) {
                final String address = array[1].replace("\n", ",");

                log.info("Address: " + address);

                // Posted to the UI thread because this can be called from elsewhere and touches
                // views.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (navigationState != NavigationState.started &&
                                navigationState != NavigationState.paused) {
                            clear(true, true);

                            if (toSearchView != null) {
                                toSearchView.setQuery(address, true);
                                setCursorPosition(toSearchView, 0);
                            }
                        }
                    }
                });
            }
        }
    }

    private void parseGearNavigatorSchemeQuery(String urlString) {
        if (urlString != null) {
            Gson gson = new Gson();

            try {
                // Fields lat, lng and name are filled from the link's JSON. The point becomes the
                // end point.
                final NavigatorSchemeConfig config = gson.fromJson(urlString, NavigatorSchemeConfig.class);

                if (config != null) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (navigationState != NavigationState.started &&
                                    navigationState != NavigationState.paused) {
                                clear(false, true);

                                Bundle bundle = new Bundle();

                                bundle.putString("address", config.name);
                                bundle.putString("mode", SearchFor.endPoint.name());

                                Location location = new Location("Navigator");

                                location.setLatitude(config.lat);
                                location.setLongitude(config.lng);
                                location.setExtras(bundle);
                                onLocationReceivingFinished(location, null);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void parseGoogleUrl(final String startAddress, final String endAddress) {
        if (TextUtils.isEmpty(endAddress)) {
            return;
        }

        if (endAddress.startsWith("https://www.google.com/maps/place/")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        // the page redirects to a URL carrying the coordinates as !3d<lat>!4d<lng>
                        webView.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onLoadResource(WebView view, String url) {
                                log.info("onLoadResource: " + url);

                                if (url.contains("!3d") && url.contains("!4d")) {
                                    log.info("found: " + url);

                                    // onLoadResource and onPageFinished can both see a URL with
                                    // coordinates. This flag makes only the first one start
                                    // parsing.
                                    if (!isUrlFound) {
                                        isUrlFound = true;

                                        doParseGoogleUrl(null, null, startAddress, null, null, null, null, null, url);
                                    }
                                }
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                log.info("onPageFinished: " + url);

                                if (endAddress.startsWith("https://www.google.com/maps/place/")) {
                                    if (url.contains("!3d") && url.contains("!4d")) {
                                        if (!isUrlFound) {
                                            isUrlFound = true;

                                            doParseGoogleUrl(null, null, startAddress, null, null, null, null, null, url);
                                        }
                                    }
                                }
                            }
                        });

                        // The flag is reset before loading, so a new place link is not blocked by
                        // the previous one.
                        isUrlFound = false;
                        webView.loadUrl(endAddress);
                    }
                }
            });
        } else if (endAddress.startsWith("https://www.google.com/maps/dir/")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String trType = routeType;

                    // "!3e" picks the travel mode in a directions link: 0 driving, 1 bicycling, 2
                    // walking. Without it, the current routeType is kept.
                    if (endAddress.contains("!3e0")) {
                        trType = "driving";
                    } else if (endAddress.contains("!3e1")) {
                        trType = "bicycling";
                    } else if (endAddress.contains("!3e2")) {
                        trType = "walking";
                    }

                    doParseGoogleUrl(null, null, null, trType, null, null, null, null, endAddress);
                }
            });
        }
    }

    private void doParseGoogleUrl(
            String startCoordinates,
            String endCoordinates,
            String address,
            String mode,
            String startAddress,
            String endAddress,
            String[] wayPointAddresses,
            Pair<LatLng, String> endLocation,
            String urlString) {
        List<LatLng> coordinates = new ArrayList<>();

        if (urlString != null) {
            try {
                String[] array = urlString.split("!");

                if (array != null && array.length > 0) {
                    // Double.MAX_VALUE means no pending latitude. A "4d" part with no "3d" before
                    // it is dropped. For "!3d48.8!4d2.3" one point (48.8, 2.3) is added.
                    double lat = Double.MAX_VALUE;

                    for (String s : array) {
                        if (s.indexOf("3d") == 0) {
                            lat = Double.valueOf(s.substring(2));
                        } else if (s.indexOf("4d") == 0) {
                            double lng = Double.valueOf(s.substring(2));
                            
                            if (lng != Double.MAX_VALUE && lat != Double.MAX_VALUE) {
                                coordinates.add(new LatLng(lat, lng));

                                // Reset after each pair, so every "3d" pairs only with the next
                                // "4d" and not with a later one.
                                lat = Double.MAX_VALUE;
                            }
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        List<String> addresses = new ArrayList<>();

        if (urlString != null) {
            try {
                if (urlString.startsWith("https://www.google.com/maps/dir/")) {
                    String[] array = urlString.split("/");

                    if (array != null && array.length > 5) {
                        for (int index = 5; index < array.length - 1; ++index) {
                            String addr = URLDecoder.decode(array[index]);

                            addresses.add(addr);

                            // Exactly two dots marks a "lat,lng" pair such as "48.85,2.35".
                            // Coordinates written with comma decimals or as whole numbers are not
                            // recognised.
                            if (addr.contains(",") && StringUtils.countMatches(addr, ".") == 2) {
                                double lat = Double.valueOf(addr.split(",")[0]);
                                double lng = Double.valueOf(addr.split(",")[1]);

                                // A segment that looks like "lat,lng" is inserted at its own path
                                // position, ahead of any coordinates taken from "!3d…!4d…".
                                // Insertion needs the list to already hold at least index - 5
                                // entries. An IndexOutOfBoundsException is caught below and ends
                                // the loop.
                                coordinates.add(index - 5, new LatLng(lat, lng));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // While navigation is started or paused, a parsed link is ignored so the active route is
        // not replaced.
        if (navigationState == NavigationState.started ||
                navigationState == NavigationState.paused) {
        } else {
            // Branch priority: an explicit end location first, then one point with no mode
            // (destination only), then a route with a mode, then a bare address search, then a
            // start/end pair.
            if (endLocation != null) {
                if (endLocation.first != null && endLocation.second != null) {
                    clear(false, true);

                    Bundle bundle = new Bundle();

                    bundle.putString("address", endLocation.second);
                    bundle.putString("mode", SearchFor.endPoint.name());

                    Location location = new Location("Navigator");

                    location.setLatitude(endLocation.first.latitude);
                    location.setLongitude(endLocation.first.longitude);
                    location.setExtras(bundle);
                    onLocationReceivingFinished(location, null);
                }
            } else if (coordinates.size() == 1 && TextUtils.isEmpty(mode)) {
                clear(false, true);

                String addr = address;

                if (TextUtils.isEmpty(address)) {
                    // Locale.UK forces "." as the decimal separator, so the coordinate test (comma
                    // plus exactly two dots) still recognises this label. For example, it produces
                    // "(48.8566, 2.3522)".
                    addr = String.format(Locale.UK, "(%.4f, %.4f)", coordinates.get(0).latitude, coordinates.get(0).longitude);
                }

                Bundle bundle = new Bundle();

                bundle.putString("address", addr);
                bundle.putString("mode", SearchFor.endPoint.name());

                Location location = new Location("Navigator");

                location.setLatitude(coordinates.get(0).latitude);
                location.setLongitude(coordinates.get(0).longitude);
                location.setExtras(bundle);
                onLocationReceivingFinished(location, null);
            } else if (coordinates.size() > 0 && !TextUtils.isEmpty(mode)) { // route
                clear(true, true);

                // The first coordinate is always the start and the last is the end. Positions 1 to
                // 3 become waypoints only when there are at least 3, 4 or 5 points. For 4 points:
                // start 0, waypoint1 1, waypoint2 2, end 3.
                if (coordinates.size() > 0) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(0));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_home));
                    startMarker = map.addMarker(options);

                    // Addresses are read at the same positions as coordinates, so the path must
                    // supply an address for every marker placed.
                    fromSearchView.setQuery(addresses.get(0), false);
                    setCursorPosition(fromSearchView, 0);
                }

                if (coordinates.size() > 1) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(coordinates.size() - 1));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_destination));
                    endMarker = map.addMarker(options);

                    toSearchView.setQuery(addresses.get(addresses.size() - 1), false);
                    setCursorPosition(toSearchView, 0);
                }

                if (coordinates.size() > 2) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(1));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                    waypoint1Marker = map.addMarker(options);

                    wayPoint1SearchView.setVisibility(View.VISIBLE);
                    wayPoint1SearchView.setQuery(addresses.get(1), false);
                    setCursorPosition(wayPoint1SearchView, 0);
                }

                if (coordinates.size() > 3) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(2));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                    waypoint2Marker = map.addMarker(options);

                    wayPoint2SearchView.setVisibility(View.VISIBLE);
                    wayPoint2SearchView.setQuery(addresses.get(2), false);
                    setCursorPosition(wayPoint2SearchView, 0);
                }

                if (coordinates.size() > 4) {
                    MarkerOptions options = new MarkerOptions();

                    options.position(coordinates.get(3));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_waypoint));
                    waypoint3Marker = map.addMarker(options);

                    wayPoint3SearchView.setVisibility(View.VISIBLE);
                    wayPoint3SearchView.setQuery(addresses.get(3), false);
                    setCursorPosition(wayPoint3SearchView, 0);
                }

                // Each travel mode sets its own refresh rate and geofence radius. Walking and
                // transit share the same values.
                if (mode.compareTo("w") == 0 || mode.compareTo("walking") == 0) {
                    locationService.setRefreshRate(3);
                    locationService.setGeofenceRadius(20);
                    routeType = "walking";
                } else if (mode.compareTo("b") == 0 || mode.compareTo("bicycling") == 0) {
                    locationService.setRefreshRate(2);
                    locationService.setGeofenceRadius(40);
                    routeType = "bicycling";
                } else if (mode.compareTo("d") == 0 || mode.compareTo("driving") == 0) {
                    locationService.setRefreshRate(1);
                    locationService.setGeofenceRadius(100);
                    routeType = "driving";
                } else if (mode.compareTo("r") == 0 || mode.compareTo("transit") == 0) {
                    locationService.setRefreshRate(3);
                    locationService.setGeofenceRadius(20);
                    routeType = "transit";
                }

                findRoute();
            } else if (startCoordinates == null && endCoordinates == null && address != null) {
                clear(false, true);

                if (toSearchView != null) {
                    toSearchView.setQuery(address, true);
                    setCursorPosition(toSearchView, 0);
                }
            } else if (startCoordinates != null && startCoordinates.length() > 0 &&
                    endCoordinates != null && endCoordinates.length() > 0) {
                clear(true, true);

                final String startAddr = startCoordinates;
                final String endAddr = endCoordinates;

                if (isLocationServiceAvailable) {
                    if (taskQueue != null) {
                        // Pending tasks from an earlier link are dropped, so their start/end
                        // lookups cannot mix with this one.
                        taskQueue.cancel();
                    } else {
                        taskQueue = new TaskQueue();
                    }

                    // Task order is start point, then end point, then mode and route. findRoute()
                    // must come after both endpoints are resolved.
                    taskQueue.add(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (startAddr.contains(",") && StringUtils.countMatches(startAddr, ".") == 2) {
                                        try {
                                            String addr = startAddr;

                                            // Strips the brackets added by the "(%.4f, %.4f)"
                                            // label. "(48.8566, 2.3522)" becomes "48.8566,
                                            // 2.3522". Double.valueOf tolerates the space before
                                            // the longitude.
                                            if (addr.startsWith("(")) {
                                                addr = addr.substring(1);
                                            }

                                            if (addr.endsWith(")")) {
                                                addr = addr.substring(0, addr.length() - 1);
                                            }

                                            double lat = Double.valueOf(addr.split(",")[0]);
                                            double lng = Double.valueOf(addr.split(",")[1]);

                                            Bundle bundle = new Bundle();

                                            bundle.putString("address", startAddr);
                                            bundle.putString("mode", SearchFor.startPoint.name());

                                            Location location = new Location("Navigator");
                                            location.setLatitude(lat);
                                            location.setLongitude(lng);
                                            location.setExtras(bundle);

                                            onLocationReceivingFinished(location, null);
                                        } catch (NumberFormatException ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        locationService.getAddressLocation(startAddr, SearchFor.startPoint.name());
                                    }
                                }
                            }
                    );

                    taskQueue.add(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (endAddr.contains(",") && StringUtils.countMatches(endAddr, ".") == 2) {
                                        try {
                                            String addr = endAddr;

                                            if (addr.startsWith("(")) {
                                                addr = addr.substring(1);
                                            }

                                            if (addr.endsWith(")")) {
                                                addr = addr.substring(0, addr.length() - 1);
                                            }

                                            double lat = Double.valueOf(addr.split(",")[0]);
                                            double lng = Double.valueOf(addr.split(",")[1]);

                                            Bundle bundle = new Bundle();

                                            bundle.putString("address", endAddr);
                                            bundle.putString("mode", SearchFor.endPoint.name());

                                            Location location = new Location("Navigator");
                                            location.setLatitude(lat);
                                            location.setLongitude(lng);
                                            location.setExtras(bundle);

                                            onLocationReceivingFinished(location, null);
                                        } catch (NumberFormatException ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        locationService.getAddressLocation(endAddr, SearchFor.endPoint.name());
                                    }
                                }
                            }
                    );

                    taskQueue.add(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Only single-letter modes are recognised here. Any other
                                    // value leaves routeType and the location-service settings
                                    // unchanged before findRoute().
                                    if (mode.compareTo("w") == 0) {
                                        locationService.setRefreshRate(3);
                                        locationService.setGeofenceRadius(20);
                                        routeType = "walking";
                                    } else if (mode.compareTo("b") == 0) {
                                        locationService.setRefreshRate(2);
                                        locationService.setGeofenceRadius(40);
                                        routeType = "bicycling";
                                    } else if (mode.compareTo("d") == 0) {
                                        locationService.setRefreshRate(1);
                                        locationService.setGeofenceRadius(100);
                                        routeType = "driving";
                                    } else if (mode.compareTo("r") == 0) {
                                        locationService.setRefreshRate(3);
                                        locationService.setGeofenceRadius(20);
                                        routeType = "transit";
                                    }

                                    findRoute();
                                }
                            }
                    );

                    log.info("TaskQueue: #" + taskQueue.size());

                    // Only the first task runs here. The start and end lookups, and the final
                    // route task, stay queued until run() is called again.
                    taskQueue.run();
                }
            }
        }
    }

}
