/*
 * Robolectric tests of the main screen's place search, routing modes, route swapping and transit
 * drawing. Three shadows make this work: SearchManager returns the app's searchable from its XML,
 * Filter runs on Android's worker thread while WorkerFilter.real is set, and Geocoder answers from
 * two fixed places. setUp turns the suggestions provider off and the worker filter on, launches
 * the app, and waits for the start field's first suggestions; tearDown undoes both switches. The
 * helpers type, pick and travel drive the search fields and buttons and wait for the progress view
 * to hide. The map's markers and polylines are read from the private fields of the map object.
 */
package com.selmeza.navigator.ui;

import static com.selmeza.navigator.AppRun.text;
import static com.selmeza.navigator.AppRun.toast;
import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Settings;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Unchecked casts are needed because getField returns the map's private lists with no type.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RouteSearchTest.Searchables.class, RouteSearchTest.WorkerFilter.class, RouteSearchTest.Geocoding.class})
public class RouteSearchTest {

    /** The searchable the activity's meta-data names (Robolectric gives none). */
    @Implements(SearchManager.class)
    public static class Searchables extends ShadowSearchManager {
        /**
         * Calls SearchableInfo's hidden static getActivityMetaData with a parser over
         * R.xml.searchable, so every component asked about gets the same searchable.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) {
            Context c = RuntimeEnvironment.getApplication();
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, c),
                    ClassParameter.from(XmlPullParser.class, c.getResources().getXml(R.xml.searchable)),
                    ClassParameter.from(ComponentName.class, name));
        }
    }

    /** Android's Filter, on its worker thread (Robolectric's runs on the caller's; later classes get this one). */
    @Implements(Filter.class)
    public static class WorkerFilter extends ShadowFilter {
        /**
         * A static flag, because Robolectric makes one shadow per Filter; a single switch covers
         * all of them.
         */
        static boolean real;
        @RealObject private Filter filter;

        @Implementation
        protected void filter(CharSequence text, Filter.FilterListener listener) {
            if (!real) {
                super.filter(text, listener);
            } else {
                // Runs the framework's own Filter.filter, which does the filtering off the calling
                // thread and posts the results back, so the tests must wait for the suggestion
                // cursor to change.
                Shadow.directlyOn(filter, Filter.class, "filter", ClassParameter.from(CharSequence.class, text),
                        ClassParameter.from(Filter.FilterListener.class, listener));
            }
        }
    }

    /** The geocoder (Robolectric's never answers a blocking call): knows two places, found by their address's start. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Only the listener overload is shadowed. It matches by the start of the address line, so
         * "Hlav" finds the station, "Dun" finds the river and "+++" finds nothing, and it returns
         * at most max places in the listed order.
         */
        @Implementation
        protected void getFromLocationName(String text, int max, double s, double w, double n, double e, Geocoder.GeocodeListener l) {
            l.onGeocode(List.of(place("Hlavna stanica", STATION), place("Dunaj", RIVER)).stream()
                    .filter(p -> p.getAddressLine(0).startsWith(text)).limit(max).collect(Collectors.toList()));
        }

