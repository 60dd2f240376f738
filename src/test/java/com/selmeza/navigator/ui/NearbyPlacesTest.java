/*
 * Covers the ways a place becomes the destination, and the details sheet that then shows.
 * Searching the destination field opens MapActivity with a list of nearby places; a place picked
 * there, a suggestion from the app's provider, or a point tapped on the map all end up in the
 * destination field. setUp launches MainActivity without a watch model and lets remote settings
 * arrive, and those settings supply the ad row that heads both the places list and the
 * suggestions. The helpers drive the platform SearchView through its internal child ids, wait for
 * MapActivity to start, and read the destination back as the search query. Geocoding and
 * SilentPhotos take the place of the geocoder and photo fetching, in just the tests that name
 * them.
 */
package com.selmeza.navigator.ui;

import static com.selmeza.navigator.AppRun.text;
import static com.selmeza.navigator.AppRun.toast;
import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.selmeza.navigator.AppRun;
import com.selmeza.navigator.R;
import com.selmeza.navigator.app.Navigator;
import com.selmeza.navigator.app.RemoteDataDownloader;
import com.selmeza.navigator.location.LocationService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NearbyPlacesTest {

    private AppRun run;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Navigator.setModelName(null); // no watch paired
        ReflectionHelpers.setStaticField(RemoteDataDownloader.class, "remoteDataDownloader", null); // a download an earlier test left unfinished
        main = (MainActivity) run.launch();
        run.settle(1500); // remote settings (ads, showPlaceDetails)
    }

    @After
    public void tearDown() {
        run.close();
    }

    private TextView searchField() {
        // The SearchView's text field has no public id constant, so it is looked up by name from
        // the platform's resources.
        return main.findViewById(R.id.to_search_view).findViewById(
                main.getResources().getIdentifier("android:id/search_src_text", null, null));
    }

    /** Types the text in the destination field and presses the keyboard's search key. */
    private void searchNearby(String text) {
        TextView field = searchField();
        field.requestFocus();
        field.setText(text);
        // Sends the keyboard's search action as if the key had been pressed. The short idle then
        // lets the posted work run.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run.idle(100);
    }

    /** The MapActivity start the search leads to, or null within 5 s. */
    private ShadowActivity.IntentForResult awaitMapActivity() throws InterruptedException {
        // The array lets the lambda keep the last intent it polled. Each poll takes one start off
        // the queue, so starts of other activities are passed over, and null comes back once 5 s
        // have gone by.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        return until(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && started[0].intent.getComponent().getClassName().equals(MapActivity.class.getName()), 5000) ? started[0] : null;
    }

    private String destination() {
        return ((SearchView) main.findViewById(R.id.to_search_view)).getQuery().toString();
    }

    @Test
    public void nearbySearchListsPlacesByDistanceAndPickedPlaceBecomesDestination() throws Exception {
        searchNearby("cafe");
        ShadowActivity.IntentForResult started = awaitMapActivity();
        // The start must carry this request code for the result to come back to MainActivity.
        assertEquals(9905, started.requestCode);
        MapActivity map = (MapActivity) run.start(started.intent);
        ListView list = map.findViewById(R.id.places_list);
        PlacesListAdapter adapter = (PlacesListAdapter) list.getAdapter();
        // The remote settings' ad first, then the places by distance (the service lists them
        // otherwise: 1200, 2700 and 300 m away).
        String[] names = {"Watch Routes", "Cafe 3", "Cafe 1", "Cafe 2"};
        assertEquals(names.length, adapter.getCount());
        for (int i = 0; i < names.length; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(names[i], text(row.findViewById(R.id.place_name)));
        }
        // A place shows its type's icon.
        assertEquals(R.drawable.place_cafe, shadowOf(((ImageView) adapter.getView(1, null, list).findViewById(R.id.place_icon)).getDrawable()).getCreatedFromResId());
        // Row 2 is Cafe 1. Its details are kept here so the destination text can be built from its
        // name and address.
        LocationService.PlaceDetails cafe1 = adapter.getItem(2).second;
        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        shadowOf(map).clickMenuItem(R.id.action_place_accept);
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // Robolectric does not carry MapActivity's result back by itself, so it is handed to
        // MainActivity by hand.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        run.idle(500);
        assertEquals(cafe1.name + ", " + cafe1.address, destination());
    }

    @Test
    public void adRowOpensItsPageAndCannotBeAccepted() throws Exception {
        searchNearby("cafe");
        MapActivity map = (MapActivity) run.start(awaitMapActivity().intent);
        ListView list = map.findViewById(R.id.places_list);
        // Row 0 is the ad. Tapping it opens its page, and the accept action after it must leave
        // MapActivity open.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(run.web.baseUrl() + "/", page.getDataString());
        shadowOf(map).clickMenuItem(R.id.action_place_accept);
        assertFalse(map.isFinishing());
    }

    @Test
    public void placeTappedBeforeTheMapArrivesOrWithoutAPositionGetsNoPin() throws Exception {
        searchNearby("cafe");
        Intent intent = awaitMapActivity().intent;
        LocationService.PlaceDetails kiosk = new LocationService.PlaceDetails(); // no position: listed after the ad
        kiosk.name = "Kiosk";
        kiosk.address = "";
        kiosk.rating = -1d;
        kiosk.opened = -1;
        // The kiosk is added to the places bundle before the activity reads it, so the list is
        // built with it.
        intent.getBundleExtra(MapActivity.placesDataIntent).<LocationService.PlaceDetails>getParcelableArrayList(MapActivity.placesDataBundle).add(kiosk);
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class, intent).create().start().resume();
        ListView list = screen.get().findViewById(R.id.places_list);
        // The map is not ready until the activity is visible, so this tap must be survived without
        // a map.
        list.performItemClick(null, 2, 2); // the nearest cafe, before the map is there
        screen.visible();
        GoogleMap map = getField(screen.get(), "map");
        LatLng here = map.getCameraPosition().target;
        // Row 1 is now the kiosk. Tapping it must leave the camera where it was, since there is no
        // position to pin.
        list.performItemClick(null, 1, 1);
        assertEquals("Kiosk", ((PlacesListAdapter) list.getAdapter()).getItem(1).second.name);
        assertEquals(here, map.getCameraPosition().target);
    }

    @Test
    public void searchWithoutResultFallsBackToAddressSearch() throws Exception {
        // No place matches "?!", so no MapActivity starts and the text stays in the field.
        searchNearby("?!");
        assertNull(awaitMapActivity());
        assertEquals("?!", destination());
        // The address search asks the geocoder; Robolectric's blocking one gives up after 15 s.
        until(() -> ShadowToast.getLatestToast() != null, 20000);
        assertEquals(main.getString(R.string.location_error), toast());
    }

    /** A Places id as the Places stand-in makes them. */
    private static String placeId(double lat, double lng, String name, String address) {
        // Joins "lat,lng", the name and the address with newlines, then Base64-encodes the UTF-8
        // bytes URL-safe, on one line and unpadded. A place looked up by such an id gets that name
        // and address.
        return Base64.encodeToString((lat + "," + lng + "\n" + name + "\n" + address).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private int sheetState() {
        return BottomSheetBehavior.from(main.findViewById(R.id.place_details_sheet)).getState();
    }

    /** The geocoder: the castle has a rating, phone, web site and opening hours, any other place none of them; no reverse. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Reverse lookups always find nothing.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return List.of();
        }

        @Implementation
        protected void getFromLocationName(String text, int max, Geocoder.GeocodeListener listener) {
            Address place = new Address(Locale.UK);
            place.setFeatureName(text);
            place.setAddressLine(0, text + ", Bratislava");
            place.setLatitude(48.1421);
            place.setLongitude(17.1000);
            if (text.equals("Bratislava Castle")) {
                place.setPhone("+421 2 2048 3110");
                place.setUrl("https://www.bratislava-hrad.sk/");
                Bundle extras = new Bundle();
                extras.putDouble("rating", 4.6);
                extras.putInt("user_ratings_total", 1280);
                // Monday has one range and Wednesday two, while Tuesday is absent. The hours panel
                // later shows Tuesday as "Closed" and joins Wednesday's two ranges with a comma.
                extras.putString("opening_hours", "MONDAY 09:00-17:00, WEDNESDAY 09:00-12:00, WEDNESDAY 13:00-17:00");
                place.setExtras(extras);
            }
            listener.onGeocode(List.of(place));
        }
    }

    /** Taps the Places suggestion the app's provider gives for the text (its query waits for Places, so not on the main thread). */
    private void openSuggestion(String text) throws Exception {
        // The provider only answers queries once suggestions are switched on.
        RemoteLocationSuggestionsProvider.setHandleSuggestions(true);
        // get() blocks until the query, run on another thread, returns its cursor.
        Cursor rows = CompletableFuture.supplyAsync(() -> main.getContentResolver().query(Uri.parse("content://"
                + "com.selmeza.navigator.RemoteLocationSuggestionsProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[] {text}, null)).get();
        rows.moveToLast(); // after the remote settings' ad
        searchField().requestFocus();
        // Columns 5 and 6 of the row are used as the intent's data and its extra data, so the
        // activity gets what a real tap on the suggestion would send.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rows.getString(5)));
        intent.putExtra(SearchManager.EXTRA_DATA_KEY, rows.getString(6));
        run.newIntent(main, intent);
    }

    @Test
    @Config(shadows = Geocoding.class)
    public void suggestedPlaceBecomesDestinationAndShowsItsDetails() throws Exception {
        openSuggestion("Bratislava Castle");
        assertEquals("Bratislava Castle, Bratislava", destination());
        // A suggestion with place details opens the sheet fully.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        assertEquals("Bratislava Castle", text(main.findViewById(R.id.place_details_name)));
        assertEquals("Bratislava Castle, Bratislava", text(main.findViewById(R.id.place_details_address)));
        assertNotNull(((ImageView) main.findViewById(R.id.place_details_image)).getDrawable());
        assertEquals(View.VISIBLE, main.findViewById(R.id.place_details_rating).getVisibility());
        assertEquals("4.6", text(main.findViewById(R.id.place_details_rate)));
        assertEquals("(1280)", text(main.findViewById(R.id.place_details_rating_num)));
        main.findViewById(R.id.place_details_phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+421 2 2048 3110", dial.getDataString());
        main.findViewById(R.id.place_details_web).performClick();
        assertEquals("https://www.bratislava-hrad.sk/", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.place_details_opened).getVisibility()); // open or closed now
        ((View) main.findViewById(R.id.place_details_opened).getParent()).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.place_details_opening_hours).getVisibility());
        assertEquals("Monday 09:00 – 17:00 Tuesday Closed Wednesday 09:00 – 12:00, 13:00 – 17:00", text(main.findViewById(R.id.place_details_opening_day_mon))
                + " " + text(main.findViewById(R.id.place_details_opening_hours_mon)) + " " + text(main.findViewById(R.id.place_details_opening_day_tue))
                + " " + text(main.findViewById(R.id.place_details_opening_hours_tue)) + " " + text(main.findViewById(R.id.place_details_opening_day_wed))
                + " " + text(main.findViewById(R.id.place_details_opening_hours_wed)));
        // Tapping the hours again is not checked; it only leaves the sheet as the next suggestion
        // finds it.
        main.findViewById(R.id.place_details_opening_hours).performClick();

        // A place without any of these: their rows stay hidden, and a tap opens no hours.
        openSuggestion("Michael's Gate");
        assertEquals("Michael's Gate", text(main.findViewById(R.id.place_details_name)));
        // Rating, phone and web rows become invisible but keep their space. The open/closed status
        // is removed from the layout altogether.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.place_details_rating).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.place_details_phone).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.place_details_web).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.place_details_opened).getVisibility());
        ((View) main.findViewById(R.id.place_details_opened).getParent()).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.place_details_opening_hours).getVisibility());
    }

    @Test
    public void placeTappedOnMapIsLookedUpAndBecomesDestination() throws Exception {
        searchField().requestFocus();
        ViewGroup buttons = main.findViewById(R.id.to_search_view).findViewById(
                main.getResources().getIdentifier("android:id/submit_area", null, null));
        buttons.getChildAt(buttons.getChildCount() - 1).performClick(); // the map button: pick on the map
        // The listener is taken from the map object and called directly, as a tap on a point of
        // interest would do.
        GoogleMap.OnPoiClickListener poiTap = (GoogleMap.OnPoiClickListener) getField(getField(main, "map"), "onPoiClickListener");
        LatLng at = new LatLng(48.1440, 17.1077);
        // The id carries the place's name and address, which the app's lookup turns into the
        // destination "Michael's Gate, Michalská 22, Bratislava".
        poiTap.onPoiClick(new PointOfInterest(at, placeId(at.latitude, at.longitude, "Michael's Gate", "Michalská 22, Bratislava"), "Michael's Gate"));
        run.idle(200);
        shadowOf(main).clickMenuItem(R.id.action_map_point_accept);
        run.idle(200);
        assertEquals("Michael's Gate, Michalská 22, Bratislava", destination());
    }

    /** A Places server whose photos never come. */
    static class SilentPhotos extends PlacesClient {
        SilentPhotos(Context context) {
            super(context);
        }

        @Override
        public Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request) {
            // The task is never completed; only the request's cancellation token can end it.
            return new TaskCompletionSource<FetchPhotoResponse>(request.getCancellationToken()).getTask();
        }
    }

    @Test
    @Config(shadows = Geocoding.class)
    public void everyPhotoRequestTimesOutSoLaterDetailsStillOpen() throws Exception {
        LocationService service = ((Navigator) run.app).getLocationService();
        // The same GoogleApiClient is passed back, so only the Places client changes.
        GoogleApiClient api = (GoogleApiClient) getField(service, "googleClient");
        service.setGoogleApiClient(api, new SilentPhotos(run.app));
        // Each photo request is given up after 3 s, which frees the service for the next one.
        openSuggestion("Bratislava Castle");
        run.idle(3000);
        openSuggestion("Michael's Gate");
        run.idle(3000);
        // Neither place's photo ever arrives, so the sheet stays hidden after both waits.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
        // A plain PlacesClient again. The next place opens at once, which shows the two earlier
        // requests no longer hold the service.
        service.setGoogleApiClient(api, new PlacesClient(run.app));
        openSuggestion("Danube Bridge");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        assertEquals("Danube Bridge", text(main.findViewById(R.id.place_details_name)));
    }
}
