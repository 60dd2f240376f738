/*
 * Serves search suggestions to the Android search framework as a content provider whose query
 * returns a MatrixCursor with the standard suggestion columns. Each non-empty query that differs
 * from the previous one yields rows in a fixed order: at most one promotional row chosen from ads
 * set statically, then stored favourites whose name starts with the query, then remote
 * autocomplete results from the third-party engine or, if it returns null, the Places SDK biased
 * around the last known location. Location, ads, Places client and the enable flag are static, so
 * every instance sees the values given to the static setters. Favourites persist as Gson JSON
 * strings of AddressLocation inside one string-set preference, kept by the static store, get, set
 * and clear helpers.
 */
package com.selmeza.navigator.ui;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Map3rdPartyEngine;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;

public class RemoteLocationSuggestionsProvider  extends ContentProvider {

    private static final String placesQuery = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
    /**
     * Column order for every row; each addRow call below passes id, primary text, secondary text,
     * icon name, intent action, intent data and extra data in exactly this order.
     */
    private static final String[] columnNames = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };
    private static final String intentActionView = "android.Intent.action.VIEW";
    /**
     * Static and shared by all instances: while false, the next query only sets it to true and
     * returns an empty cursor, so one query is skipped after each setHandleSuggestions(false).
     */
    private static boolean handleSuggestions = false;

    @Override
    public boolean onCreate() {
        // Starts empty so the first non-empty query is never treated as a repeat.
        lastQuery = "";

        lock = new Object();
        ready = false;

        placeTypes = new HashMap<>();
        // Each entry is split at its first comma only, so an entry "a,b,c" maps key "a" to "b,c";
        // an entry with no comma leaves toks with one element and toks[1] throws. Keys are matched
        // against Place.Type names and values are used as icon names.
        String[] types = getContext().getResources().getStringArray(R.array.places_new);
        for (String type : types) {
            String[] toks = type.split(",", 2);
            placeTypes.put(toks[0], toks[1]);
        }

        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columnNames);
        if (!handleSuggestions) {
            handleSuggestions = true;
            return cursor;
        }
        if (selectionArgs != null && selectionArgs.length > 0) {
            String query = selectionArgs[0];
            if (query.length() > 0) {
                // A query equal to the previous one returns an empty cursor instead of repeating
                // the lookups.
                if (query.compareTo(lastQuery) == 0) {
                    return cursor;
                }
                lastQuery = query;
                // Ad row first, then favourites, then remote results; the suggestion list shows
                // rows in cursor order.
                AutoCompleteData  ad = getAdIfAvailable();
                if (ad != null) {
                    cursor.addRow(new Object[]{ ad.id, ad.primaryText, ad.secondaryText, ad.type, ad.intentAction, ad.intentData, ad.intentExtraData});
                }
                List<AutoCompleteData> res = getFavouriteLocations(query);
                for (AutoCompleteData r : res) {
                    cursor.addRow(new Object[]{ r.id, r.primaryText, r.secondaryText, r.type, r.intentAction, r.intentData, r.intentExtraData });
                }
                // Runs on the calling thread and can block for up to five seconds while the Places
                // request is awaited.
                res = getAutoCompleteLocations(query);
                for (AutoCompleteData r : res) {
                    cursor.addRow(new Object[]{ r.id, r.primaryText, r.secondaryText, r.type, r.intentAction, r.intentData, r.intentExtraData });
                }
            } else {
                // refresh suggestions later
                lastQuery = "";
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns an empty list when the query is empty or no location has been set yet.
     */
    private List<AutoCompleteData> getAutoCompleteLocations(String query) {
        List<AutoCompleteData> res = new ArrayList<>();
        if (query == null || query.length() == 0) {
            return res;
        }
        // Reads the static location once for the null check and the engine call; the Google branch
        // below reads the static field again.
        LatLng loc = location;
        if (loc == null) {
            return res;
        }

        // try 3rd party engine
        List<AutoCompleteData> engineResults = Map3rdPartyEngine.getInstance(getContext()).getAutoCompleteLocations(loc, query);
        // Any non-null list from the engine, even an empty one, is returned as is and Google is
        // not asked.
        if (engineResults != null) {
            return engineResults;
        }

        // or Google
        if (placesClient != null && location != null) {
            // Corners lie 25 km from the location at bearings 45 and 225, so the box is about 35
            // km on each side (25 km times cos 45 degrees is about 17.7 km north, south, east and
            // west). It only biases results; it does not restrict them.
            LatLng northeast = SphericalUtil.computeOffset(location, 25000, 45);
            LatLng southwest = SphericalUtil.computeOffset(location, 25000, 225);
            RectangularBounds bounds = RectangularBounds.newInstance(southwest, northeast);

            // One token held by Navigator is shared by successive queries; it is created only when
            // none exists, and each creation or reuse is logged with the current time.
            if (Navigator.getSessionToken() == null) {
                AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
                Navigator.setSessionToken(token);
                Navigator.logSessionAnalyticsData(token.toString(), "created", System.currentTimeMillis());
            } else {
                Navigator.logSessionAnalyticsData(Navigator.getSessionToken().toString(), "reused", System.currentTimeMillis());
            }
            FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                    .setLocationBias(bounds)
                    .setSessionToken(Navigator.getSessionToken())
                    .setQuery(query)
                    .build();

            Task<FindAutocompletePredictionsResponse> response = placesClient.findAutocompletePredictions(request);
            try {
                // Tasks.await blocks and must not run on the main thread; on failure, interruption
                // or the five-second timeout the stack trace is printed and whatever res holds is
                // returned.
                FindAutocompletePredictionsResponse r = Tasks.await(response, 5, TimeUnit.SECONDS);
                for (AutocompletePrediction prediction : r.getAutocompletePredictions()) {
                    String placeId = prediction.getPlaceId();
                    // A null style argument returns the text without styling of matched parts.
                    String rawPrimaryText = prediction.getFullText(null).toString();
                    String primaryText = prediction.getPrimaryText(null).toString();
                    String secondaryText = prediction.getSecondaryText(null).toString();
                    // Builds a comma list of icon names for the prediction's types that have an
                    // entry in placeTypes. For example, if RESTAURANT maps to "x" and FOOD has no
                    // entry, the loop gives "x," and the trailing comma is then cut off, leaving
                    // "x".
                    String types = "";
                    if (prediction.getPlaceTypes() != null) {
                        for (int n = 0; n < prediction.getPlaceTypes().size(); n++) {
                            Place.Type type = prediction.getPlaceTypes().get(n);
                            String icon = placeTypes.get(type.name());
                            if (icon != null) {
                                types += icon.trim() + ",";
                            }
                        }
                        if (types.length() > 0) {
                            types = types.substring(0, types.length() - 1);
                        }
                    }

                    if (rawPrimaryText != null) {
                        String type = placeToIconAsText(types);
                        AutoCompleteData suggestion = new AutoCompleteData();
                        suggestion.id = String.valueOf(System.currentTimeMillis());
                        suggestion.primaryText = primaryText;
                        suggestion.secondaryText = secondaryText;
                        suggestion.type = type;
                        suggestion.intentAction = intentActionView;
                        // Intent data is the full prediction text, and the extra data is
                        // AddressLocation JSON; latLng stays null here, and Gson leaves null
                        // fields out by default.
                        suggestion.intentData = rawPrimaryText;
                        AddressLocation al = new AddressLocation();
                        al.name = primaryText;
                        al.address = secondaryText;
                        al.type = type;
                        if (placeId != null) {
                            al.placeId = placeId;
                        }
                        Gson gson = new Gson();
                        String json = null;
                        try {
                            json = gson.toJson(al);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        suggestion.intentExtraData = json;
                        res.add(suggestion);
                    }
                }

            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Returns the drawable id of the first listed name that exists as a drawable, or the id of
     * "place_unknown" (0 if that is also absent).
     */
    private int placeToIcon(String types) {
        String[] toks = types.split(",");
        for (int n = 0; n < toks.length; n++) {
            String type = toks[n];
            int iconId = getContext().getResources().getIdentifier(type, "drawable", getContext().getPackageName());
            if (iconId != 0) {
                return iconId;
            }
        }
        return getContext().getResources().getIdentifier("place_unknown", "drawable", getContext().getPackageName());
    }

    /**
     * Same search as placeToIcon but returns the name. An empty types string splits to one empty
     * token, which has no drawable, so the result is "place_unknown".
     */
    private String placeToIconAsText(String types) {
        String[] toks = types.split(",");
        for (int n = 0; n < toks.length; n++) {
            String type = toks[n];
            int iconId = getContext().getResources().getIdentifier(type, "drawable", getContext().getPackageName());
            if (iconId != 0) {
                return type;
            }
        }
        return "place_unknown";
    }

    /**
     * Prefix match on the name, ignoring case with the default locale; stored entries that fail to
     * parse or have no name are skipped. The stored JSON is passed on unchanged as extra data.
     */
    private List<AutoCompleteData> getFavouriteLocations(String query) {
        Set<String> items = Utils.getStringSetPreference(getContext(), favouriteLocationsPreference);
        Gson gson = new Gson();
        List<AutoCompleteData> res = new ArrayList<>();
        for (String item : items) {
            AddressLocation al = null;
            try {
                al = gson.fromJson(item, AddressLocation.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (al != null && al.name != null && al.name.toLowerCase().startsWith(query.toLowerCase())) {
                AutoCompleteData suggestion = new AutoCompleteData();
                suggestion.id = String.valueOf(System.currentTimeMillis());
                suggestion.intentAction = intentActionView;
                suggestion.intentExtraData = item;
                // A favourite stored with a null address yields "name, null" here.
                suggestion.intentData = al.name + ", " + al.address;
                suggestion.primaryText = al.name;
                suggestion.secondaryText = al.address;
                suggestion.type = al.type;
                res.add(suggestion);
            }
        }
        return res;
    }

    /**
     * Scans ads in order. A "fit" ad is offered only on a Gear Fit model, and a "galaxy" ad is
     * offered on the listed Samsung watch models; both stop the scan. If the ad's store is "play"
     * and the app with ad.id is installed, the scan stops with no new row. On other models a
     * "galaxy" ad from the "galaxy" store is recorded but the scan continues, so a later match
     * replaces it.
     */
    private AutoCompleteData getAdIfAvailable() {
        AutoCompleteData suggestion = null;
        if (ads != null && ads.length > 0) {
            String model = Navigator.getModelName();
            for (MainActivity.RemoteAd ad : ads) {
                if (ad.type.compareTo("fit") == 0) {
                    if (!Utils.isGearFit(model)) {
                        continue;
                    }
                    // it is a Fit device, offer the ad
                    if (ad.store.compareTo("play") == 0) {
                        if (Utils.isAppInstalled(getContext(), ad.id)) {
                            break;
                        }
                    }
                    suggestion = new AutoCompleteData();
                    suggestion.id = String.valueOf(System.currentTimeMillis());
                    suggestion.primaryText = ad.name;
                    suggestion.secondaryText = ad.text;
                    suggestion.type = "place_ad";
                    suggestion.intentData = ad.name + ", " + ad.text;
                    suggestion.intentAction = intentActionView;
                    // Extra data is comma-joined: "ad", name, id, store, and a last field that is
                    // a space here or the ad URL in the galaxy-store case below.
                    suggestion.intentExtraData = "ad," + ad.name + "," + ad.id + "," + ad.store + ", ";
                    break;
                } else if (ad.type.compareTo("galaxy") == 0) {
                    boolean isSamsung = Utils.isGalaxyWatch(model) || Utils.isGearSport(model) || Utils.isGearS3(model) || Utils.isGearS2(model);
                    if (isSamsung) {
                        if (ad.store.compareTo("play") == 0) {
                            if (Utils.isAppInstalled(getContext(), ad.id)) {
                                break;
                            }
                        }
                        suggestion = new AutoCompleteData();
                        suggestion.id = String.valueOf(System.currentTimeMillis());
                        suggestion.primaryText = ad.name;
                        suggestion.secondaryText = ad.text;
                        suggestion.type = "place_ad";
                        suggestion.intentData = ad.name + ", " + ad.text;
                        suggestion.intentAction = intentActionView;
                        suggestion.intentExtraData = "ad," + ad.name + "," + ad.id + "," + ad.store + ", ";
                        break;
                    } else if (ad.store.compareTo("galaxy") == 0) {
                        suggestion = new AutoCompleteData();
                        suggestion.id = String.valueOf(System.currentTimeMillis());
                        suggestion.primaryText = ad.name;
                        suggestion.secondaryText = ad.text;
                        suggestion.type = "place_ad";
                        suggestion.intentData = ad.name + ", " + ad.text;
                        suggestion.intentAction = intentActionView;
                        suggestion.intentExtraData = "ad," + ad.name + "," + ad.id + "," + ad.store + "," + ad.url;
                    }
                }
            }
        }
        return suggestion;
    }

    /**
     * Adds one favourite as AddressLocation JSON with placeId unset. Identical JSON collapses into
     * one set entry, while the same place with different text or coordinates is stored again.
     */
    public static void storeFavouriteLocation(Context context, String displayName, String address, String type, LatLng latLng) {
        Set<String> items = Utils.getStringSetPreference(context, favouriteLocationsPreference);
        // The UK locale gives '.' as the decimal mark. With at most 8 fraction digits and trailing
        // zeros dropped, latitude 12.5 becomes "12.5". Values stay below 1000, so no grouping
        // separator appears.
        NumberFormat coordinateFormat = NumberFormat.getInstance(Locale.UK);
        coordinateFormat.setMaximumFractionDigits(8);
        AddressLocation al = new AddressLocation();
        al.name = displayName;
        al.address = address;
        al.type = (type != null && type.length() > 0) ? type :"place_unknown";
        if (latLng != null) {
            al.latLng = coordinateFormat.format(latLng.latitude) + "," + coordinateFormat.format(latLng.longitude);
        } else {
            al.latLng = "";
        }
        Gson gson = new Gson();
        String json = null;
        try {
            json = gson.toJson(al);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new set is written, leaving the set that was read unmodified.
        Set<String> newItems = new HashSet<>(items);
        newItems.add(json);
        Utils.putStringSetPreference(context, favouriteLocationsPreference, newItems);
    }

    /**
     * Returns the raw JSON strings; each can be parsed into AddressLocation.
     */
    public static Set<String> getFavouriteLocations(Context context) {
        return Utils.getStringSetPreference(context, favouriteLocationsPreference);
    }

    /**
     * Replaces all stored favourites with the given set.
     */
    public static void setFavouriteLocations(Context context, Set<String> locations) {
        Utils.putStringSetPreference(context, favouriteLocationsPreference, locations);
    }

    /**
     * Writes an empty set rather than removing the key.
     */
    public static void clearFavouritesLocation(Context context) {
        Utils.putStringSetPreference(context, favouriteLocationsPreference, new HashSet<String>());
    }

    /**
     * Gson shape of a favourite or Places suggestion; latLng holds "lat,lng" text or an empty
     * string.
     */
    public static class AddressLocation {
        public String name;
        public String address;
        public String type;
        public String placeId;
        public String latLng;
    }

    /**
     * One cursor row; fields map in order to the columnNames entries.
     */
    public static class AutoCompleteData {
        public String id;
        public String primaryText;
        public String secondaryText;
        public String type;
        public String intentAction;
        public String intentData;
        public String intentExtraData;
    }
    private String lastQuery;
    private HttpClient httpClient;
    private HttpContext localContext;
    private HttpPost httpPost;
    private Object lock;
    private boolean ready;
    /**
     * Filled in onCreate from the places_new array; maps Place.Type names to icon names.
     */
    private HashMap<String, String> placeTypes;
    /**
     * Favourites saved under any other key are not read.
     */
    public static final String favouriteLocationsPreference = "favouriteLocationsPreference2";
    private static GoogleApiClient googleClient;
    private static MainActivity.RemoteAd[] ads;
    /**
     * Null until setLocation is first called; until then no remote suggestions are produced.
     */
    private static LatLng location;
    private static PlacesClient placesClient;

    /**
     * Keeps only latitude and longitude; a null argument throws.
     */
    public static void setLocation(Location l) {
        location = new LatLng(l.getLatitude(), l.getLongitude());
    }
    /**
     * The array is stored as given and read on each later query.
     */
    public static void setAds(MainActivity.RemoteAd[] remoteAds) {
        ads = remoteAds;
    }
    public static void setGoogleApiClient(GoogleApiClient client, PlacesClient places) {
        googleClient = client;
        placesClient = places;
    }
    /**
     * Passing false makes the next query return an empty cursor, as described for the field.
     */
    public static void setHandleSuggestions(boolean enable) {
        handleSuggestions = enable;
    }
}
