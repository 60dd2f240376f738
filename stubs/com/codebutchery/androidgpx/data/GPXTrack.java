// Stand-in for AndroidGPX's GPXTrack (not served): a GPX <trk> with its name and segments.
package com.codebutchery.androidgpx.data;

import java.util.List;

public class GPXTrack {

    private final String name;
    private final List<GPXSegment> segments;

    public GPXTrack(String name, List<GPXSegment> segments) {
        this.name = name;
        this.segments = segments;
    }

    public String getName() {
        return name;
    }

    public List<GPXSegment> getSegments() {
        return segments;
    }
}
