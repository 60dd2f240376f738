// Stand-in for AndroidGPX's GPXDocument (not served): the tracks, routes and waypoints of a GPX
// file, each list empty when the file has none.
package com.codebutchery.androidgpx.data;

import java.util.List;

public class GPXDocument {

    private final List<GPXTrack> tracks;
    private final List<GPXRoute> routes;
    private final List<GPXWayPoint> wayPoints;

    public GPXDocument(List<GPXTrack> tracks, List<GPXRoute> routes, List<GPXWayPoint> wayPoints) {
        this.tracks = tracks;
        this.routes = routes;
        this.wayPoints = wayPoints;
    }

    public List<GPXTrack> getTracks() {
        return tracks;
    }

    public List<GPXRoute> getRoutes() {
        return routes;
    }

    public List<GPXWayPoint> getWayPoints() {
        return wayPoints;
    }
}
