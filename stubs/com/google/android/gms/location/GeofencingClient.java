// Stand-in for Google Play services' GeofencingClient: keeps the geofences added, checks each fix
// of the location feed against them, and sends a geofence's PendingIntent with a GeofencingEvent
// when the fix enters or leaves it (and that transition was asked for). A geofence counts as
// outside until a fix says otherwise, so a first fix inside reports an enter.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class GeofencingClient {

    private static final class Registered {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        boolean inside;

        Registered(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.expiresAt = geofence.expirationDuration < 0 ? -1
                    : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }
    }

    private final LocationFeed feed;
    /** By request id: adding a geofence with a kept id replaces the old one. */
    private final Map<String, Registered> geofences = new LinkedHashMap<>();

    GeofencingClient(LocationFeed feed) {
        this.feed = feed;
    }

    /**
     * There is no limit on the number kept and no location permission check, unlike the real
     * client, which fails the task past 100 geofences per app or without location permission.
     */
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences) {
            geofences.put(geofence.requestId, new Registered(geofence, pendingIntent));
        }
        updateFeed();
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        Iterator<Registered> it = geofences.values().iterator();
        while (it.hasNext()) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        updateFeed();
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        geofences.keySet().removeAll(requestIds);
        updateFeed();
        return Tasks.forResult(null);
    }

    private void updateFeed() {
        if (geofences.isEmpty()) {
            feed.remove(this);
        }
        else {
            feed.add(this, new Consumer<Location>() {
                @Override
                public void accept(Location location) {
                    onLocation(location);
                }
            });
        }
    }

    /**
     * One intent per PendingIntent and transition, listing the geofences that made it.
     */
    private void onLocation(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            float[] distance = new float[1];
            Iterator<Registered> it = geofences.values().iterator();
            while (it.hasNext()) {
                Registered r = it.next();
                if (r.expiresAt >= 0 && now >= r.expiresAt) {
                    it.remove();
                    continue;
                }
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        r.geofence.latitude, r.geofence.longitude, distance);
                // Only enter and exit are judged, from the plain distance to the centre; there is
                // no dwell transition as in the real client.
                boolean inside = distance[0] <= r.geofence.radius;
                if (inside == r.inside) {
                    continue;
                }
                r.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((r.geofence.transitionTypes & transition) != 0) {
                    Map<PendingIntent, ArrayList<String>> sends = inside ? entered : exited;
                    if (!sends.containsKey(r.pendingIntent)) {
                        sends.put(r.pendingIntent, new ArrayList<String>());
                    }
                    sends.get(r.pendingIntent).add(r.geofence.requestId);
                }
            }
            if (geofences.isEmpty()) {
                feed.remove(this);
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    private void send(Map<PendingIntent, ArrayList<String>> sends, int transition) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : sends.entrySet()) {
            try {
                entry.getKey().send(feed.context, 0, GeofencingEvent.toIntent(transition, entry.getValue()));
            }
            catch (PendingIntent.CanceledException ex) {
                removeGeofences(entry.getKey());
            }
        }
    }
}
