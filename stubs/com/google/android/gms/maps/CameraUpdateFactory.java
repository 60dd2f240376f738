// Stand-in for Google Play services' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double MAX_ZOOM = 21;

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    /**
     * Keeps the tilt and bearing.
     */
    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition camera = map.getCameraPosition();
                return new CameraPosition(target, zoom, camera.tilt, camera.bearing);
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom (up to 21) at which they fit in the map, less
     * the map's padding and padding pixels on each side; tilt and bearing become 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                if (east < west) {
                    east += 1;
                }
                double north = Projection.y(bounds.northeast.latitude);
                double south = Projection.y(bounds.southwest.latitude);
                int[] mapPadding = map.getPadding();
                // An unlaid-out map gives a width of 0 or less, so the scale is 0 or negative and
                // the clamp below yields zoom 0, where the real map throws IllegalStateException.
                double width = map.getWidth() - mapPadding[0] - mapPadding[2] - 2 * padding;
                double height = map.getHeight() - mapPadding[1] - mapPadding[3] - 2 * padding;
                double world = Projection.WORLD_DP * map.getDensity();
                double scale = Math.min(width / ((east - west) * world), height / ((south - north) * world));
                double zoom = Math.log(scale) / Math.log(2);
                // Real maps cap zoom by place and map type; here the cap is always 21.
                zoom = zoom > MAX_ZOOM ? MAX_ZOOM : zoom > 0 ? zoom : 0;
                LatLng target = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
                return new CameraPosition(target, (float) zoom, 0f, 0f);
            }
        };
    }
}
