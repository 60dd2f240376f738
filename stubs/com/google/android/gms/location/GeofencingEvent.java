// Stand-in for Google Play services' GeofencingEvent: the transition and the triggering geofences
// (by request id) that a geofence PendingIntent carries in its Intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";

    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /**
     * The Intent that a geofence PendingIntent is sent with.
     */
    static Intent toIntent(int transition, ArrayList<String> requestIds) {
        return new Intent().putExtra(EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(EXTRA_GEOFENCE_IDS, requestIds);
    }

    /**
     * Null when the intent carries no geofencing event. The geofences read back hold only their
     * request ids.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        List<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    /**
     * Always -1 (no error): this host reports no geofencing errors.
     */
    public int getErrorCode() {
        return -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    /**
     * Unlike the real event, there is no triggering location.
     */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
