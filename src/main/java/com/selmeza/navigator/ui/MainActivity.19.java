package com.selmeza.navigator.ui;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.codebutchery.androidgpx.data.GPXDocument;
import com.codebutchery.androidgpx.xml.GpxParser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Settings;
import com.selmeza.navigator.app.Utils;
import com.selmeza.navigator.location.LocationServiceObserver;
import com.selmeza.navigator.location.RouteV2;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import org.apache.log4j.Logger;

public class MainActivity extends AppCompatActivity implements
        LocationServiceObserver, MainActivityObserver,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Logger log;

    private View focusableAnchor;

    private NavigationState navigationState;
    private boolean isMetric;

    private List<Marker> routeMarkers;
    private int routeVariantIndex;
    private RouteV2 route;
    private String routeType;

    private GoogleMap map;

    private boolean parseGpxFile(Uri uri) {

        if (!requestStoragePermission(7902))
            return false;

        if (uri == null)
            return false;

        InputStream input;
        try {
            // Content URIs must go through the ContentResolver; any other scheme is treated as a
            // file URI and opened as a java.io.File.
            input = uri.getScheme().startsWith("content")
                                    ? getContentResolver().openInputStream(uri)
                                    : new FileInputStream(new File(new URI(uri.toString())));
            if (input == null)
                return false;
        }
        catch(FileNotFoundException | URISyntaxException | SecurityException e) {
            return false;
        }

        GpxParser.GpxParserListener listener = new GpxParser.GpxParserListener() {

            @Override
            public void onGpxParseStarted() {
                log.info("onGpxParseStarted");
            }
            @Override
            public void onGpxParseCompleted(GPXDocument document) {
                log.info("onGpxParseCompleted");
                // A finished parse is dropped while navigation is started or paused, so an active
                // route is never replaced.
                if (navigationState != NavigationState.started && navigationState != NavigationState.paused) {
                    RouteV2 routeV2 = RouteV2.gpxToRoute(MainActivity.this, document, !isMetric);
                    if (routeV2 != null) {
                        // Clear the map and old route before the GPX route is stored and reported.
                        clear(true, true);
                        doHandleStoredRoute(routeV2);
                        onRouteReceivingFinished(routeV2);
                    }
                }
            }
            @Override
            public void onGpxParseError(String url, String line, int lineNumber, int columnCount) {
                log.info("onGpxParseError: " + line + " in line: " + lineNumber + ", column: " + columnCount);
            }
        };

        // Returns true once parsing is started; the route arrives later through the listener, and
        // only if conversion succeeds.
        new GpxParser(input, listener, null).parse();
        return true;
    }

    private void showAdIfAvailable() {

        log.info("showAdIfAvailable");

        String adTitle = Utils.getStringPreference(this, "adTitlePreference");
        String adUrl = Utils.getStringPreference(this, "adUrlPreference");
        // The ad is skipped only while navigation is started; a paused state still shows it.
        if (adUrl.length() > 0 && navigationState != NavigationState.started) {

            Intent intent = new Intent();
            intent.setClass(this, InfoActivity.class);
            // An empty title falls back to the default menu title.
            intent.putExtra("infoTitleIntent", adTitle.length() > 0 ? adTitle : getString(R.string.menu_apps_for_you));
            intent.putExtra("infoUrlIntent", adUrl);

            try {
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both preferences are cleared even if starting the activity failed, so each stored ad
            // is shown at most once.
            Utils.putStringPreference(this, "adTitlePreference", "");
            Utils.putStringPreference(this, "adUrlPreference", "");
        }
    }

    /**
     * Converts to screen pixels for the current camera; returns an empty list when the input or
     * the map is null.
     */
    private List<Point> LatLngToPoints(List<LatLng> pathPoints) {

        List<Point> points = new ArrayList<>();

        if (pathPoints != null && map != null) {
            Projection projection = map.getProjection();
            for (LatLng latLng : pathPoints)
                points.add(projection.toScreenLocation(latLng));
        }
        return points;
    }

    /**
     * Any route type other than bicycling or driving gets the smallest tolerance.
     */
    private double getOnPathTolerance() {
        return routeType.compareTo("bicycling") == 0 ? 45.0
                : routeType.compareTo("driving") == 0 ? 75.0
                    : 30.0;
    }

    private double getDistanceTolerance() {
        return routeType.compareTo("bicycling") == 0 ? 22.5
                : routeType.compareTo("driving") == 0 ? 30.0
                    : 15.0;
    }

    /**
     * Distance ahead at which the next instruction is shown. It grows in proportion to speed above
     * a per-mode threshold: driving at 27.778 m/s gives 200 * 27.778 / 13.889 = 400 m. Bicycling
     * uses 75 m from 5.556 m/s up; any other mode always gets 50 m.
     */
    private double getInstructionShowDistance(double speedMps) {

        double show;
        double accelerate;

        if (routeType.compareTo("bicycling") == 0) {
            show = 75.0;
            accelerate = 5.556;
        }
        else if (routeType.compareTo("driving") == 0) {
            show = 200.0;
            accelerate = 13.889;
        }
        else {
            show = 50.0;
            return show;
        }

        if (speedMps > accelerate)
            show *= speedMps / accelerate;

        return show;
    }

    /**
     * Only latitude and longitude are set; the provider name is a fixed label.
     */
    private Location latLngToLocation(LatLng latLng) {
        Location location = new Location("Navigator");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Rebuilds the distance/duration bubbles for all route variants and returns how many markers
     * are on the map. Old markers are always removed first, so an early return leaves the map
     * without bubbles.
     */
    private int setRouteMarkers(boolean show) {

        if (route == null)
            return 0;

        // Remove all route markers from map:
        //
        for (Marker marker : routeMarkers)
            marker.remove();
        routeMarkers.clear();

        String distance = route.getRouteVariant(routeVariantIndex) != null
                        && route.getRouteVariant(routeVariantIndex).getDistances() != null
                        && route.getRouteVariant(routeVariantIndex).getDistances().size() > 0
                        && route.getRouteVariant(routeVariantIndex).getDistances().get(0).text != null
                            ? route.getRouteVariant(routeVariantIndex).getDistances().get(0).text : null;

        String duration = route.getRouteVariant(routeVariantIndex) != null
                        && route.getRouteVariant(routeVariantIndex).getDurations() != null
                        && route.getRouteVariant(routeVariantIndex).getDurations().size() > 0
                        && route.getRouteVariant(routeVariantIndex).getDurations().get(0).text != null
                            ? "(" + route.getRouteVariant(routeVariantIndex).getDurations().get(0).text + ")" : null;

        // If the selected variant has no distance or duration text, no bubbles are drawn at all,
        // not even for the alternatives.
        if (distance == null || duration == null)
            return routeMarkers.size();

        // Add new marker for selected route alternative:
        //
        LatLng location = null;
        List<LatLng> geoPoints;
        if (route.getRouteVariant(routeVariantIndex) != null
                && route.getRouteVariant(routeVariantIndex).getGeoPoints() != null
                && (geoPoints = route.getRouteVariant(routeVariantIndex).getGeoPoints()).size() > 0) {
            // The selected variant's bubble sits on the middle point of its path.
            location = geoPoints.get(geoPoints.size() / 2);
        }

        if (location == null)
            return routeMarkers.size();

        List<Point> markPoints = new ArrayList<>(10);
        markPoints.add(map.getProjection().toScreenLocation(location));
        log.info("Ref marker screen pos: " + markPoints.get(0));

        String text = "route:" + routeVariantIndex;
        Bitmap bitmap = getBubbleAsBitmap(distance, duration, routeType, true);
        if (bitmap != null) {
            log.info("Bubble bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            MarkerOptions options = new MarkerOptions();
            options.position(location);
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            // Anchor at the right edge, with zIndex 41 keeping it above every alternative's bubble
            // (index + 20).
            options.anchor(1.0F, 0.2F);
            options.zIndex(41.0F);
            options.visible(show);
            Marker marker = map.addMarker(options);
            marker.setTag(text);
            // Bubbles stay hidden while navigation is started or paused, whatever the show
            // argument says.
            if (navigationState == NavigationState.started || navigationState == NavigationState.paused)
                marker.setVisible(false);
            routeMarkers.add(marker);
        }

        // Add route markers for all other route alternatives:
        //
        int index = 0;
        boolean bubbleRight = true;
        // A do-while, so index 0 is always visited; the continue below still reaches the ++index
        // test.
        do {
            log.info("Route index: " + index);

            if (index != routeVariantIndex) {

                distance = route.getRouteVariant(index) != null
                        && route.getRouteVariant(index).getDistances() != null
                        && route.getRouteVariant(index).getDistances().size() > 0
                        && route.getRouteVariant(index).getDistances().get(0).text != null
                            ? route.getRouteVariant(index).getDistances().get(0).text : null;

                duration = route.getRouteVariant(index) != null
                        && route.getRouteVariant(index).getDurations() != null
                        && route.getRouteVariant(index).getDurations().size() > 0
                        && route.getRouteVariant(index).getDurations().get(0).text != null
                            ? "(" + route.getRouteVariant(index).getDurations().get(0).text + ")" : null;

                if (distance == null || duration == null)
                    continue;

                location = null;
                Point markerPoint = null;
                if (route.getRouteVariant(index) != null
                        && route.getRouteVariant(index).getGeoPoints() != null
                        && (geoPoints = route.getRouteVariant(index).getGeoPoints()).size() > 0) {
                    // The search starts at the middle point and walks back 5 points at a time. The
                    // position is not reset between placed bubbles, so each check continues from
                    // where the previous one stopped.
                    int iterations = geoPoints.size() / 2;
                    // Step back along the path until the bubble is far enough from every placed bubble:
                    for (Point point : markPoints) {
                        do {
                            location = geoPoints.get(iterations);
                            markerPoint = map.getProjection().toScreenLocation(location);
                            float deltaW = Math.abs(markerPoint.x - point.x);
                            float deltaH = Math.abs(markerPoint.y - point.y);
                            iterations -= 5;
                            // It looks good enough for now:
                            if (iterations < 0) {
                                iterations = geoPoints.size() / 2;
                                location = geoPoints.get(iterations);
                                break;
                            }
                            // Both the horizontal and the vertical gap must be at least 100 px; a
                            // gap on one axis alone is not enough.
                            if (deltaW >= 100.0F && deltaH >= 100.0F)
                                break;
                        } while (true);
                    }
                }
                if (location != null) {
                    markPoints.add(markerPoint);
                    // Sides alternate, starting with the left side for the first alternative
                    // drawn.
                    bubbleRight = !bubbleRight;
                    bitmap = getBubbleAsBitmap(distance, duration, "alternative", bubbleRight);
                    if (bitmap != null) {
                        log.info("Bubble bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                        text = "route:" + index;
                        MarkerOptions options = new MarkerOptions();
                        options.position(location);
                        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        // The anchor edge follows the side the bubble points to, so the bubble
                        // extends away from its path point.
                        options.anchor(bubbleRight ? 1.0F : 0.0F, 0.2F);
                        options.zIndex(index + 20);
                        options.visible(show);
                        Marker marker = map.addMarker(options);
                        marker.setTag(text);
                        if (navigationState == NavigationState.started || navigationState == NavigationState.paused)
                            marker.setVisible(false);
                        routeMarkers.add(marker);
                    }
                }
            }
        }
        while (++index < route.getRouteVariants().size());

        markPoints.clear();

        return routeMarkers.size();
    }

    private Bitmap getBubbleAsBitmap(String distance, String duration, String mode, boolean direction) {

        // Returns null when either text is empty; callers then skip adding a marker.
        if (TextUtils.isEmpty(distance) || TextUtils.isEmpty(duration))
            return null;

        // The layout is inflated with no parent and rendered off-screen into a bitmap for use as a
        // marker icon.
        View customMarkerView = LayoutInflater.from(this).inflate(R.layout.map_bubble_view, null);

        ((TextView)customMarkerView.findViewById(R.id.bubble_title)).setText(distance);
        ((TextView)customMarkerView.findViewById(R.id.bubble_text)).setText(duration);

        LinearLayout groupView = (LinearLayout)customMarkerView.findViewById(R.id.bubble_background);
        // "transit" and "alternative" get their own backgrounds; any other mode uses the first
        // style. direction true picks the right-pointing variant.
        if (mode.compareTo("transit") == 0)
            groupView.setBackgroundResource(direction ? R.drawable.bubble_right_3 : R.drawable.bubble_left_3);
        else if (mode.compareTo("alternative") == 0)
            groupView.setBackgroundResource(direction ? R.drawable.bubble_right_2 : R.drawable.bubble_left_2);
        else
            groupView.setBackgroundResource(direction ? R.drawable.bubble_right_1 : R.drawable.bubble_left_1);

        // UNSPECIFIED lets the view take its natural size; measure and layout must both run before
        // draw, or the size is zero and createBitmap fails.
        customMarkerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        customMarkerView.layout(0, 0,
                                customMarkerView.getMeasuredWidth(),
                                customMarkerView.getMeasuredHeight());
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(),
                                                    customMarkerView.getMeasuredHeight(),
                                                    Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }

    private void logAdAnalyticsData(String clickEvent) {

        log.info("logAnalyticsData: " + clickEvent);

        // Analytics are only logged when the setting enables them.
        FirebaseAnalytics firebaseAnalyx = Settings.enableGoogleAnal
                ? FirebaseAnalytics.getInstance(MainActivity.this) : null;
        if (firebaseAnalyx != null) {
            Bundle event = new Bundle();
            event.putString("ad_clicked", clickEvent);
            firebaseAnalyx.logEvent("navigator_companion_user", event);
        }
    }

    /**
     * Exponential smoothing, with -1 meaning "no reading". Whichever side is unknown, the other is
     * returned as is. With coeff 4, prev 10 and curr 14: 10 * 0.75 + 14 / 4 = 11.
     */
    private float filterSpeed(float prevSpeedMps, float currSpeedMps, float coeff) {

        if (currSpeedMps == -1.0F)
            return prevSpeedMps;

        if (prevSpeedMps == -1.0F)
            return currSpeedMps;

        return prevSpeedMps * (1.0F - 1.0F / coeff) + currSpeedMps / coeff;
    }

    private void askForIgnoringBatteryOptimization() {
    }

    private boolean requestStoragePermission(final int requestCode) {
        return true;
    }

    @Override
    public void onLowMemory() {
    }


    /**
     * Values of -1 mean "not yet computed".
     */
    public static class Distance {
        public double stepDistanceLeft = -1.0D;
        public double totalDistanceLeft = -1.0D;
        public int stepPathIndex;
        public int totalPathIndex;
        public int stepNumber;

        public Distance() {
            stepPathIndex = -1;
            totalPathIndex = -1;
            stepNumber = -1;
        }
    }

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


    /**
     * Location source that forwards fixes to the map; the listener is null whenever the source is
     * not active.
     */
    public class CustomLocationSource implements LocationSource {
        private OnLocationChangedListener listener;
        private String tag;

        public CustomLocationSource(String tag) {
            this.tag = tag;
        }

        public OnLocationChangedListener getListener() {
            return listener;
        }

        public void activate(OnLocationChangedListener listener) {
            log.info("LocationSource activated for: " + tag);
            this.listener = listener;
        }

        public void deactivate() {
            log.info("LocationSource deactivated for: " + tag);
            listener = null;
        }
    }


    public class SoftInputResultReceiver extends ResultReceiver {
        public SoftInputResultReceiver() {
            // The Handler is bound to the looper of the creating thread, where onReceiveResult
            // runs.
            super(new Handler());
        }
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Once the keyboard is hidden, focus is moved to the anchor view.
            if (resultCode == InputMethodManager.RESULT_HIDDEN)
                focusableAnchor.requestFocus();
        }
    }


    /**
     * FIFO queue of pending tasks; each run() executes at most one task and does nothing when the
     * queue is empty.
     */
    public static class TaskQueue {
        private Queue<Runnable> tasks = new ArrayDeque<>();
        public boolean add(Runnable runnable) {
            return tasks.offer(runnable);
        }
        public Runnable remove() {
            // Returns null when the queue is empty.
            return tasks.poll();
        }
        public void run() {
            Runnable runnable = tasks.poll();
            if (runnable != null)
                runnable.run();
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

    public interface SearchViewAnimationObserver {
        void onAnimationFinished();
    }

    public static class RemoteConfig {
        public boolean routeRecalculation;
        public boolean showPlaceDetails;
        public int streetViewKeyIndex;
        public int googleMapsKeyIndex;
        public RemoteAd[] ads;

        RemoteConfig() {
        }
    }

    public static class RemoteAd {
        public String id;
        public String type;
        public String url;
        public String icon;
        public String name;
        public String text;
        public String store;

        RemoteAd() {
        }
    }

    public static class RemoteSplash {
        public String url;
        public String md5;

        RemoteSplash() {
        }
    }

    public static class NavigatorSchemeConfig {
        public String name;
        public double lat;
        public double lng;

        NavigatorSchemeConfig() {
        }
    }

}
