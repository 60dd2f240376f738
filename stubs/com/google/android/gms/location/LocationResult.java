// Stand-in for Google Play services' LocationResult: the fixes that a location request's
// PendingIntent carries in its Intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {
    private static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";
    /** The key older callers read a single fix from. */
    private static final String EXTRA_LOCATION = "com.google.android.location.LOCATION";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * The Intent that a PendingIntent is sent with for one new fix.
     */
    static Intent toIntent(Location location) {
        ArrayList<Location> locations = new ArrayList<>(1);
        locations.add(location);
        return new Intent().putParcelableArrayListExtra(EXTRA_LOCATIONS, locations)
                .putExtra(EXTRA_LOCATION, location);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    /**
     * Null when the intent carries no result.
     */
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        List<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return locations == null ? null : new LocationResult(locations);
    }

    /**
     * The newest fix, or null if there is none.
     */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
