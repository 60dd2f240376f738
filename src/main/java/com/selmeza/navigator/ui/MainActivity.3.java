package com.selmeza.navigator.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import com.easyandroidanimations.library.ShakeAnimation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Main screen: reacts to location service updates, Play services connection callbacks, menu
 * actions and incoming search, share, view and notification intents.
 */
public class MainActivity extends AppCompatActivity
        implements LocationServiceObserver, MainActivityObserver,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Navigation state decides which options menu is inflated and whether an activity result
     * restores the start intent.
     */
    private enum NavigationState {
        stopped, started, paused
    }

    /**
     * Selects which search view receives a query delivered through onNewIntent.
     */
    private enum SearchFor {
        startPoint, wayPoint1, wayPoint2, wayPoint3, endPoint
    }

    private Logger log;

    private Intent startIntent;
    private Intent startIntentCopy;
    private boolean isResolvingGooglePlayError;
    private boolean isMapViewOpened;
    private boolean isInMultiWindowMode;
    private boolean isLocationServiceAvailable;
    private boolean isRouteSaved;
    private boolean isFreePreview;
    private boolean hideHint;

    private SearchFor searchFor;
    private String routeType;
    private RouteV2 route;
    private List<Marker> routeMarkers;
    private List<List<Polyline>> routePolylines;
    private int routeVariantIndex;
    private CustomSearchView fromSearchView;
    private CustomSearchView toSearchView;
    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;
    private CircularProgressIndicator progressBar;
    private FloatingActionButton startButton;
    private GoogleApiClient apiClient;
    private AsyncTask<Object, Void, Void> saveRouteAsyncTask;
    private Marker mapTappedMarker;
    private Handler mapRefreshHandler;
    private Runnable mapRefreshCallback;
    private NavigationState navigationState;

    private ViewPager scriptPager;
    private Uri gpxUri;

    @Override
    public void onActivityResult(int i, final int resultCode, Intent data) {
        log.info("onActivityResult: " + i + ", " + resultCode);
        super.onActivityResult(i, resultCode, data);

        // Every activity result clears hideHint, whichever request it answers.
        hideHint = false;
        if (i == 9900) {
            finish();
        } else if (i == 9901) {
            // This result clears isResolvingGooglePlayError; on success the client connects only
            // if it is neither connecting nor connected, and any other result ends the activity.
            isResolvingGooglePlayError = false;
            if (resultCode == RESULT_OK) {
                if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                    apiClient.connect();
                }
            } else {
                finish();
            }
        } else if (i == 9902) {
            if (resultCode == RESULT_CANCELED) {
                Utils.showToast(this, R.string.gps_not_enabled, Toast.LENGTH_LONG);
                View view = (View) findViewById(android.R.id.content);
                new ShakeAnimation(view).setNumOfShakes(1).setDuration(25).animate();
            }

            // Only when navigation is stopped is the saved start intent restored and a map refresh
            // scheduled 2000 ms later; the copy is nulled so it is used once.
            if (navigationState == NavigationState.stopped) {
                startIntent = startIntentCopy;
                startIntentCopy = null;
                mapRefreshHandler.postDelayed(mapRefreshCallback, 2000);
            }
        } else if (i == 9904) {
            if (resultCode == RESULT_OK) {
                final String selectedRoute = data.getStringExtra("selectedRouteExtraIntent");
                log.info("Selected route: " + selectedRoute);

                if (selectedRoute != null && selectedRoute.length() > 0) {
                    showConfirmation(R.string.clear_route, R.string.dialog_clear, R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    // Posting lets the progress indicator appear before the
                                    // clearing and deserialization run on the main thread; the
                                    // indicator is hidden even when deserialization returns null.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            clear(true, true);
                                            RouteV2 selectedRoute2 = RouteV2.deserialize(MainActivity.this, selectedRoute);
                                            if (selectedRoute2 != null) {
                                                doHandleStoredRoute(selectedRoute2);
                                                onRouteReceivingFinished(selectedRoute2);
                                            }
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }, null);
                }
            }
        } else if (i == 9905) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getBundleExtra("selectedPlaceExtraIntent");
                if (bundle != null) {
                    LocationService.PlaceDetails place = bundle.getParcelable("selectedPlaceBundle");
                    if (place != null) {
                        // A single picked place goes through the same path as a nearby search,
                        // wrapped in a one-element list.
                        ArrayList<LocationService.PlaceDetails> places = new ArrayList<>(1);
                        places.add(place);
                        onPlacesNearbyReceivingFinished(places, "");
                    }
                }
            }
        } else if (i == 9906) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getBundleExtra("selectedRoutePointExtraIntent");
                if (bundle != null) {
                    RouteV2.Step step = bundle.getParcelable("selectedRoutePointBundle");
                    int selectedRouteIndex = bundle.getInt("selectedRouteIndexBundle");

                    if (step != null && step.point != null) {
                        // The pager adapter is built lazily from the current route and variant the
                        // first time a route point is picked.
                        if (scriptPager.getAdapter() == null) {
                            PagerScriptListAdapter adapter = new PagerScriptListAdapter(this, route, routeVariantIndex);
                            scriptPager.setAdapter(adapter);
                        }
                        int count = scriptPager.getAdapter().getCount();
                        if (count > 0) {
                            hidePlaceDetails();
                            showPagerScript();
                            // Bundle.getInt yields 0 when the key is missing; the page only
                            // changes for an index inside [0, count).
                            if (selectedRouteIndex >= 0 && selectedRouteIndex < count) {
                                scriptPager.setCurrentItem(selectedRouteIndex, true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        // The map view menu takes priority; otherwise the navigation menu shows while started or
        // paused, and the main menu while stopped.
        if (!isMapViewOpened) {
            if (navigationState == NavigationState.started || navigationState == NavigationState.paused) {
                inflater.inflate(R.menu.navi, menu);
                menu.findItem(R.id.action_new_route).setVisible(!isFreePreview);
            } else {
                inflater.inflate(R.menu.main, menu);
                // Saving is offered only when a route exists, and swapping is hidden for "gpx"
                // routes.
                menu.findItem(R.id.action_save_route).setVisible(route != null);
                menu.findItem(R.id.action_swap).setVisible(routeType.compareTo("gpx") != 0);
            }
        } else {
            inflater.inflate(R.menu.map, menu);
        }
        return true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration configuration) {
        // The two-argument super overload only exists from API 26, so older devices skip it while
        // the state is still recorded.
        if (Build.VERSION.SDK_INT >= 26) {
            super.onMultiWindowModeChanged(isInMultiWindowMode, configuration);
        }
        log.info("onMultiWindowModeChanged: " + isInMultiWindowMode);
        this.isInMultiWindowMode = isInMultiWindowMode;
        Navigator app = (Navigator) this.getApplication();
        // The application object mirrors the multi-window state for code outside this activity.
        if (app != null) {
            app.setInMultiWindowMode(isInMultiWindowMode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the progress indicator is visible every menu item is swallowed, so no second
        // action starts during running work.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return true;
        }

        int id = item.getItemId();

        switch (id) {
            case R.id.action_my_location: {
                if (isLocationServiceAvailable) {
                    showConfirmation(R.string.clear_route, R.string.dialog_clear, R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clear(true, true);
                                    // After clearing, the route restarts from the current location
                                    // through the connection callback; a null hint is passed.
                                    onConnected(null);
                                }
                            }, null);
                }
                return true;
            }
            case R.id.action_new_route: {
                showConfirmation(R.string.new_route, 0, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doFindNewRoute();
                            }
                        }, null);
                return true;
            }
            case R.id.action_swap: {
                if (!isLocationServiceAvailable) {
                    return true;
                }
                hidePlaceDetails();
                boolean anyRoadRemoved = false;
                // Removing a drawn route also nulls route and hides the script pager, so the menu
                // is rebuilt to hide the save item.
                if (routePolylines != null) {
                    // Remove any drawn route polylines
                    for (List<Polyline> polylines : routePolylines) {
                        for (Polyline polyline : polylines) {
                            if (polyline != null) {
                                polyline.remove();
                            }
                        }
                    }
                    routePolylines.clear();
                    routePolylines = null;
                    route = null;
                    hidePagerScript();
                    // Update menu
                    invalidateOptionsMenu();
                    anyRoadRemoved = true;
                }
                for (Marker m : routeMarkers) {
                    m.remove();
                }
                routeMarkers.clear();
                // Swap points
                swapPoints(anyRoadRemoved);
                return true;
            }
            case R.id.action_save_route: {
                if (route != null) {
                    if (isRouteSaved) {
                        Utils.showToast(this, R.string.route_already_saved, Toast.LENGTH_LONG);
                    } else if (saveRouteAsyncTask == null || saveRouteAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

                        // The file name follows the locale's day, month and year order; any other
                        // order, or a result not three long, keeps "yyyy-MM-dd HH-mm-ss". The time
                        // uses hyphens, so the name holds no colons.
                        char[] formats = DateFormat.getDateFormatOrder(this);
                        if (formats.length == 3) {
                            String format = new String(formats).toLowerCase();
                            if (format.charAt(0) == 'd' && format.charAt(1) == 'm' && format.charAt(2) == 'y') {
                                formatter = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");
                            } else if (format.charAt(0) == 'm' && format.charAt(1) == 'd' && format.charAt(2) == 'y') {
                                formatter = new SimpleDateFormat("MM-dd-yyyy HH-mm-ss");
                            } else if (format.charAt(0) == 'y' && format.charAt(1) == 'm' && format.charAt(2) == 'd') {
                                formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                            }
                        }

                        String fileName = formatter.format(new Date());
                        saveRouteAsyncTask = null;
                        saveRouteAsyncTask = new AsyncTask<Object, Void, Void>() {
                            @Override
                            protected Void doInBackground(Object... params) {
                                // The route is cloned on the background thread and nothing is
                                // written when the clone is null.
                                RouteV2 selectedRoute = cloneCurrentRoute(false, false, true);
                                if (selectedRoute != null) {
                                    String fileName = (String) params[0];
                                    RouteV2.serialize(MainActivity.this, fileName, selectedRoute);
                                }
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected void onPostExecute(Void v) {
                                // isRouteSaved makes later save requests show a toast instead of
                                // writing again.
                                isRouteSaved = true;
                                progressBar.setVisibility(View.GONE);
                                Utils.showToast(MainActivity.this, R.string.route_saved, Toast.LENGTH_LONG);
                            }

                            @Override
                            protected void onCancelled(Void v) {
                                isRouteSaved = true;
                                progressBar.setVisibility(View.GONE);
                                Utils.showToast(MainActivity.this, R.string.route_saved, Toast.LENGTH_LONG);
                            }
                        };
                        saveRouteAsyncTask.execute(fileName);
                    }
                } else {
                    Utils.showToast(this, R.string.route_not_saved, Toast.LENGTH_LONG);
                }
                return true;
            }
            case R.id.action_map_point_cancel: {
                closeMapView(true);
                return true;
            }
            case R.id.action_map_point_accept: {
                // Accepting the map point requires a tapped marker; without one a toast asks for
                // waypoints and the map view stays open.
                if (mapTappedMarker == null) {
                    Utils.showToast(this, R.string.select_waypoints, Toast.LENGTH_LONG);
                } else {
                    closeMapView(false);
                }
                return true;
            }
            case R.id.action_add: {
                addWayPointSearchView();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        log.info("onNewIntent");

        // Show an ad if available
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAdIfAvailable();
            }
        }, 300);

        // Check for new location or geofence transition
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A location update delivered in the intent is handled as a regular update, the same
            // as one from the location service.
            Location locationExtra = (Location) intent.getExtras().get("com.google.android.location.LOCATION");
            if (locationExtra != null) {
                onLocationUpdated(locationExtra, false);
            }
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            if (geofences != null) {
                onNewInstructions(geofences, geofencingEvent.getGeofenceTransition());
            }
        }

        if (Intent.ACTION_SEARCH.equalsIgnoreCase(intent.getAction())
                || Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())
        ) {
            // The scheme picks the parser: "geo" uses the URI query part, "gearnavigator" the
            // scheme-specific part, and "file" or "content" is read as a GPX file whose URI is
            // kept in gpxUri.
            if (intent.getScheme() != null && intent.getScheme().compareTo("geo") == 0) {
                String query = intent.getData().getQuery();
                parseGeoSchemeQuery(query);
            } else if (intent.getScheme() != null && intent.getScheme().compareTo("gearnavigator") == 0) {
                String query = intent.getData().getSchemeSpecificPart();
                parseGearNavigatorSchemeQuery(query);
            } else if (intent.getScheme() != null && (intent.getScheme().compareTo("file") == 0 || intent.getScheme().compareTo("content") == 0)) {
                Uri uri = intent.getData();
                gpxUri = uri;
                parseGpxFile(uri);
            } else {
                hideHint = false;

                String extra = null;
                String query = intent.getStringExtra(SearchManager.QUERY);
                // With no SearchManager.QUERY, the query comes from the intent's data string; when
                // both are empty there is nothing to search and the intent is ignored.
                if (query == null || query.length() == 0) {
                    query = intent.getDataString();
                    if (query == null || query.length() == 0) {
                        return;
                    }

                    if (intent.getExtras() != null) {
                        extra = intent.getExtras().getString(SearchManager.EXTRA_DATA_KEY);
                    }
                    // parseExtraQueryString is only tried when the suggestion carried extra data;
                    // if it handles the query, the method returns below after closing suggestions
                    // and hiding the keyboard, without filling any search view.
                    boolean isExtra = extra != null && extra.length() > 0 ? parseExtraQueryString(query, extra) : false;

                    // Posted rather than called directly, so the suggestions list closes after
                    // this intent has been handled.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            closeSuggestionsList(true);
                        }
                    });

                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    if (isExtra) {
                        return;
                    }
                }

                // The query is only submitted when it came without suggestion extra data and not
                // from voice results; otherwise the text is only placed in the field.
                boolean conditionToSearch = extra == null || extra.length() == 0;
                ArrayList<String> voiceResults = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (voiceResults != null && voiceResults.size() > 0) {
                    conditionToSearch = false;
                }

                if (searchFor == SearchFor.startPoint) {
                    // The start point field always submits, whatever conditionToSearch says.
                    fromSearchView.setQuery(query, true);
                    setCursorPosition(fromSearchView, 0);
                } else if (searchFor == SearchFor.endPoint) {
                    toSearchView.setQuery(query, conditionToSearch);
                    setCursorPosition(toSearchView, 0);
                } else if (searchFor == SearchFor.wayPoint1) {
                    wayPoint1SearchView.setQuery(query, conditionToSearch);
                    setCursorPosition(wayPoint1SearchView, 0);
                } else if (searchFor == SearchFor.wayPoint2) {
                    wayPoint2SearchView.setQuery(query, conditionToSearch);
                    setCursorPosition(wayPoint2SearchView, 0);
                } else if (searchFor == SearchFor.wayPoint3) {
                    wayPoint3SearchView.setQuery(query, conditionToSearch);
                    setCursorPosition(wayPoint3SearchView, 0);
                }

            }
        } else if (Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction())) {
            // Shared text or GPX file
            if (intent.getType().equalsIgnoreCase("text/plain")) {
                String place = "";
                String url = null;

                Bundle sendExtras = intent.getExtras();
                if (sendExtras != null) {
                    String text = sendExtras.getString(Intent.EXTRA_TEXT);
                    if (text != null) {
                        log.info("Extra text [Action Send]: " + text);
                        try {
                            // lastIndexOf returns -1 when the text holds no "https", and
                            // substring(-1) then throws; the catch below leaves url null and place
                            // empty, so nothing further happens.
                            url = text.substring(text.lastIndexOf("https"));
                            // The place label joins at most the first two lines with ", ", so
                            // "A\nB\nC" gives "A, B" and a single line stays as it is.
                            String[] parts = text.split("\n");
                            if (parts != null && parts.length > 0) {
                                int n = parts.length > 2 ? 2 : parts.length;
                                for (int i = 0; i < n; i++) {
                                    place += parts[i];
                                    if (i < n - 1) {
                                        place += ", ";
                                    }
                                }
                            }
                        } catch (IndexOutOfBoundsException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (url != null) {
                    final String fUrl = url;
                    final String fPlace = place;

                    // URL expansion and parsing run on a separate thread, off the main thread, so
                    // any exception is only printed and the intent is otherwise dropped.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String longUrl = Utils.expandGoogleShortenedUrl(fUrl);
                                log.info("Expanded Google Url: " + longUrl);
                                parseGoogleUrl(fPlace, longUrl);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else if (intent.getType() != null
                    && (intent.getType().equalsIgnoreCase("application/*")
                    || intent.getType().equalsIgnoreCase("application/gpx+xml")
                    || intent.getType().equalsIgnoreCase("application/gpx")
                    || intent.getType().equalsIgnoreCase("application/xml"))) {
                // A shared GPX file arrives as EXTRA_STREAM; a missing or wrongly typed extra is
                // caught and only printed.
                Bundle streamExtras = intent.getExtras();
                if (streamExtras != null) {
                    try {
                        gpxUri = (Uri) streamExtras.get(Intent.EXTRA_STREAM);
                        parseGpxFile(gpxUri);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (Intent.ACTION_DELETE.equalsIgnoreCase(intent.getAction())) {
            String data = intent.getStringExtra("notificationIntentExtra");

            // Only the "stop" notification action is handled; the view mode is reset first and the
            // stop runs 750 ms later on the UI thread.
            if (data != null && data.compareTo("stop") == 0) {
                onViewModeChanged(null);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onNavigationStopClicked(startButton);
                            }
                        });
                    }
                }, 750);
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        log.info("onRestart");
    }
}
