// Stand-in for Google Play services' FusedLocationProviderClient: locations come from Android's
// GPS provider (or, in mock mode, from setMockLocation); a request's PendingIntent is sent with
// each new fix as a LocationResult. Answers are completed Tasks.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.function.Consumer;

public class FusedLocationProviderClient {
    private final LocationFeed feed;

    FusedLocationProviderClient(LocationFeed feed) {
        this.feed = feed;
    }

    /**
     * The state of the services: other than SUCCESS (as while they update), getLastLocation fails
     * with an ApiException of that status code, as the real services do.
     */
    public static volatile int servicesStatus = ConnectionResult.SUCCESS;

    /**
     * The provider's last known fix (the last mock location in mock mode), or null.
     */
    public Task<Location> getLastLocation() {
        if (servicesStatus != ConnectionResult.SUCCESS) {
            return Tasks.forException(new ApiException(new Status(servicesStatus)));
        }
        return Tasks.forResult(feed.getLastLocation());
    }

    /**
     * A second request with the same PendingIntent replaces the first.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        // The request is ignored and every GPS fix is sent, unlike the real client, which applies
        // the request's priority and intervals to what it delivers.
        feed.add(pendingIntent, new Consumer<Location>() {
            @Override
            public void accept(Location location) {
                try {
                    pendingIntent.send(feed.context, 0, LocationResult.toIntent(location));
                }
                catch (PendingIntent.CanceledException ex) {
                    feed.remove(pendingIntent);
                }
            }
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        feed.remove(pendingIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> setMockMode(boolean isMockMode) {
        // No check is made here, unlike the real client, which fails the task with a
        // SecurityException when the app is not the selected mock location app.
        feed.setMockMode(isMockMode);
        return Tasks.forResult(null);
    }

    /**
     * Delivered as a fix on the main looper, if mock mode is on by then.
     */
    public Task<Void> setMockLocation(Location location) {
        feed.setMockLocation(location);
        return Tasks.forResult(null);
    }
}
