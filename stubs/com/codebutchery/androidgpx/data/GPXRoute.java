// Stand-in for AndroidGPX's GPXRoute (not served): a GPX <rte> with its name and route points.
package com.codebutchery.androidgpx.data;

import java.util.List;

public class GPXRoute {

    private final String name;
    private final List<GPXRoutePoint> routePoints;

    public GPXRoute(String name, List<GPXRoutePoint> routePoints) {
        this.name = name;
        this.routePoints = routePoints;
    }

    public String getName() {
        return name;
    }

    public List<GPXRoutePoint> getRoutePoints() {
        return routePoints;
    }
}
