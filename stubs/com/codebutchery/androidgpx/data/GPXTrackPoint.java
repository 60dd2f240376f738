// Stand-in for AndroidGPX's GPXTrackPoint (not served): a GPX <trkpt> element.
package com.codebutchery.androidgpx.data;

public class GPXTrackPoint extends GPXBasePoint {

    public GPXTrackPoint(Double latitude, Double longitude, String name) {
        super(latitude, longitude, name);
    }
}
