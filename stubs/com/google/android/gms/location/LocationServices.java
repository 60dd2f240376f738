// Stand-in for Google Play services' LocationServices entry point. The clients of one application
// share its location feed (Android's GPS provider).
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(LocationFeed.get(context));
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(LocationFeed.get(context));
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }
}
