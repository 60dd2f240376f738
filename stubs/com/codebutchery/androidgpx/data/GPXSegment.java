// Stand-in for AndroidGPX's GPXSegment (not served): a GPX <trkseg> with its track points.
package com.codebutchery.androidgpx.data;

import java.util.List;

public class GPXSegment {

    private final List<GPXTrackPoint> trackPoints;

    public GPXSegment(List<GPXTrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public List<GPXTrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
