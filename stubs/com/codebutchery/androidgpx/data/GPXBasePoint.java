// Stand-in for AndroidGPX's point data (not served): a GPX point's latitude, longitude and name.
package com.codebutchery.androidgpx.data;

public class GPXBasePoint {

    private final Double latitude;
    private final Double longitude;
    private final String name;

    public GPXBasePoint(Double latitude, Double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}
