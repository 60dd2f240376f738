// Part of the stand-in for the Google Play services location host (the real library has no such
// class): one listener on Android's GPS provider, whose fixes go on the main looper to the
// location requests and geofences of this application. In mock mode only the mock locations go.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class LocationFeed implements android.location.LocationListener {
    private static LocationFeed feed;

    final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Object, Consumer<Location>> receivers = new LinkedHashMap<>();
    private volatile boolean mockMode;
    private Location mockLocation;

    private LocationFeed(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * One feed per application; a new application object (as in each test run) gets a new one.
     */
    static synchronized LocationFeed get(Context context) {
        Context application = context.getApplicationContext();
        if (feed == null || feed.context != application) {
            feed = new LocationFeed(application);
        }
        return feed;
    }

    /**
     * Adds or replaces the receiver kept under key; the GPS listener is on while any receiver is.
     */
    synchronized void add(Object key, Consumer<Location> receiver) {
        if (receivers.isEmpty()) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this, Looper.getMainLooper());
        }
        receivers.put(key, receiver);
    }

    synchronized void remove(Object key) {
        if (receivers.remove(key) != null && receivers.isEmpty()) {
            manager.removeUpdates(this);
        }
    }

    Location getLastLocation() {
        return mockMode ? mockLocation : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    void setMockMode(boolean enable) {
        mockMode = enable;
    }

    /**
     * Ignored unless mock mode is on; may be called from any thread.
     */
    void setMockLocation(final Location location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mockMode) {
                    mockLocation = location;
                    deliver(location);
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!mockMode) {
            deliver(location);
        }
    }

    private void deliver(Location location) {
        List<Consumer<Location>> list;
        synchronized (this) {
            list = new ArrayList<>(receivers.values());
        }
        for (Consumer<Location> receiver : list) {
            receiver.accept(location);
        }
    }
}
