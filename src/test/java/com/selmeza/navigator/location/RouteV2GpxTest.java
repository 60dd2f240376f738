/*
 * Builds RouteV2 objects from GPX text the way the app does. route() wraps a snippet in a gpx
 * root, writes it to a temp file and parses it with GpxParser. It then passes the document to
 * gpxToRoute with metric units. pt() produces the track, route and waypoint elements. The first
 * test checks which elements make the path, how named waypoints label it, and the distance and
 * bounds. The second checks coordinate labels and that a single point yields no route.
 */
package com.selmeza.navigator.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.codebutchery.androidgpx.data.GPXDocument;
import com.codebutchery.androidgpx.xml.GpxParser;
import com.selmeza.navigator.location.RouteV2.TextValue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A GPX file parsed as MainActivity.parseGpxFile does, then made a route by gpxToRoute. */
@RunWith(RobolectricTestRunner.class)
public class RouteV2GpxTest {

    private static RouteV2 route(String gpx) throws Exception {
        File file = File.createTempFile("route", ".gpx");
        Files.write(file.toPath(), ("<gpx>" + gpx + "</gpx>").getBytes());
        // A one-slot array lets the anonymous listener hand the document out. It stays null if the
        // parser reports an error instead of completing. The read after parse() relies on the
        // callback arriving before parse() returns.
        GPXDocument[] parsed = new GPXDocument[1];
        new GpxParser(new FileInputStream(file), new GpxParser.GpxParserListener() {
            public void onGpxParseStarted() {}
            public void onGpxParseCompleted(GPXDocument document) { parsed[0] = document; }
            public void onGpxParseError(String url, String line, int lineNumber, int columnCount) {}
        }, null).parse();
        file.delete();
        // MainActivity passes !isMetric: false for metric units
        return RouteV2.gpxToRoute(RuntimeEnvironment.getApplication(), parsed[0], false);
    }

    private static String pt(String tag, double lat, double lon, String name) {
        // Coordinates print through Double.toString, so 48.1 appears as 48.1 and the int 1 as 1.0.
        // A null name leaves the element without a name child.
        return "<" + tag + " lat=\"" + lat + "\" lon=\"" + lon + "\">" + (name == null ? "" : "<name>" + name + "</name>") + "</" + tag + ">";
    }

    @Test
    public void tracksJoinedInOrderWaypointsLabelTheEnds() throws Exception {
        RouteV2 route = route("<trk><name>North</name><trkseg>" + pt("trkpt", 48.1, 17.1, null) + pt("trkpt", 48.1, 17.11, null)
                + "</trkseg></trk><trk><name> South </name><trkseg>" + pt("trkpt", 48.11, 17.11, null) + pt("trkpt", 48.11, 17.12, null)
                + "</trkseg></trk><rte>" + pt("rtept", 1, 1, null) + pt("rtept", 2, 2, null) + "</rte>"
                + pt("wpt", 48.1, 17.1, "Home") + pt("wpt", 48.105, 17.11, "Bridge") + pt("wpt", 48.11, 17.12, "Work"));
        assertEquals("gpx", route.getRouteType());
        assertEquals("North \u2192 South", route.getRouteAddresses().get(0));
        List<com.google.android.gms.maps.model.LatLng> points = route.getGeoPoints(0);
        // Only the four track points make the path, so the rte points at 1,1 and 2,2 are not
        // appended. Track names are trimmed and joined with an arrow in document order.
        assertEquals(4, points.size());
        assertEquals(17.11, points.get(2).longitude, 1e-5);
        TextValue distance = route.getDistances(0).get(0);
        // At latitude 48.1 each 0.01° longitude leg is about 743 m and the 0.01° latitude leg
        // about 1112 m. So 743 + 1112 + 743 ≈ 2598 m, shown at one decimal as 2.6 km.
        assertEquals(2598, distance.value2, 5);
        assertEquals("2.6 km", distance.text);
        TextValue[] ends = route.getAddressPoints();
        // Home lies on the first track point and Work on the last, so they label the ends. Bridge,
        // between them, takes the third slot and becomes the only via point.
        assertEquals("Home", ends[0].text);
        assertEquals("Work", ends[1].text);
        assertEquals("Bridge", ends[2].text);
        // The via point keeps float coordinates, so the expected text widens the same floats; a
        // literal 48.105 would print differently.
        assertEquals((double) 48.105f + ":" + (double) 17.11f, route.getWayPoints().get(0).text);
        assertEquals(48.1, route.getSouthWestBound().latitude, 1e-5);
        assertEquals(17.12, route.getNorthEastBound().longitude, 1e-5);
    }

    @Test
    public void routeWithoutWaypointsIsLabelledByCoordinatesAndOnePointGivesNone() throws Exception {
        RouteV2 route = route("<rte><name>Ride</name>" + pt("rtept", 48.1, 17.1, null) + pt("rtept", 48.2, 17.2, null) + "</rte>");
        assertEquals("Ride", route.getRouteAddresses().get(0));
        assertEquals("(48.1000, 17.1000)", route.getAddressPoints()[0].text);
        assertEquals("(48.2000, 17.2000)", route.getAddressPoints()[1].text);
        // A single track point yields null rather than a route.
        assertNull(route("<trk><trkseg>" + pt("trkpt", 48.1, 17.1, null) + "</trkseg></trk>"));
    }
}
