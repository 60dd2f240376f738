// Stand-in for the Google Places SDK's Places entry point: there is no Places server here, so the
// client it creates answers from Android's Geocoder (see PlacesClient).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static boolean initialized;

    private Places() {
    }

    /**
     * Marks the SDK as initialised. The key is not used, since no server is asked.
     */
    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    /**
     * Returns a new client; throws IllegalStateException before initialize, as the SDK does.
     */
    public static PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient(context);
    }
}
