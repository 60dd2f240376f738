package com.selmeza.navigator.ui;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Map3rdPartyEngine;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Main screen: a map with route search fields, navigation buttons, bottom sheets for maneuvers and
 * place details, and a second map for the gear screen. It receives location-service and activity
 * events through the interfaces it implements.
 */
public class MainActivity extends AppCompatActivity implements
                                                      LocationServiceObserver,
                                                      MainActivityObserver,
                                                      GoogleApiClient.ConnectionCallbacks,
                                                      GoogleApiClient.OnConnectionFailedListener
{
    private Logger log;
    private boolean hideHint;

    private FloatingActionButton startButton;
    private FloatingActionButton stopButton;
    private FloatingActionButton pauseButton;
    private FloatingActionButton resumeButton;

    private FloatingActionButton myLocationButton;
    private FloatingActionButton mapTypeButton;
    private FloatingActionButton trafficButton;

    private FloatingActionButton directionsButton;
    private FloatingActionButton directionsWalkingButton;
    private FloatingActionButton directionsBikeButton;
    private FloatingActionButton directionsDrivingButton;
    private FloatingActionButton directionsTransitButton;

    private ImageButton bottomSheetPlacePhoneButton;
    private ImageButton bottomSheetPlaceWebButton;

    private RelativeLayout maneuverPanel;
    private BottomNavigationView bottomNavigationView;
    private RelativeLayout mapViewContainer;
    private BottomSheetBehavior bottomSheetScriptBehavior;
    private BottomSheetBehavior bottomSheetManeuversBehavior;
    private BottomSheetBehavior bottomSheetPlaceDetailsBehavior;
    private ViewPager scriptPager;
    private CustomSearchView fromSearchView;
    private CustomSearchView toSearchView;
    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;
    private SearchManager searchManager;
    private CustomSearchView.CustomSearchViewActionObserver searchViewActionObserver;
    private MapFragment mapView;
    private MapFragment mapViewGear;
    private GoogleMap map;
    private GoogleMap gearMap;
    private boolean isMapViewOpened;
    private CameraPosition defaultCameraPosition;
    private List<List<Polyline>> routePolylines;
    private List<Marker> routeMarkers;
    private RouteV2 route;
    private String routeType;

    private int bottomSheetPlaceLastState;
    private float bottomSheetPlaceSlideValue;
    private LocationService locationService;
    private boolean isLocationServiceAvailable;

    private Marker startMarker;
    private Marker endMarker;
    private Map3rdPartyEngine mapEngine;
    private CircularProgressIndicator progressBar;
    private boolean isStreetViewImageAcquiring;
    private int consumerAppZoomLevel;

    /**
     * The constant names double as view tags on the search fields and as the request key passed to
     * locationService, so renaming one changes both.
     */
    private enum SearchFor {
        startPoint,
        wayPoint1,
        wayPoint2,
        wayPoint3,
        endPoint;
    }

    private SearchFor searchFor;

    private enum NavigationState {
        stopped,
        started,
        paused;
    }

    private NavigationState navigationState;

    private boolean showStreetView;

    private boolean isRouteSaved;
    private View focusableAnchor;

    /**
     * Wires up every view and listener and starts both map fragments. searchViewActionObserver and
     * log must be set before this runs: setObserver stores the reference it gets now, and the
     * listeners call log as soon as they fire.
     */
    private void initView(Bundle savedInstanceState)
    {
        startButton = findViewById(R.id.start_navigation_button);
        stopButton = findViewById(R.id.stop_navigation_button);
        pauseButton = findViewById(R.id.pause_navigation_button);
        resumeButton = findViewById(R.id.resume_navigation_button);

        myLocationButton = findViewById(R.id.my_location_button);
        mapTypeButton = findViewById(R.id.map_type_button);
        trafficButton = findViewById(R.id.traffic_button);

        directionsButton = findViewById(R.id.directions_button);
        directionsWalkingButton = findViewById(R.id.directions_walking_button);
        directionsBikeButton = findViewById(R.id.directions_bike_button);
        directionsDrivingButton = findViewById(R.id.directions_drive_button);
        directionsTransitButton = findViewById(R.id.directions_transit_button);

        bottomSheetPlacePhoneButton = findViewById(R.id.place_details_phone);
        bottomSheetPlaceWebButton = findViewById(R.id.place_details_web);

        // Hiding all four buttons and then showing only start leaves the screen in its stopped
        // state.
        startButton.hide();
        stopButton.hide();
        pauseButton.hide();
        resumeButton.hide();

        startButton.show();

        maneuverPanel = findViewById(R.id.maneuver_container);
        progressBar = findViewById(R.id.progress);

        focusableAnchor = findViewById(R.id.center_anchor);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setSelectedItemId(R.id.bottom_menu_main);
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {

                // Every branch sets hideHint before leaving the screen.
                if (item.getItemId() == R.id.bottom_menu_my_routes)
                {
                    hideHint = true;
                    isRouteSaved = false;

                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, RoutesActivity.class);
                    // The result comes back through onActivityResult with request code 9904.
                    // isRouteSaved is cleared first so that result starts from a known state.
                    startActivityForResult(intent, 9904);
                    // Zero animation ids switch off the activity transition.
                    overridePendingTransition(0, 0);
                }
                else if (item.getItemId() == R.id.bottom_menu_shop)
                {
                    hideHint = true;
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, AddonsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if (item.getItemId() == R.id.bottom_menu_settings)
                {
                    hideHint = true;
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if (item.getItemId() == R.id.bottom_menu_help)
                {
                    hideHint = true;

                    String content = getString(R.string.help_html);
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, InfoActivity.class);
                    intent.putExtra("infoContentIntent", content);
                    intent.putExtra("infoTitleIntent", getString(R.string.help_name));
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }

                // Returning false keeps the tapped item from being shown as selected, so the main
                // item set above stays highlighted.
                return false;
            }
        });

        FrameLayout script_pager_sheet = findViewById(R.id.script_pager_sheet);
        bottomSheetScriptBehavior = BottomSheetBehavior.from(script_pager_sheet);
        // All three sheets start hidden. The place-sheet tracking fields below are set to match
        // that.
        bottomSheetScriptBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetScriptBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                log.info("Bottom sheet state: " + newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {
                log.info("Bottom sheet offset: " + slideOffset);
            }
        });

        bottomSheetPlaceLastState = BottomSheetBehavior.STATE_HIDDEN;
        bottomSheetPlaceSlideValue = 0.0f;

        FrameLayout maneuver_sheet = findViewById(R.id.maneuver_sheet);
        bottomSheetManeuversBehavior = BottomSheetBehavior.from(maneuver_sheet);
        bottomSheetManeuversBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        FrameLayout place_details_sheet = findViewById(R.id.place_details_sheet);
        bottomSheetPlaceDetailsBehavior = BottomSheetBehavior.from(place_details_sheet);
        bottomSheetPlaceDetailsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetPlaceDetailsBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                log.info("Bottom sheet state: " + newState);

                // The last state is stored because onSlide only gets an offset. The button
                // animation there depends on whether the user is dragging.
                bottomSheetPlaceLastState = newState;

                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetPlaceSlideValue = 0.0f;

                    // The map buttons come back only when no navigation is running. During
                    // navigation they stay as they were.
                    if (navigationState == NavigationState.stopped) {
                        myLocationButton.show();
                        mapTypeButton.show();
                        trafficButton.show();
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {
                log.info("Bottom sheet offset: " + slideOffset);

                // Runs only while dragging or settling, and only for offsets from 0 (collapsed) to
                // 1 (expanded). Negative offsets, between collapsed and hidden, leave the buttons
                // alone.
                if ((bottomSheetPlaceLastState == BottomSheetBehavior.STATE_DRAGGING
                     ||
                     bottomSheetPlaceLastState == BottomSheetBehavior.STATE_SETTLING) && slideOffset >= 0.0f) {
                    int distanceToAnimate = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_button_anim_distance);
                    // At slideOffset 1 the shift is 0. At 0 it is the full distance upward. For
                    // example, with a 40 px distance and offset 0.5, deltaY = -(1 - 0.5) * 40 =
                    // -20 px.
                    float deltaY = -1.0f * (1.0f - slideOffset) * distanceToAnimate;
                    // Scale runs linearly from 0.8 at offset 0 to 1.0 at offset 1. Offset 0.5
                    // gives 1 - 0.5 * 0.2 = 0.9.
                    float deltaScale = 1.0f - (1.0f - slideOffset) * 0.2f;
                    log.info("Bottom sheet delta: " + deltaY);
                    bottomSheetPlacePhoneButton.setTranslationY(deltaY);
                    bottomSheetPlacePhoneButton.setScaleX(deltaScale);
                    bottomSheetPlacePhoneButton.setScaleY(deltaScale);
                    bottomSheetPlaceWebButton.setTranslationY(deltaY);
                    bottomSheetPlaceWebButton.setScaleX(deltaScale);
                    bottomSheetPlaceWebButton.setScaleY(deltaScale);
                    bottomSheetPlaceSlideValue = slideOffset;
                } else if (bottomSheetPlaceLastState == BottomSheetBehavior.STATE_COLLAPSED ||
                           bottomSheetPlaceLastState == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetPlaceSlideValue = 0.0f;
                } else if (bottomSheetPlaceLastState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetPlaceSlideValue = 1.0f;
                }
            }
        });

        // Maneuver pager
        scriptPager = findViewById(R.id.script_pager);
        scriptPager.setClipToOutline(true);
        // onPageScrolled fires many times during a single swipe, so the camera may be retargeted
        // repeatedly.
        scriptPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                log.info("onPageScrolled");

                PagerScriptListAdapter scriptAdapter = (PagerScriptListAdapter) scriptPager.getAdapter();
                if (scriptAdapter != null) {
                    // A null step for a position means the page has no step. The camera then zooms
                    // out to the whole route instead.
                    RouteV2.Step step = scriptAdapter.getItem(position);

                    if (step != null) {
                        if (step.point != null) {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(step.point)     // Sets the center of the map to the step point
                                    .zoom(18f)              // Sets the zoom
                                    .build();
                            CameraUpdate centerCameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                            // Stops the running animation so each new page target replaces the
                            // previous one rather than queueing behind it.
                            map.stopAnimation();
                            map.animateCamera(centerCameraUpdate);
                        }
                    } else if (route != null) {
                        // Fits the route's bounding box with 50 px of padding on every side.
                        CameraUpdate zoomOutCameraUpdate = CameraUpdateFactory
                                .newLatLngBounds(new LatLngBounds(route.getSouthWestBound(), route.getNorthEastBound()), 50);

                        // Route markers are restored after the zoom-out whether it finishes or is
                        // interrupted by a new camera move. Each path waits 300 ms and skips the
                        // restore if navigation has started in the meantime.
                        map.animateCamera(zoomOutCameraUpdate, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish()
                            {
                                log.info("Anim finished");

                                // The no-argument Handler binds to the looper of the current
                                // thread, which is the main thread for map callbacks.
                                new Handler().postDelayed(new Runnable() {
                                    public void run()
                                    {
                                        if (navigationState == NavigationState.stopped) {
                                            int count = setRouteMarkers(true);
                                            log.info("Number of route markers: " + count);
                                        }
                                    }
                                }, 300);
                            }

                            @Override
                            public void onCancel()
                            {
                                log.info("Anim cancelled");

                                new Handler().postDelayed(new Runnable() {
                                    public void run()
                                    {
                                        if (navigationState == NavigationState.stopped) {
                                            int count = setRouteMarkers(true);
                                            log.info("Number of route markers: " + count);
                                        }
                                    }
                                }, 300);
                            }
                        });
                    }
                }
            }
        });

        searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // From search
        fromSearchView = findViewById(R.id.from_search_view);
        fromSearchView.setObserver(searchViewActionObserver);
        // The tag is the enum constant's name, the same string passed as the search key on submit.
        fromSearchView.setTag(SearchFor.startPoint.toString());
        fromSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        fromSearchView.setSubmitButtonEnabled(false);
        fromSearchView.setQueryRefinementEnabled(true);
        fromSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                // Returning false lets SearchView run its default close handling.
                return false;
            }
        });
        fromSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                log.info("from onFocusChange: " + b);
                if (b) {
                    searchFor = SearchFor.startPoint;
                    log.info("Focus for: " + String.valueOf(searchFor));
                }
            }
        });
        fromSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Empty queries are ignored, and so are all submits while the location service is
                // unavailable. The method returns true either way, so SearchView never launches
                // its own search intent.
                if (query != null && query.length() > 0 && isLocationServiceAvailable) {

                    // Hide soft input
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    // searchFor is set again here because a submit can arrive without a focus
                    // change having set it first.
                    searchFor = SearchFor.startPoint;
                    locationService.getAddressLocation(query, searchFor.name());
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                log.info("onQueryTextChange: " + newText);

                // Query cleared
                if (newText == null || newText.length() == 0) {
                    hidePlaceDetails();

                    if (startMarker != null) {
                        startMarker.remove();
                        startMarker = null;
                    }

                    if (routePolylines != null) {
                        for (List<Polyline> routePolylineList : routePolylines) {
                            for (Polyline polyline : routePolylineList) {
                                if (polyline != null) {
                                    polyline.remove();
                                }
                            }
                        }

                        routePolylines.clear();
                        routePolylines = null;
                        route = null;

                        // routeType must be non-null whenever routePolylines is non-null. A gpx
                        // route falls back to walking with refresh rate 3 and geofence radius
                        // 20.0.
                        if (routeType.compareTo("gpx") == 0) {
                            routeType = "walking";

                            // Update location service
                            if (locationService != null) {
                                locationService.setRefreshRate(3);
                                locationService.setGeofenceRadius(20.0f);
                            }
                        }

                        hidePagerScript();
                        invalidateOptionsMenu();
                    }

                    // routeMarkers must already be non-null here. The loop runs even when no route
                    // was drawn.
                    for (Marker marker : routeMarkers) {
                        marker.remove();
                    }
                    routeMarkers.clear();
                }
                // Returning false leaves suggestion handling to SearchView.
                return false;
            }
        });
        fromSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position)
            {
                // Returning false from both callbacks lets SearchView apply its default handling
                // for a chosen suggestion.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position)
            {
                return false;
            }
        });
        // The start field is styled after its listeners are attached. The way-point fields below
        // get the same steps through setupWayPointSearchView.
        styleSearchView(fromSearchView, false);

        // To search
        toSearchView = findViewById(R.id.to_search_view);
        toSearchView.setObserver(searchViewActionObserver);
        toSearchView.setTag(SearchFor.endPoint.toString());
        toSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        toSearchView.setSubmitButtonEnabled(false);
        toSearchView.setQueryRefinementEnabled(true);
        toSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                return false;
            }
        });
        toSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                log.info("to onFocusChange: " + b);
                if (b) {
                    searchFor = SearchFor.endPoint;
                    log.info("Focus for: " + String.valueOf(searchFor));
                }
            }
        });
        toSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                if (query != null && query.length() > 0 && isLocationServiceAvailable) {

                    // Hide soft input
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    searchFor = SearchFor.endPoint;
                    locationService.getAddressLocation(query, searchFor.name());
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                log.info("onQueryTextChange: " + newText);

                // Query cleared
                if (newText == null || newText.length() == 0) {
                    hidePlaceDetails();

                    if (endMarker != null) {
                        endMarker.remove();
                        endMarker = null;
                    }

                    if (routePolylines != null) {
                        for (List<Polyline> routePolylineList : routePolylines) {
                            for (Polyline polyline : routePolylineList) {
                                if (polyline != null) {
                                    polyline.remove();
                                }
                            }
                        }

                        routePolylines.clear();
                        routePolylines = null;
                        route = null;

                        if (routeType.compareTo("gpx") == 0) {
                            routeType = "walking";

                            // Update location service
                            if (locationService != null) {
                                locationService.setRefreshRate(3);
                                locationService.setGeofenceRadius(20.0f);
                            }
                        }

                        hidePagerScript();
                        invalidateOptionsMenu();
                    }

                    for (Marker marker : routeMarkers) {
                        marker.remove();
                    }
                    routeMarkers.clear();
                }
                return false;
            }
        });
        toSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position)
            {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position)
            {
                return false;
            }
        });
        styleSearchView(toSearchView, false);

        // Way points
        wayPoint1SearchView = findViewById(R.id.way_point_search_view_1);
        wayPoint1SearchView.setObserver(searchViewActionObserver);
        wayPoint1SearchView.setTag(SearchFor.wayPoint1.toString());
        setupWayPointSearchView(wayPoint1SearchView);

        wayPoint2SearchView = findViewById(R.id.way_point_search_view_2);
        wayPoint2SearchView.setObserver(searchViewActionObserver);
        wayPoint2SearchView.setTag(SearchFor.wayPoint2.toString());
        setupWayPointSearchView(wayPoint2SearchView);

        wayPoint3SearchView = findViewById(R.id.way_point_search_view_3);
        wayPoint3SearchView.setObserver(searchViewActionObserver);
        wayPoint3SearchView.setTag(SearchFor.wayPoint3.toString());
        setupWayPointSearchView(wayPoint3SearchView);

        // Map
        mapViewContainer = findViewById(R.id.map_view_container);
        mapViewContainer.setTransitionName("map_transition");

        mapView = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
        mapView.setUserVisibleHint(true);
        try {
            // Forwards the saved state to the fragment. Any failure is only printed, and setup
            // continues.
            mapView.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fallback camera at zoom 1, which shows nearly the whole world.
        defaultCameraPosition = new CameraPosition.Builder()
                .target(new LatLng(51.5088, 0))
                .zoom(1).build();

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                log.info("Map ready!");

                // Setup map object reference
                map = googleMap;

                if (map != null) {

                    // Check location permission before accessing location data
                    if (requestLocationAndStoragePermission(7701, 7900, 7999, true)) {
                        try {
                            map.setMyLocationEnabled(true);
                            if (mapEngine != null) {
                                mapEngine.init();
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // These settings apply whether or not permission was granted.
                    map.setBuildingsEnabled(true);
                    map.setTrafficEnabled(false);
                    map.setIndoorEnabled(true);

                    // Bottom margin
                    map.setPadding(0, 0, 0, 16);

                    UiSettings uiSettings = map.getUiSettings();
                    uiSettings.setCompassEnabled(true);
                    // Only the map's built-in button is disabled. myLocationButton is a separate
                    // view.
                    uiSettings.setMyLocationButtonEnabled(false);

                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker)
                        {
                            Object markerTag = marker.getTag();

                            if (markerTag != null)
                            {
                                try {
                                    // Route markers carry a tag of the form "route:<index>", for
                                    // example "route:2". Other String tags are ignored. A
                                    // non-String tag, such as the ArrayList used for info windows,
                                    // ends in the caught ClassCastException.
                                    String tag = (String) markerTag;

                                    String[] parts = tag.split(":");
                                    if (parts.length == 2 && parts[0].compareTo("route") == 0) {
                                        // A non-numeric index ends in the caught
                                        // NumberFormatException, and the click is ignored.
                                        int routeMarkerIndex = Integer.valueOf(parts[1]);
                                        handleRouteClick(routeMarkerIndex);
                                    }
                                } catch (ClassCastException e) {
                                    e.printStackTrace();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Consume the click so the default marker behaviour is skipped
                            return true;
                        }
                    });

                    map.setOnPoiClickListener(new GoogleMap.OnPoiClickListener() {
                        @Override
                        public void onPoiClick(PointOfInterest pointOfInterest)
                        {
                            if (pointOfInterest != null) {
                                log.info("onPoiClick: " + pointOfInterest.name);

                                // POI taps are ignored until the service is available and the map
                                // view is open.
                                if (isLocationServiceAvailable && isMapViewOpened) {
                                    locationService.getPlaceDetails(pointOfInterest.placeId, pointOfInterest.latLng, pointOfInterest.name, false);
                                }
                            }
                        }
                    });

                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng)
                        {
                            log.info("onMapClick");

                            if (isLocationServiceAvailable && isMapViewOpened) {
                                // The provider name only labels the Location; the lookup uses just
                                // its coordinates.
                                Location location = new Location("Navigator");
                                location.setLatitude(latLng.latitude);
                                location.setLongitude(latLng.longitude);
                                locationService.getLocationAddress(location);
                            }
                        }
                    });

                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoContents(Marker marker)
                        {
                            // Inflate the layouts for the info window, title and snippet.
                            LinearLayout infoWindow = (LinearLayout) getLayoutInflater().inflate(
                                    R.layout.info_window_view, null, false);

                            if (infoWindow != null) {
                                // Title
                                TextView windowTitle = infoWindow.findViewById(R.id.info_window_title);
                                windowTitle.setText(marker.getTitle());

                                // Snippet
                                TextView windowText = infoWindow.findViewById(R.id.info_window_text);
                                windowText.setText(marker.getSnippet());

                                // Subtitle, subtext and rating
                                Object tag = marker.getTag();
                                if (tag != null) {
                                    // Marker tag layout: [0] subtitle as an HTML String, [1]
                                    // Integer open flag, [2] Double rating. Shorter lists show
                                    // only the fields present. When this method runs, a tag that
                                    // is set must be an ArrayList.
                                    @SuppressWarnings("unchecked")
                                    ArrayList<Object> extraInfo = (ArrayList<Object>) tag;
                                    if (extraInfo.size() > 0) {
                                        TextView windowSubtitle = infoWindow.findViewById(R.id.info_window_subtitle);
                                        windowSubtitle.setVisibility(View.VISIBLE);
                                        windowSubtitle.setText(Html.fromHtml((String) extraInfo.get(0)));
                                    }
                                    if (extraInfo.size() > 1) {
                                        TextView windowSubtext = infoWindow.findViewById(R.id.info_window_subtext);
                                        Integer openHours = (Integer) extraInfo.get(1);
                                        // 1 shows "open", 0 shows "closed", and any other value
                                        // hides the line.
                                        if (openHours == 1) {
                                            windowSubtext.setVisibility(View.VISIBLE);
                                            windowSubtext.setText(R.string.now_opened);
                                        } else if (openHours == 0) {
                                            windowSubtext.setVisibility(View.VISIBLE);
                                            windowSubtext.setText(R.string.now_closed);
                                        } else {
                                            windowSubtext.setVisibility(View.GONE);
                                        }
                                    }
                                    if (extraInfo.size() > 2) {
                                        LinearLayout windowRating = infoWindow.findViewById(R.id.info_window_rating);
                                        ImageView windowRatingStar1 = infoWindow.findViewById(R.id.info_window_review_rating_1);
                                        ImageView windowRatingStar2 = infoWindow.findViewById(R.id.info_window_review_rating_2);
                                        ImageView windowRatingStar3 = infoWindow.findViewById(R.id.info_window_review_rating_3);
                                        ImageView windowRatingStar4 = infoWindow.findViewById(R.id.info_window_review_rating_4);
                                        ImageView windowRatingStar5 = infoWindow.findViewById(R.id.info_window_review_rating_5);
                                        double rating = (Double) extraInfo.get(2);
                                        PlacesListAdapter.setRatingStars(windowRatingStar1, windowRatingStar2, windowRatingStar3, windowRatingStar4, windowRatingStar5, rating);
                                        // A rating of NaN or -1.0 hides the whole star row. The
                                        // stars are set first either way.
                                        windowRating.setVisibility(Double.isNaN(rating) || rating == -1.0d ? View.GONE : View.VISIBLE);
                                    }
                                }
                            }

                            return infoWindow;
                        }

                        @Override
                        public View getInfoWindow(Marker marker)
                        {
                            // Return null here, so that getInfoContents() is called next.
                            return null;
                        }
                    });

                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker)
                        {
                        }
                    });

                    map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                        @Override
                        public void onPolylineClick(Polyline polyline)
                        {
                            // Route switching is blocked while navigation runs but allowed while
                            // paused.
                            if (navigationState == NavigationState.started) return;

                            log.info("onPolylineClick: " + polyline.getId());

                            // Select route
                            boolean foundRoute = false;
                            int routeIndex = 0;
                            // When the loop breaks, routeIndex is the position in routePolylines
                            // of the group holding the clicked polyline. A route may be drawn as
                            // several polylines, so any segment selects it. routePolylines must be
                            // non-null when a polyline is clicked.
                            for (; routeIndex < routePolylines.size(); routeIndex++) {

                                List<Polyline> routePolylineList = routePolylines.get(routeIndex);

                                for (Polyline routePolyline : routePolylineList) {

                                    if (polyline.getId().compareTo(routePolyline.getId()) == 0) {
                                        foundRoute = true;
                                        break;
                                    }
                                }

                                if (foundRoute) {
                                    break;
                                }
                            }

                            if (foundRoute) {
                                handleRouteClick(routeIndex);
                            }
                        }
                    });
                }
            }
        });

        // Gear map
        mapViewGear = (MapFragment) getFragmentManager().findFragmentById(R.id.gear_map_view);
        try {
            // Same handling as the main map: any failure is printed and ignored.
            mapViewGear.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapViewGear.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                log.info("Gear map ready!");

                // Setup gear map object reference
                gearMap = googleMap;

                if (gearMap != null) {

                    // Buildings enabled
                    gearMap.setBuildingsEnabled(true);

                    // Disable traffic on car gear screen
                    gearMap.setTrafficEnabled(false);

                    UiSettings uiSettings = gearMap.getUiSettings();
                    uiSettings.setZoomControlsEnabled(false);
                    uiSettings.setMyLocationButtonEnabled(false);
                    uiSettings.setCompassEnabled(true);

                    // Set map size
                    setGearMapSize();

                    // Camera changes only matter while navigation is started. In the stopped and
                    // paused states this listener does nothing.
                    gearMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition)
                        {
                            log.info("onCameraChange");

                            if (navigationState == NavigationState.started) {
                                // Stop refresh timer
                                stopMapRefreshTimer();

                                // Street view on gear
                                if(showStreetView) {
                                    // A new image is requested only when no request is already in
                                    // flight.
                                    if (!isStreetViewImageAcquiring) {
                                        // Higher app zoom levels give a smaller value. Level 10
                                        // gives 90 - 30 = 60, and level 30 gives 0. Levels above
                                        // 30 go negative.
                                        double zoom = 90 - consumerAppZoomLevel * 3;
                                        locationService.getStreetViewImage(cameraPosition.target, cameraPosition.bearing, zoom, Navigator.getGearScreenWidth(), Navigator.getGearScreenHeight());
                                    }

                                    // Update distance to maneuver
                                    updateDistances();
                                } else {
                                    // With street view off, the gear screen uses the map instead.
                                    // Distances are updated on both paths.
                                    getGearMap(false);

                                    // Update distance to maneuver
                                    updateDistances();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

}
