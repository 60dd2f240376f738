// Stand-in for AndroidGPX's GPXWayPoint (not served): a GPX <wpt> element.
package com.codebutchery.androidgpx.data;

public class GPXWayPoint extends GPXBasePoint {

    public GPXWayPoint(Double latitude, Double longitude, String name) {
        super(latitude, longitude, name);
    }
}
