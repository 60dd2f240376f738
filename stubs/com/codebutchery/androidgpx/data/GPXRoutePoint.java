// Stand-in for AndroidGPX's GPXRoutePoint (not served): a GPX <rtept> element.
package com.codebutchery.androidgpx.data;

public class GPXRoutePoint extends GPXBasePoint {

    public GPXRoutePoint(Double latitude, Double longitude, String name) {
        super(latitude, longitude, name);
    }
}