        @Implementation
        protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener l) {
            // Reverse lookups always answer with an empty list.
            l.onGeocode(List.of());
        }
    }

    // Routes start here when no start is typed, and the my-location button centres the camera
    // here.
    private static final LatLng HERE = new LatLng(48.1486, 17.1077);
    private static final LatLng STATION = new LatLng(48.1589, 17.1067);
    private static final LatLng RIVER = new LatLng(48.14, 17.10);

    private AppRun run;
    private MainActivity a;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        RemoteLocationSuggestionsProvider.setHandleSuggestions(false); // as a new process has it
        WorkerFilter.real = true;
        run = new AppRun();
        a = (MainActivity) run.launch();
        map = getField(a, "map");
        // the start field's query (of the current position) is answered
        until(() -> ((SearchView) a.findViewById(R.id.from_search_view)).getSuggestionsAdapter().getCursor() != null, 10000);
    }

    @After
    public void tearDown() {
        RemoteLocationSuggestionsProvider.setHandleSuggestions(false);
        WorkerFilter.real = false;
        run.close();
    }

    @Test
    public void typedPlacesGiveWalkingAndDrivingRoutesWhoseAlternativeCanBeSelected() throws Exception {
        Cursor rows = type(R.id.to_search_view, "Hlav");
        assertEquals(2, rows.getCount()); // the remote settings' ad, the place
        // Row 0 is the ad, so the place is at position 1; pick clicks that same position.
        rows.moveToPosition(1);
        assertEquals(List.of("Hlavna stanica", "Bratislava"), List.of(rows.getString(1), rows.getString(2)));
        pick(R.id.to_search_view);
        type(R.id.from_search_view, "Dun");
        // The drop-down is forced open so the back press has a popup to close.
        input(R.id.from_search_view).showDropDown();
        a.onBackPressed(); // closes the start field's suggestions, the screen stays
        assertFalse(input(R.id.from_search_view).isPopupShowing() || a.isFinishing());
        pick(R.id.from_search_view);
        assertEquals("Dunaj, Bratislava", text(input(R.id.from_search_view)));
        assertEquals("Hlavna stanica, Bratislava", text(input(R.id.to_search_view)));
        // The start marker comes first, then the destination marker.
        assertEquals(List.of(RIVER, STATION), markers(Marker::getPosition));

        travel(R.id.directions_walking_button);
        assertEquals("(26 mins)", text(a.findViewById(R.id.duration_text)));
        List<Polyline> lines = polylines();
        assertEquals(4, lines.size()); // border and line of the alternative, of the selected route
        // The last polyline is the selected route's line, running from the start to the
        // destination.
        assertEquals(List.of(RIVER, STATION), ends(lines.get(3)));
        // Markers 2 and 3 are the two route bubbles, after the two place markers.
        assertEquals(List.of("route:0", "route:1"), markers(Marker::getTag).subList(2, 4));

        travel(R.id.directions_drive_button);
        assertEquals("(3 mins)", text(a.findViewById(R.id.duration_text)));
        assertEquals("2.2 km", text(a.findViewById(R.id.distance_text)));
        // Index 1 is the alternative's line, since its border comes first. After the click, the
        // top line holds the alternative's points, so selecting a route redraws it last.
        Polyline alternative = polylines().get(1);
        ((GoogleMap.OnPolylineClickListener) getField(map, "onPolylineClickListener")).onPolylineClick(alternative);
        run.idle(500);
        assertEquals(points(alternative), points(polylines().get(3)));
        assertEquals("2.3 km", text(a.findViewById(R.id.distance_text))); // the detour

        // The geocoder has no place starting with "+++", so a keyboard search must end in the
        // location_error toast.
        type(R.id.to_search_view, "+++");
        input(R.id.to_search_view).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals(a.getString(R.string.location_error), toast());
    }

    @Test
    public void myLocationButtonSwapActionAndMyLocationAction() throws Exception {
        choose(R.id.to_search_view, "Hla");
        travel(R.id.directions_walking_button);
        assertEquals(HERE, points(polylines().get(3)).get(0));

        a.findViewById(R.id.my_location_button).performClick();
        run.idle(100);
        assertEquals(HERE, map.getCameraPosition().target);

        shadowOf(a).clickMenuItem(R.id.action_swap);
        // The swap redraws the route asynchronously, so the test waits until the top line starts
        // at the station.
        until(() -> polylines().size() == 4 && points(polylines().get(3)).get(0).equals(STATION), 10000);
        assertEquals("Hlavna stanica, Bratislava", text(input(R.id.from_search_view)));
        assertEquals(STATION, points(polylines().get(3)).get(0));
        assertEquals(List.of(STATION, HERE), markers(Marker::getPosition).subList(0, 2));

        shadowOf(a).clickMenuItem(R.id.action_my_location);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle(500);
        assertTrue(polylines().isEmpty());
        assertEquals(List.of(HERE), markers(Marker::getPosition));
        assertEquals("", text(input(R.id.to_search_view)));
    }

    @Test
    public void transitRouteIsDrawnDottedWithTheRideOverItAndShownInTheScript() throws Exception {
        choose(R.id.to_search_view, "Hla");
        travel(R.id.directions_transit_button);
        List<Polyline> lines = polylines();
        assertEquals(4, lines.size()); // border and line of the alternative, the dotted route, the ride
        // A dash pattern set on the third line is what makes it dotted.
        assertTrue(getField(lines.get(2), "pattern") != null);
        assertEquals(List.of(HERE, STATION), ends(lines.get(3)));
        // The pager's first step page is found by its tag, 0.
        View ride = ((ViewPager) a.findViewById(R.id.script_pager)).findViewWithTag(0);
        assertEquals("(1) Bus towards Stop 48.15890, 17.10670", text(ride.findViewById(R.id.maneuver_text)));
    }

    /** A stop may have no name (the search for it stays in the stop); transit takes no waypoints. */
    @Test
    public void transitRouteWithAnUnnamedStopIsDrawnButTakesNoWaypoints() throws Exception {
        choose(R.id.to_search_view, "Hla");
        // The same position serves as the step's start, the departure stop and both bounds
        // corners. The departure stop has only a location, and the arrival stop has only a name.
        String at = "<lat>48.14</lat><lng>17.1</lng>";
        byte[] xml = ("<DirectionsResponse><status>OK</status><route><leg><step><travel_mode>TRANSIT</travel_mode><start_location>"
                + at + "</start_location><polyline><points>_jydH_zjgBo}@?</points></polyline><transit_details><departure_stop><location>"
                + at + "</location></departure_stop><arrival_stop><name>Most SNP</name></arrival_stop></transit_details></step></leg>"
                + "<bounds><southwest>" + at + "</southwest><northeast>" + at + "</northeast></bounds></route></DirectionsResponse>").getBytes();
        // Port 0 lets the system choose a free port. The handler answers every path with the same
        // XML.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, xml.length);
            ex.getResponseBody().write(xml);
            ex.close();
        });
        server.start();
        // Settings.googleApisUrl is static, so the finally block stops the server and calls
        // pointSettingsHere even when travel throws.
        Settings.googleApisUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            travel(R.id.directions_transit_button);
        } finally {
            server.stop(0);
            run.web.pointSettingsHere();
        }
        assertEquals(2, polylines().size()); // dotted route, the ride over it

        // Adds the first waypoint field and fills it with the river.
        shadowOf(a).clickMenuItem(R.id.action_add);
        run.idle(500);
        choose(R.id.way_point_search_view_1, "Dun");
        travel(R.id.directions_transit_button);
        assertEquals(a.getString(R.string.no_waypoints_in_transit), toast());
        travel(R.id.directions_walking_button);
        // With a waypoint only one route is drawn, border and line, and it passes through the
        // river.
        assertEquals(2, polylines().size()); // no alternatives through a waypoint
        assertEquals(List.of(HERE, STATION), ends(polylines().get(1)));
        assertTrue(points(polylines().get(1)).contains(RIVER));
    }

    // The address line is "name, Bratislava"; the geocoder matches its start, and the search field
    // shows it after a pick.
    private static Address place(String name, LatLng at) {
        Address p = new Address(Locale.UK);
        p.setFeatureName(name);
        p.setAddressLine(0, name + ", Bratislava");
        p.setLatitude(at.latitude);
        p.setLongitude(at.longitude);
        return p;
    }

    private AutoCompleteTextView input(int searchView) {
        // The text field inside a SearchView is reached through the framework's search_src_text
        // id.
        return a.findViewById(searchView).findViewById(a.getResources().getIdentifier("android:id/search_src_text", null, null));
    }

    private void choose(int searchView, String typed) throws InterruptedException {
        type(searchView, typed);
        pick(searchView);
    }

    // Keeps the cursor from before typing and waits for a different cursor object, because results
    // arrive from the worker filter later. The new cursor is returned for the caller to read.
    private Cursor type(int searchView, String typed) throws InterruptedException {
        SearchView field = a.findViewById(searchView);
        Cursor before = field.getSuggestionsAdapter().getCursor();
        input(searchView).requestFocus();
        input(searchView).setText(typed);
        until(() -> field.getSuggestionsAdapter().getCursor() != before, 10000);
        return field.getSuggestionsAdapter().getCursor();
    }

    /** Taps the place (after the ad); the system gives SearchView's intent to the single-task activity. */
    private void pick(int searchView) throws InterruptedException {
        // Clicks position 1, past the ad; this listener ignores the view arguments, so they can be
        // null. SearchView's click only records an intent, so it is taken from the queue and
        // delivered to the running activity as a new intent.
        input(searchView).getOnItemClickListener().onItemClick(null, null, 1, 0);
        run.newIntent(a, shadowOf(a).getNextStartedActivity());
        until(() -> a.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 10000);
        run.settle(300);
    }

    // Opens the travel-mode choices, then presses the mode and waits for the search to finish.
    private void travel(int mode) throws InterruptedException {
        a.findViewById(R.id.directions_button).performClick();
        run.idle(500);
        a.findViewById(mode).performClick();
        until(() -> a.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 10000);
        run.idle(500);
    }

    private <T> List<T> markers(Function<Marker, T> what) {
        return ((List<Marker>) getField(map, "markers")).stream().map(what).collect(Collectors.toList());
    }

    private List<Polyline> polylines() {
        // Copies the list, so later redraws do not change what the caller holds.
        return new ArrayList<>((List<Polyline>) getField(map, "polylines"));
    }

    private static List<LatLng> points(Polyline line) {
        return (List<LatLng>) getField(line, "points");
    }

    private static List<LatLng> ends(Polyline line) {
        // The first and last points of the line.
        return List.of(points(line).get(0), points(line).get(points(line).size() - 1));
    }
}
