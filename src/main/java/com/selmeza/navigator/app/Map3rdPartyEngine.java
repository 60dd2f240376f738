/*
 * Keeps one process-wide engine, created lazily from the context passed in the first getInstance
 * call. Its init method does no work, and both lookup methods return null instead of a list.
 */
package com.selmeza.navigator.app;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.selmeza.navigator.location.LocationService;
import com.selmeza.navigator.ui.RemoteLocationSuggestionsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Default dummy class for 3rd party map engines
 */

public class Map3rdPartyEngine {
    private static Map3rdPartyEngine instance;
    private Context context;

    // private constructor
    private Map3rdPartyEngine(Context context) {
        this.context = context;

    }

    

    /**
     * Gets the single instance of this class.
     * @return Map instance object
     */
    public static Map3rdPartyEngine getInstance(Context context) {
        // Only the context from the first call is stored; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new Map3rdPartyEngine(context);
        }

        return instance;
    }

    public void init() {

    }


    /**
     * Returns null, not an empty list, for any position and search term, so callers must check for
     * null.
     */
    public List<RemoteLocationSuggestionsProvider.AutoCompleteData> getAutoCompleteLocations(LatLng currentPos, String searchTerm) {
        return null;
    }

    public ArrayList<LocationService.PlaceDetails> getPlacesNearby(LatLng currentPos, String searchTerm) {
        return null;
    }
}
