package com.google.maps.android;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's own polyline helpers. This class has the same name as android-maps-utils'
 * PolyUtil, whose isLocationOnPath only answers yes or no; the build puts the project's classes
 * ahead of the library's, so the app's callers get this one.
 */
public class PolyUtil {
    /** Mean earth radius in meters, as SphericalUtil measures distances. */
    private static final double EARTH_RADIUS = 6371009;

    private PolyUtil() {
    }

    /**
     * Tells whether point lies within tolerance meters of the path, and on which segment: the pair
     * holds the answer and the index of the first segment (the index of its start point) within
     * tolerance, or false and -1. A one-point path is matched against its point. Segments are
     * great circle arcs when geodesic is set, else straight lines in Mercator projection.
     */
    public static Pair<Boolean, Integer> isLocationOnPath(LatLng point, List<LatLng> path, boolean geodesic, double tolerance) {
        if (path.size() == 1 && SphericalUtil.computeDistanceBetween(point, path.get(0)) <= tolerance) {
            return Pair.create(true, 0);
        }
        for (int i = 0; i + 1 < path.size(); i++) {
            LatLng from = path.get(i);
            LatLng to = path.get(i + 1);
            double distance = geodesic ? distanceToArc(point, from, to) : distanceToRhumbLine(point, from, to);
            if (distance <= tolerance) {
                return Pair.create(true, i);
            }
        }
        return Pair.create(false, -1);
    }

    /**
     * Meters from point to the nearest point of the Mercator straight line from a to b, taken
     * across the antimeridian when that is shorter.
     */
    private static double distanceToRhumbLine(LatLng point, LatLng a, LatLng b) {
        double ya = mercator(a.latitude);
        double dx = wrap(Math.toRadians(b.longitude - a.longitude));
        double dy = mercator(b.latitude) - ya;
        double px = wrap(Math.toRadians(point.longitude - a.longitude));
        double py = mercator(point.latitude) - ya;
        double length2 = dx * dx + dy * dy;
        double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / length2));
        LatLng nearest = new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(ya + t * dy)) - Math.PI / 2),
                a.longitude + Math.toDegrees(t * dx));
        return SphericalUtil.computeDistanceBetween(point, nearest);
    }

    /**
     * Meters from point to the great circle arc from a to b: the cross-track distance when the
     * foot of the perpendicular falls on the arc, else the distance to the nearer end.
     */
    private static double distanceToArc(LatLng point, LatLng a, LatLng b) {
        double toPoint = SphericalUtil.computeDistanceBetween(a, point) / EARTH_RADIUS;
        double toEnd = SphericalUtil.computeDistanceBetween(a, b) / EARTH_RADIUS;
        double turn = Math.toRadians(SphericalUtil.computeHeading(a, point) - SphericalUtil.computeHeading(a, b));
        double crossTrack = Math.asin(Math.sin(toPoint) * Math.sin(turn));
        double alongTrack = Math.acos(Math.max(-1, Math.min(1, Math.cos(toPoint) / Math.cos(crossTrack))));
        if (Math.cos(turn) < 0) {
            return toPoint * EARTH_RADIUS;
        }
        if (alongTrack > toEnd) {
            return SphericalUtil.computeDistanceBetween(b, point);
        }
        return Math.abs(crossTrack) * EARTH_RADIUS;
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    /** Wraps radians to [-PI, PI). */
    private static double wrap(double radians) {
        return radians - 2 * Math.PI * Math.floor((radians + Math.PI) / (2 * Math.PI));
    }

    /**
     * Decodes a path in Google's encoded polyline format (coordinates to 5 decimals).
     */
    public static List<LatLng> decode(String encoded) {
        List<LatLng> path = new ArrayList<>();
        int[] index = {0};
        int latitude = 0;
        int longitude = 0;
        while (index[0] < encoded.length()) {
            latitude += nextValue(encoded, index);
            longitude += nextValue(encoded, index);
            path.add(new LatLng(latitude * 1e-5, longitude * 1e-5));
        }
        return path;
    }

    /**
     * Reads one value: 5-bit chunks, least significant first, each plus 63 and with 0x20 set when
     * more follow; the lowest bit of the result is the sign.
     */
    private static int nextValue(String encoded, int[] index) {
        int result = 0;
        int shift = 0;
        int chunk;
        do {
            chunk = encoded.charAt(index[0]++) - 63;
            result |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        return (result & 1) != 0 ? ~(result >> 1) : result >> 1;
    }
}
