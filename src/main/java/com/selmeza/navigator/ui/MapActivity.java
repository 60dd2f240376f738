/*
 * Shows a list of places, ordered by distance from a given location, next to a Google map, and
 * returns the chosen place to the caller. onCreate reads the places and the location from the
 * starting intent. sortPlaces fills placesDetailsSorted, and the list adapter shows that sorted
 * list, so list positions index placesDetailsSorted rather than placesDetails. Tapping a row
 * either opens an ad target, or records the row in selectedItemPosition and pins it on the map;
 * the accept menu action then hands that place back as the activity result. The map arrives
 * asynchronously, so every map step checks map for null, and the MapView is driven by the
 * activity's lifecycle callbacks.
 */
package com.selmeza.navigator.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Slide;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Settings;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class MapActivity extends AppCompatActivity {
    /**
     * Extra name under which callers put a Bundle holding the place list (under placesDataBundle)
     * and the current LatLng (under locationDataBundle).
     */
    public static final String placesDataIntent = "placesDataIntent";
    public static final String placesDataBundle = "placesDataBundle";
    public static final String locationDataBundle = "locationDataBundle";
    /**
     * Key of the chosen place inside the result Bundle, which is itself stored in the result
     * intent under selectedPlaceExtraIntent.
     */
    public static final String selectedPlaceBundle = "selectedPlaceBundle";
    public static final String selectedPlaceExtraIntent = "selectedPlaceExtraIntent";
    private MapView mapView;
    private GoogleMap map;
    /**
     * Places as received, in caller order; stays null when the intent carried no bundle.
     */
    private ArrayList<LocationService.PlaceDetails> placesDetails;
    private PlacesListAdapter adapter;
    private ListView listView;
    /**
     * Index into placesDetailsSorted of the chosen row, or -1 when no selectable row is chosen.
     */
    private int selectedItemPosition;
    /**
     * The single pin for the chosen place, replaced on each new selection.
     */
    private Marker marker;
    /**
     * Pairs of distance and place in ascending distance order. The adapter shows this list, and
     * sortPlaces clears and refills it in place rather than replacing it.
     */
    private ArrayList<Pair<Float, LocationService.PlaceDetails>> placesDetailsSorted;
    private LatLng currentLocation;
    /**
     * Height of the places container from its first non-zero layout. It is 0 until then, and once
     * set it stops any further map resizing.
     */
    private int containerHeight;
    private Logger log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions have to be requested before the content view is set in initView.
        getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));
        super.onCreate(savedInstanceState);
        // The activity slides in and out from the right, while shared elements such as the map,
        // with transition name map_transition, change bounds.
        Slide slide = new Slide(Gravity.RIGHT);
        getWindow().setEnterTransition(slide);
        getWindow().setExitTransition(slide);
        getWindow().setSharedElementEnterTransition(new ChangeBounds());
        getWindow().setSharedElementExitTransition(new ChangeBounds());
        selectedItemPosition = -1;
        containerHeight = 0;
        log = Logger.getLogger(MapActivity.class);
        Intent intent = getIntent();
        // Without this bundle, placesDetails and currentLocation both stay null, and sortPlaces
        // then leaves the list empty.
        Bundle args = intent.getBundleExtra(placesDataIntent);
        if (args != null) {
            placesDetails = args.getParcelableArrayList(placesDataBundle);
            currentLocation = args.getParcelable(locationDataBundle);
        }
        placesDetailsSorted = new ArrayList<>(30);
        initView(savedInstanceState);
    }

    /**
     * Builds the list and the map. sortPlaces runs before the adapter is made, so the adapter
     * starts with the sorted rows.
     */
    private void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_map);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        sortPlaces();
        adapter = new PlacesListAdapter(this, placesDetailsSorted);
        listView = findViewById(R.id.places_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights the row at once, even for ad rows, which return below.
                adapter.setItemSelected(position);
                Pair<Float, LocationService.PlaceDetails> item = placesDetailsSorted.get(position);
                // Items with extra data are ads rather than selectable places.
                if (item.second.extra != null) {
                    if (item.second.extra != null) {
                        // The extra is read as comma-separated fields: index 1 is a package name,
                        // index 2 a source and index 3 a web URL. Index 0 is not read here, and
                        // fewer than four fields do nothing.
                        String[] extraComponents = item.second.extra.split(",");
                        if (extraComponents != null && extraComponents.length > 3) {
                            String packageName = extraComponents[1];
                            String source = extraComponents[2];
                            String webUrl = extraComponents[3];
                            // Source play opens the store page for the package. Source galaxy
                            // opens a device store when a model name is known, else the web URL,
                            // else a fixed companion app. Only these two sources are logged as ad
                            // clicks.
                            if (source.compareTo("play") == 0) {
                                Utils.launchPlayStore(MapActivity.this, packageName);
                                logAdAnalyticsData(item.second.name);
                            } else if (source.compareTo("galaxy") == 0) {
                                String modelName = Navigator.getModelName();
                                if (TextUtils.isEmpty(modelName)) {
                                    if (TextUtils.isEmpty(webUrl)) {
                                        Utils.launchApplication(MapActivity.this, "com.samsung.android.app.watchmanager");
                                    } else {
                                        Utils.launchWebBrowser(MapActivity.this, webUrl);
                                    }
                                } else {
                                    Utils.launchSamsungGearStore(MapActivity.this, packageName, modelName);
                                }
                                logAdAnalyticsData(item.second.name);
                            }
                        }
                    }
                    // An ad row never counts as a selection, so pressing accept afterwards shows
                    // the no-place toast.
                    selectedItemPosition = -1;
                    return;
                } else {
                    selectedItemPosition = position;
                 }
                // Drop the previous pin before placing a new one, so that at most one pin is
                // shown.
                if (marker != null) {
                    marker.remove();
                    marker = null;
                }
                // A place without a position gets no pin, nor does any before the map has arrived.
                if (item.second.position == null || map == null) {
                    return;
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(item.second.position);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_place));
                marker = map.addMarker(markerOptions);
                // Centres on the place with an animation, at zoom 15.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(item.second.position, 15.0f);
                map.animateCamera(cameraUpdate);
            }
        });
        mapView = findViewById(R.id.map_view);
        try {
            // MapView needs the activity lifecycle forwarded to it, starting here. Errors are
            // printed, and the activity goes on without a working map.
            mapView.onCreate(savedInstanceState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // From here on, list clicks can pin places; clicks before this only update the
                // selection.
                map = googleMap;
                if (map != null) {
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            return true;
                        }
                    });
                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                        }
                    });
                    try {
                        // Throws SecurityException when location permission is missing; it is
                        // caught so the rest of the map setup still runs.
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException ex) {
                        ex.printStackTrace();
                    }
                    map.setIndoorEnabled(true);
                    map.setBuildingsEnabled(true);
                    // Для удобства установим свои настройки
                    UiSettings settings = map.getUiSettings();
                    // включим компас
                    settings.setCompassEnabled(true);
                    // отключим кнопку перехода на своё местоположение
                    settings.setMyLocationButtonEnabled(false);
                    if (currentLocation != null) {
                        // Starts over the current location without animation, at the same zoom
                        // used for pins.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15.0f));
                    } }
            }
        });
        mapView.setTransitionName("map_transition");
        RelativeLayout container = findViewById(R.id.places_container);
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                // Only the first non-zero height is acted on; later layout changes leave the split
                // untouched.
                if (containerHeight > 0) {
                    return;
                }
                containerHeight = bottom - top;
                if (containerHeight > 0) {
                    if (placesDetails == null) {
                        return;
                    }
                    // Give the list up to 60% of the container, the map takes the rest.
                    View item = adapter.getView(0, null, listView);
                    // Row height comes from measuring the first row unconstrained. Example: a 1000
                    // px container and 120 px rows give floor(600 / 120) = 5 rows; with 3 places,
                    // rowCount becomes 3 and the map gets 1000 - 360 = 640 px.
                    item.measure(0, 0);
                    int height = item.getMeasuredHeight();
                    double rowCount = Math.floor(containerHeight * 0.60 / height);
                    if (rowCount > placesDetails.size()) {
                        rowCount = placesDetails.size();
                    }
                    ViewGroup.LayoutParams params = mapView.getLayoutParams();
                    // The map gets whatever height the whole rows leave, so the list area holds
                    // complete rows.
                    params.height = containerHeight - ((int)rowCount)*height;
                    mapView.setLayoutParams(params);
                    mapView.requestLayout();
            }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.places, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up clears the highlight and the pin before leaving, and no result is set, so the
            // caller gets no chosen place.
            adapter.setItemSelected(-1);
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
            return true;
        } else if (id == R.id.action_place_accept) {
            if (selectedItemPosition != -1) {
                Bundle dataBundle = new Bundle();
                // Returns the sorted entry, because selectedItemPosition indexes the sorted list
                // that the adapter shows.
                dataBundle.putParcelable(selectedPlaceBundle, placesDetailsSorted.get(selectedItemPosition).second);
                Intent resIntent = new Intent();
                resIntent.putExtra(selectedPlaceExtraIntent,dataBundle);
                setResult(Activity.RESULT_OK, resIntent);
                finish();
            } else {
                Utils.showToast(this, R.string.no_place_selected, Toast.LENGTH_LONG);
            }
                return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the parent activity like Up, but without clearing the selection; no result
        // is set.
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the same extras as onCreate. If they are missing, the old data is kept and only
        // re-sorted.
        Bundle args = intent.getBundleExtra(MapActivity.placesDataIntent);
        if (args != null) {
            placesDetails = args.getParcelableArrayList(MapActivity.placesDataBundle);
            currentLocation = args.getParcelable(locationDataBundle);
        }
        sortPlaces();
        if (adapter != null) {
            // The adapter is handed the same list object that sortPlaces refills, then told to
            // redraw.
            adapter.setItems(placesDetailsSorted);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        try {
            // Each lifecycle call here and below is forwarded to the MapView, with failures
            // printed and ignored.
            mapView.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            mapView.onPause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            mapView.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            mapView.onSaveInstanceState(outState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        try {
            mapView.onLowMemory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onLowMemory();
    }

    /**
     * Animates back to the current location while keeping the present zoom; does nothing until
     * both the map and a location exist.
     */
    public void onMyMapLocationClicked(View v) {
        if (currentLocation == null || map == null) {
            return;
        }
        CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(currentLocation, map.getCameraPosition().zoom);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.animateCamera(cameraUpdate);
    }
    private void sortPlaces() {
        // Without a location or places, the sorted list is left as it was, which is empty on first
        // use.
        if (currentLocation == null) {
            return;
        }
        if (placesDetails == null) {
            return;
        }
        // Pairs of (distance from current location, place); places without a position get -1.
        Pair<Float, LocationService.PlaceDetails> buffer[] = new Pair[placesDetails.size()];
        for (int i = 0; i < placesDetails.size(); i++) {
            LocationService.PlaceDetails d = placesDetails.get(i);
            if (d.position != null) {
                float results[] = new float[10];
                // Android writes the distance in metres into results[0], and only that entry is
                // used.
                Location.distanceBetween(currentLocation.latitude, currentLocation.longitude,
                        d.position.latitude, d.position.longitude, results);
                buffer[i] = Pair.create(results[0], d);
            } else {
                buffer[i] = Pair.create(-1f, d);
            }
        }
        // Places with no position carry -1, so they sort before all others, followed by the
        // nearest places. Arrays.sort on objects is stable, so equal distances keep caller order.
        // Example: distances 300, none and 120 sort as none, 120, 300.
        Arrays.sort(buffer, new Comparator<Pair<Float, LocationService.PlaceDetails>>() {
            @Override
            public int compare(Pair<Float, LocationService.PlaceDetails> o1, Pair<Float, LocationService.PlaceDetails> o2) {
                if (o1 == null || o2 == null) {
                    return 0;
                }
                if (o1.first < o2.first) {
                    return -1;
                }
                if (o1.first > o2.first) {
                    return 1;
                }
                return 0;
            }
        });
        placesDetailsSorted.clear();
        placesDetailsSorted.addAll(Arrays.asList(buffer));
    }
    /**
     * Logs every ad click locally. When the Settings flag allows, it also sends the click to
     * Firebase Analytics as event navigator_companion_user, with parameter ad_clicked holding the
     * ad name.
     */
    private void logAdAnalyticsData(String adName) {
        log.info("logAnalyticsData: " + adName);
        if (!Settings.enableGoogleAnal) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (firebaseAnalytics == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("ad_clicked", adName);
        firebaseAnalytics.logEvent("navigator_companion_user", bundle);
    }
}
