// Stand-in for Google Play services' GoogleMap (the renderer): a plain map that draws nothing but
// keeps what the app gives it (markers, polylines, camera, map type, traffic, buildings, indoor,
// my-location layer and its source, padding, listeners, UI settings) and hands it back. Camera
// updates apply at once; camera-change listeners and animation callbacks follow on the main
// looper. Snapshots are plain bitmaps of the map's size.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** The view the map is shown in, set by MapFragment or MapView; its size is the map's. */
    View view;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private int nextId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private LocationSource activeLocationSource;
    private Location myLocation;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnPoiClickListener onPoiClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap() {
    }

    int getWidth() {
        return view == null ? 0 : view.getWidth();
    }

    int getHeight() {
        return view == null ? 0 : view.getHeight();
    }

    float getDensity() {
        return view == null ? 1f : view.getResources().getDisplayMetrics().density;
    }

    int[] getPadding() {
        return padding;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(polylines, "pl" + nextId++, options);
    }

    /**
     * Removes every marker and polyline.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        // The position is kept as the update gives it, with no clamping of zoom or tilt to the
        // map's limits as the real map does.
        camera = update.apply(this);
        final OnCameraChangeListener listener = onCameraChangeListener;
        if (listener != null) {
            final CameraPosition position = camera;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(position);
                }
            });
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The camera arrives at once; onFinish follows on the main looper.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /**
     * Camera moves end at once, so there is no animation left to stop.
     */
    public void stopAnimation() {
    }

    public Projection getProjection() {
        return new Projection(camera, getWidth(), getHeight(), padding.clone(), getDensity());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /**
     * The my-location layer takes its locations from the location source while both are set.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // No permission check is made, and with no location source the layer gets no locations,
        // whereas the real map throws SecurityException without location permission and otherwise
        // falls back to its own provider.
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
        updateLocationSource();
    }

    private void updateLocationSource() {
        LocationSource source = myLocationEnabled ? locationSource : null;
        if (source == activeLocationSource) {
            return;
        }
        if (activeLocationSource != null) {
            activeLocationSource.deactivate();
        }
        activeLocationSource = source;
        if (source != null) {
            source.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            });
        }
    }

    /**
     * This listener, like the map, point-of-interest, info-window and polyline click listeners and
     * the info window adapter, is kept but never called, since this map takes no touches and shows
     * no info windows.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnPoiClickListener(OnPoiClickListener listener) {
        onPoiClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * A plain bitmap of the map's size (at least 1 x 1), on the main looper.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        // No thread check is made here or in the other methods, unlike the real map, which throws
        // IllegalStateException when called off the main thread.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
