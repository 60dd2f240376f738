// Stand-in for Google Play services' Projection: turns map points into screen pixels for the
// camera at the time it was taken, in Web Mercator with 256 dp across the world at zoom 0,
// turned by the camera bearing (tilt is not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    /** Pixels across the world at zoom 0, per dp. */
    static final double WORLD_DP = 256;

    private final CameraPosition camera;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    /**
     * The camera target sits at the middle of the map less its padding (left, top, right, bottom).
     */
    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.worldSize = WORLD_DP * density * Math.pow(2, camera.zoom);
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (x(location.longitude) - x(camera.target.longitude)) * worldSize;
        dx -= Math.rint(dx / worldSize) * worldSize; // the nearest copy of the world
        double dy = (y(location.latitude) - y(camera.target.latitude)) * worldSize;
        double bearing = Math.toRadians(camera.bearing);
        double sin = Math.sin(bearing);
        double cos = Math.cos(bearing);
        return new Point((int) Math.round(centerX + dx * cos + dy * sin),
                (int) Math.round(centerY - dx * sin + dy * cos));
    }

    /** 0 to 1 across the world from the west. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0 to 1 down the world from the north (Web Mercator). */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The latitude at y. */
    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
