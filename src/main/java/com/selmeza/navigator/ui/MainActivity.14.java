package com.selmeza.navigator.ui;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.viewpager.widget.ViewPager;
import com.easyandroidanimations.library.ShakeAnimation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.SphericalUtil;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import com.selmeza.navigator.service.AccessoryProviderServiceObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Main map screen. It finds and draws routes, registers geofences for route steps and waypoints,
 * and passes maneuvers, distances and map images to accessory observers.
 */
public class MainActivity extends AppCompatActivity
        implements LocationServiceObserver,
        MainActivityObserver,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private Logger log;

    private GoogleMap map;
    private GoogleMap gearMap;
    private LocationService locationService;
    private CustomSearchView fromSearchView;
    private CustomSearchView toSearchView;

    private CustomSearchView wayPoint1SearchView;
    private CustomSearchView wayPoint2SearchView;
    private CustomSearchView wayPoint3SearchView;
    private Marker startMarker;
    private Marker endMarker;
    private Marker waypoint1Marker;
    private Marker waypoint2Marker;
    private Marker waypoint3Marker;

    private List<Marker> routeMarkers;
    private List<List<Polyline>> routePolylines;
    private List<Polyline> gearRoutePolylines;

    private RouteV2 route;
    private int routeVariantIndex;
    private ViewPager scriptPager;

    private boolean isMetric;
    private String routeType;


    private double routeTotalDistance;
    private double routeStepDistance;
    private double routeTotalDistanceLeft;
    private double routeStepDistanceLeft;
    private double routeTotalDistanceLeftPrev;
    private String maneuver;
    private String instruction;
    private String arriveTime;
    private boolean hideHint;
    private boolean isGearMapUpdateEnabled;
    private GoogleMap.SnapshotReadyCallback snapshotListener;
    private boolean isLocationServiceAvailable;
    private double geoFenceLongitude;
    private double geoFenceLatitude;
    private Map<String, Pair<RouteV2.Step, RouteV2.Step>> geoFencesMap;
    private PendingIntent pendingIntent;
    private CustomLocationSource mapLocationSource;
    private CustomLocationSource gearMapLocationSource;

    private void doFindRoute(LatLng startPosition, LatLng endPosition) {
        String startAddress = fromSearchView.getQuery().toString();
        String endAddress = toSearchView.getQuery().toString();

        // Each refused request shows a toast and one 25 ms shake of the whole content view, then
        // returns without asking for a route.
        if (startPosition == null) {
            Utils.showToast(this, R.string.from_location_error, 1);
            View view = findViewById(android.R.id.content);
            ShakeAnimation animation = new ShakeAnimation(view);
            animation.setNumOfShakes(1);
            animation.setDuration(25);
            animation.animate();
            return;
        }
        if (endPosition == null) {
            Utils.showToast(this, R.string.to_location_error, 1);
            View view = findViewById(android.R.id.content);
            ShakeAnimation animation = new ShakeAnimation(view);
            animation.setNumOfShakes(1);
            animation.setDuration(25);
            animation.animate();
            return;
        }

        // Slots are fixed: slot i holds waypoint i+1, or null when that marker is absent. Nulls
        // are passed on as they are.
        Pair<LatLng, String>[] waypoints = new Pair[3];

        if (waypoint1Marker != null) {
            waypoints[0] = Pair.create(waypoint1Marker.getPosition(), wayPoint1SearchView.getQuery().toString());
        }

        if (waypoint2Marker != null) {
            waypoints[1] = Pair.create(waypoint2Marker.getPosition(), wayPoint2SearchView.getQuery().toString());
        }

        if (waypoint3Marker != null) {
            waypoints[2] = Pair.create(waypoint3Marker.getPosition(), wayPoint3SearchView.getQuery().toString());
        }

        // A transit route with any waypoint is refused as a whole.
        if (routeType.compareTo("transit") == 0 &&
                (waypoints[0] != null || waypoints[1] != null || waypoints[2] != null)) {
            Utils.showToast(this, R.string.no_waypoints_in_transit, 1);
            View view = findViewById(android.R.id.content);
            ShakeAnimation animation = new ShakeAnimation(view);
            animation.setNumOfShakes(1);
            animation.setDuration(25);
            animation.animate();
            return;
        }

        boolean avoidTolls = Utils.getBoolPreference(this, "avoidTollsPreference", false);
        boolean avoidHighways = Utils.getBoolPreference(this, "avoidHighwaysPreference", false);
        boolean avoidFerries = Utils.getBoolPreference(this, "avoidFerriesPreference", false);

        locationService.getRoute(
                Pair.create(startPosition, startAddress),
                Pair.create(endPosition, endAddress),
                waypoints,
                routeType, isMetric,
                avoidTolls, avoidHighways, avoidFerries, true
        );
    }

    private void getGearMap(boolean noMapView) {
        log.info("getGearMap");
        // Nothing is sent unless the gear map exists and updates are enabled.
        if (gearMap != null && isGearMapUpdateEnabled) {
            if (noMapView) {
                Navigator navigator = (Navigator) getApplication();
                if (navigator.getAccessoryProviderServiceObserver() != null) {
                    for (AccessoryProviderServiceObserver observer : navigator.getAccessoryProviderServiceObserver()) {
                        // Without a map view, observers get an empty image string with the
                        // noMapView type instead of a snapshot.
                        observer.onMapImageReady("", AccessoryProviderServiceObserver.MapType.noMapView);
                    }
                }
            } else {
                try {
                    // The image arrives later through snapshotListener. Exceptions here are only
                    // printed.
                    gearMap.snapshot(snapshotListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateDistances() {
        log.info("updateDistances");
        Navigator navigator = (Navigator) getApplication();

        if (navigator.getAccessoryProviderServiceObserver() != null) {
            log.info("Instruction: " + instruction + " Maneuver: " + maneuver);
            if (instruction != null) {
                // Percentages are plain doubles; 3000 m left of 12000 m gives "25.0". A zero total
                // or step distance gives "NaN" or "Infinity" in the text sent.
                double totalDistancePercentLeft = routeTotalDistanceLeft / routeTotalDistance * 100;
                double stepDistancePercentLeft = routeStepDistanceLeft / routeStepDistance * 100;
                for (AccessoryProviderServiceObserver observer : navigator.getAccessoryProviderServiceObserver()) {
                    observer.onNewManeuverAndDistancesReady(instruction, maneuver == null ? "" : maneuver, formatDistance(routeTotalDistanceLeft),
                            formatDistance(routeStepDistanceLeft), arriveTime, String.valueOf(totalDistancePercentLeft),
                            String.valueOf(stepDistancePercentLeft));
                }
            }
        }

        // Only the preview, transit and gpx maneuvers show the current instruction. Any other
        // value, including null, shows the destination query with "end" and no step distance.
        if (maneuver != null &&
                (maneuver.compareTo("preview") == 0 ||
                        maneuver.compareTo("transit") == 0 ||
                        maneuver.compareTo("gpx") == 0)
        ) {
            // The runnable reads the fields when it runs on the UI thread, not when it is posted,
            // so it shows whatever values are current then.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateManeuverPanel(instruction, maneuver == null ?
                            "" : maneuver, formatDistance(routeTotalDistanceLeft), formatDistance(routeStepDistanceLeft), arriveTime);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateManeuverPanel(toSearchView.getQuery().toString(),
                            "end",
                            formatDistance(routeTotalDistanceLeft),
                            null,
                            arriveTime);
                }
            });
        }
    }

    /**
     * Registers one geofence per route instruction plus one per parsable waypoint. It does nothing
     * unless location services are available and the selected variant exists.
     */
    private void createGeoFences(final RouteV2 route) {
        if (isLocationServiceAvailable && route != null && route.getRouteVariant(routeVariantIndex) != null) {
            // Coordinates go back to Double.MAX_VALUE, the same value clearGeoFences sets.
            geoFenceLongitude = Double.MAX_VALUE;
            geoFenceLatitude = Double.MAX_VALUE;
            // Route instructions come first and waypoint steps are appended after them. 50 is only
            // the starting capacity.
            final List<RouteV2.Step> geoFenceInstructions = new ArrayList<>(50);
            geoFenceInstructions.addAll(route.getRouteVariant(routeVariantIndex).getInstructions());
            for (int i = 0; i < route.getWayPoints().size(); i++) {
                RouteV2.TextValue wayPoint = route.getWayPoints().get(i);
                // Way point text holds "latitude:longitude"
                String[] wayPointLatLng = wayPoint.text.split(":");
                // Entries that don't split into exactly two parts, or whose parts don't parse as
                // numbers, get no fence. Each added step carries its index in the waypoint list,
                // so skipped entries leave gaps in the numbering.
                if (wayPointLatLng.length == 2) {
                    try {
                        double lat = Double.valueOf(wayPointLatLng[0]);
                        double lng = Double.valueOf(wayPointLatLng[1]);
                        LatLng latLng = new LatLng(lat, lng);
                        RouteV2.Step waypointInstruction = new RouteV2.Step(latLng);
                        waypointInstruction.instruction = getString(R.string.waypoint_reached);
                        waypointInstruction.maneuver = "waypoint";
                        waypointInstruction.number = i;
                        geoFenceInstructions.add(waypointInstruction);
                        log.info("Added waypoint geofence: " + i + ", " + wayPoint.text);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            OnSuccessListener<Void> onSuccessListener = new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    log.info("resetGeoFences success");
                    geoFencesMap = locationService.createGeoFences(pendingIntent, geoFenceInstructions, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            log.info("resetGeoFences completed");
                        }
                    });
                }
            };

            OnFailureListener onFailureListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    log.info("resetGeoFences fail");
                }
            };

            // Existing fences are reset first, and new ones are created only in the success
            // callback. On failure nothing is registered and geoFencesMap keeps its previous
            // value.
            locationService.resetGeoFences(pendingIntent, onSuccessListener, onFailureListener);
        }
    }

    /**
     * This only resets the fences; no failure listener is passed.
     */
    private void clearGeoFences() {
        if (locationService == null) return;

        geoFenceLongitude = Double.MAX_VALUE;
        geoFenceLatitude = Double.MAX_VALUE;

        OnSuccessListener<Void> onSuccessListener = new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                log.info("resetGeoFences success");
            }
        };

        locationService.resetGeoFences(pendingIntent, onSuccessListener, null);
    }

    /**
     * Removes the previous route lines and markers, then draws every variant. Both maps must
     * exist, and routeType must be non-null because compareTo is called on it.
     */
    private void drawRoute(final RouteV2 route) {
        if (map == null || gearMap == null) return;

        if (route == null && routeType.compareTo("gpx") != 0) return;

        if (routePolylines != null) {
            for (List<Polyline> polylines : routePolylines) {
                for (Polyline polyline : polylines) {
                    if (polyline != null) {
                        polyline.remove();
                    }
                }
            }
            routePolylines.clear();
        } else {
            routePolylines = new ArrayList<>(10);
        }

        // routeMarkers is iterated without a null check, so it must be set before any route is
        // drawn or cleared.
        for (Marker marker : routeMarkers) {
            marker.remove();
        }
        routeMarkers.clear();

        // The base width is 8dp in pixels. Alternatives get half of it (4dp) with an inner line at
        // 65% of that (2.6dp). A non-transit selected route gets the full 8dp border with a 5.2dp
        // inner line.
        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        List<RouteV2.Variant> routeVariants = route.getRouteVariants();
        int zIndex = 0;
        // Alternatives are drawn first with rising z-indexes, so the selected variant, drawn after
        // them, always sits on top. Each alternative is a wide border line under a narrower
        // coloured line.
        for (int r = 0; r < routeVariants.size(); r++) {
            if (r != routeVariantIndex) {
                List<Polyline> alternativeRouteLinePolylines = new ArrayList<>();
                RouteV2.Variant routeVariant = routeVariants.get(r);
                PolylineOptions alternativeRouteLinePolylineOptions = new PolylineOptions();
                alternativeRouteLinePolylineOptions.addAll(routeVariant.getGeoPoints());
                Polyline alternativeRouteLinePolyline = map.addPolyline(alternativeRouteLinePolylineOptions);
                alternativeRouteLinePolyline.setWidth(lineWidth / 2f);
                alternativeRouteLinePolyline.setColor(getResources().getColor(R.color.navigator_route_border_color));
                alternativeRouteLinePolyline.setStartCap(new RoundCap());
                alternativeRouteLinePolyline.setEndCap(new RoundCap());
                alternativeRouteLinePolyline.setZIndex(zIndex++);
                // Only the inner line is clickable, so taps on a variant register on its coloured
                // line, not its border.
                alternativeRouteLinePolyline.setClickable(false);
                alternativeRouteLinePolylines.add(alternativeRouteLinePolyline);

                float innerWidth = alternativeRouteLinePolyline.getWidth() * 0.65f;
                // The same options are reused. Each addPolyline call creates a separate polyline,
                // and width, colour and z-index are then set on each one.
                Polyline innerLinePolyline = map.addPolyline(alternativeRouteLinePolylineOptions);
                innerLinePolyline.setWidth(innerWidth);
                innerLinePolyline.setColor(getResources().getColor(R.color.navigator_route_variant_color));
                innerLinePolyline.setStartCap(new RoundCap());
                innerLinePolyline.setEndCap(new RoundCap());
                innerLinePolyline.setZIndex(zIndex++);
                innerLinePolyline.setClickable(true);

                alternativeRouteLinePolylines.add(innerLinePolyline);
                routePolylines.add(alternativeRouteLinePolylines);
            }
        }

        RouteV2.Variant routeVariant = routeVariants.get(routeVariantIndex);
        if (routeType.compareTo("transit") == 0) {
            List<Polyline> routeLinePolylines = new ArrayList<>();
            PolylineOptions routeLineOptions = new PolylineOptions();
            routeLineOptions.addAll(routeVariant.getGeoPoints());
            Polyline routeLinePolyline = map.addPolyline(routeLineOptions);
            // This subtracts 4 pixels, not 4dp. The dots are spaced by half the base width.
            routeLinePolyline.setWidth(lineWidth - 4);
            routeLinePolyline.setColor(getResources().getColor(R.color.navigator_route_color));
            routeLinePolyline.setStartCap(new RoundCap());
            routeLinePolyline.setEndCap(new RoundCap());
            routeLinePolyline.setPattern(Arrays.<PatternItem>asList(new Gap(lineWidth / 2f), new Dot()));
            routeLinePolyline.setZIndex(zIndex++);
            routeLinePolyline.setClickable(true);
            routeLinePolylines.add(routeLinePolyline);

            for (int n = 0; n < routeVariant.getInstructions().size(); n++) {
                RouteV2.Step step = routeVariant.getInstructions().get(n);
                // Steps with no mode or with mode "walking" stay on the dotted line only. Every
                // other step gets a solid transit-coloured overlay, and all overlays share the
                // z-index one above the dotted line.
                if (step.mode != null && step.mode.compareTo("walking") != 0) {
                    PolylineOptions transitLineOptions = new PolylineOptions();
                    transitLineOptions.addAll(step.polyline);
                    Polyline transitLinePolyline = map.addPolyline(transitLineOptions);
                    transitLinePolyline.setWidth(lineWidth);
                    transitLinePolyline.setStartCap(new RoundCap());
                    transitLinePolyline.setEndCap(new RoundCap());
                    transitLinePolyline.setZIndex(zIndex);
                    transitLinePolyline.setClickable(true);
                    transitLinePolyline.setColor(getResources().getColor(R.color.navigator_route_transit_color));
                    routeLinePolylines.add(transitLinePolyline);
                }
            }
            // Alternatives were appended in variant order, skipping the selected one, so inserting
            // here puts each variant's lines at its own index. With three variants and index 1
            // selected, the list goes from [v0, v2] to [v0, v1, v2].
            routePolylines.add(routeVariantIndex, routeLinePolylines);
        } else {
            List<Polyline> routeLinePolylines = new ArrayList<>();
            PolylineOptions routeLineOptions = new PolylineOptions();
            routeLineOptions.addAll(routeVariant.getGeoPoints());
            Polyline routeLinePolyline = map.addPolyline(routeLineOptions);
            routeLinePolyline.setWidth(lineWidth);
            routeLinePolyline.setColor(getResources().getColor(R.color.navigator_route_border_color));
            routeLinePolyline.setStartCap(new RoundCap());
            routeLinePolyline.setEndCap(new RoundCap());
            routeLinePolyline.setZIndex(zIndex++);
            routeLinePolyline.setClickable(false);
            routeLinePolylines.add(routeLinePolyline);

            lineWidth = routeLinePolyline.getWidth() * 0.65f;
            Polyline innerPolyline = map.addPolyline(routeLineOptions);
            innerPolyline.setWidth(lineWidth);
            innerPolyline.setColor(getResources().getColor(R.color.navigator_route_color));
            innerPolyline.setStartCap(new RoundCap());
            innerPolyline.setEndCap(new RoundCap());
            // This uses the slot after the border's increment, so the inner line draws above its
            // border.
            innerPolyline.setZIndex(zIndex);
            innerPolyline.setClickable(true);
            routeLinePolylines.add(innerPolyline);

            routePolylines.add(routeVariantIndex, routeLinePolylines);
        }
    }

    private void clear(final boolean clearStart, final boolean clearEnd) {

        // Start and end markers go only when asked for. Waypoint markers, route lines and route
        // markers are always removed.
        if (startMarker != null && clearStart) {
            startMarker.remove();
            startMarker = null;
        }

        if (endMarker != null && clearEnd) {
            endMarker.remove();
            endMarker = null;
        }

        if (waypoint1Marker != null) {
            waypoint1Marker.remove();
            waypoint1Marker = null;
        }

        if (waypoint2Marker != null) {
            waypoint2Marker.remove();
            waypoint2Marker = null;
        }

        if (waypoint3Marker != null) {
            waypoint3Marker.remove();
            waypoint3Marker = null;
        }

        if (routePolylines != null) {
            for (List<Polyline> polylines : routePolylines) {
                for (Polyline polyline : polylines) {
                    if (polyline != null) {
                        polyline.remove();
                    }
                }
            }
            routePolylines.clear();
            routePolylines = null;
            // The gpx type reverts to walking, with refresh rate 3 and geofence radius 20, only
            // when route polylines existed. Otherwise routeType stays "gpx".
            if (routeType.compareTo("gpx") == 0) {
                routeType = "walking";
                if (locationService != null) {
                    locationService.setRefreshRate(3);
                    locationService.setGeofenceRadius(20.0f);
                }
            }
        }

        if (gearRoutePolylines != null) {
            for (Polyline polyline : gearRoutePolylines) {
                polyline.remove();
            }
            gearRoutePolylines.clear();
            gearRoutePolylines = null;
        }

        for (Marker marker : routeMarkers) {
            marker.remove();
        }
        routeMarkers.clear();

        // The start query is never cleared here, and the destination query only with clearEnd. The
        // waypoint views may be null.
        if (clearEnd) {
            toSearchView.setQuery("", false);
        }
        if (wayPoint1SearchView != null) wayPoint1SearchView.setQuery("", false);
        if (wayPoint2SearchView != null) wayPoint2SearchView.setQuery("", false);
        if (wayPoint3SearchView != null) wayPoint3SearchView.setQuery("", false);
        route = null;
        hidePagerScript();
        hidePlaceDetails();
        invalidateOptionsMenu();
    }

    private void handleRouteClick(final int index) {
        // Picking another variant selects it and resets the previous remaining distance to that
        // variant's full length in meters. It then redraws the route with a fresh script pager.
        if (index != routeVariantIndex) {
            routeVariantIndex = index;
            routeTotalDistanceLeftPrev = SphericalUtil.computeLength(
                    route.getRouteVariant(routeVariantIndex).getGeoPoints());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawRoute(route);
                    PagerScriptListAdapter adapter = new PagerScriptListAdapter(MainActivity.this, route, routeVariantIndex);
                    scriptPager.setAdapter(adapter);
                    scriptPager.setCurrentItem(0, true);
                    hidePlaceDetails();
                    showPagerScript();
                }
            });
        } else {
            // Tapping the already selected variant opens the script screen. The route is cloned
            // and bundled off the UI thread, and only the activity start goes back to it. The
            // result returns with request code 9906.
            hideHint = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RouteV2 clonedRoute = cloneCurrentRoute(true, true, false);
                    Bundle scriptBundle = new Bundle();
                    scriptBundle.putParcelable("routeDataBundle", clonedRoute);
                    final Intent scriptIntent = new Intent();
                    scriptIntent.setClass(MainActivity.this, ScriptActivity.class);
                    scriptIntent.putExtra("routeData", scriptBundle);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this);
                            startActivityForResult(scriptIntent, 9906, options.toBundle());
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * Both maps take their location from the custom sources only while updates run. It does
     * nothing without a location service.
     */
    private void startUpdates() {
        if (locationService != null) {
            log.info("LocationSource set");
            locationService.startUpdates(pendingIntent);
            if (map != null) {
                map.setLocationSource(mapLocationSource);
            }
            if (gearMap != null) {
                gearMap.setLocationSource(gearMapLocationSource);
            }
        }
    }

    private void stopUpdates() {
        if (locationService != null) {
            log.info("LocationSource unset");
            locationService.stopUpdates(pendingIntent);
            if (map != null) {
                // Null returns the my-location layer to the map's built-in provider.
                map.setLocationSource(null);
            }
            if (gearMap != null) {
                gearMap.setLocationSource(null);
            }
        }
    }
}
