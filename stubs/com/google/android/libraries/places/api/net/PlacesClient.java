// Stand-in for the Google Places SDK's PlacesClient. No Places server is reachable here, so the
// answers come from Android's Geocoder: predictions are the geocoder's addresses for the query
// text, the ones nearest the centre of the location bias first. A place id carries the
// coordinates, name and address it was made from, the address's phone and URL, and its extras
// "rating" (a double), "user_ratings_total" (an int) and "opening_hours", so fetchPlace gives that
// place back with the fields the request names; a field the address lacks stays null. Opening
// hours are periods such as "MONDAY 09:00-17:00, FRIDAY 22:00-02:00" (a close not after the open
// is on the next day), or "SUNDAY 00:00" with no close for always open; the weekday texts, Monday
// first, are made from them ("Monday: 09:00 – 17:00", "Tuesday: Closed"). A photo is a plain grey
// bitmap. Failures are ApiExceptions, as the SDK's are.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.DayOfWeek;
import com.google.android.libraries.places.api.model.LocalTime;
import com.google.android.libraries.places.api.model.OpeningHours;
import com.google.android.libraries.places.api.model.Period;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TimeOfWeek;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Here this is a class built directly from a Context, whereas the SDK's PlacesClient is an
 * interface obtained from Places.createClient.
 */
public class PlacesClient {

    private static final int MAX_PREDICTIONS = 5;
    private static final int PHOTO_WIDTH = 400;
    private static final int PHOTO_HEIGHT = 300;
    private static final int ID_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Geocoder geocoder;

    public PlacesClient(Context context) {
        geocoder = new Geocoder(context);
    }

    /**
     * The request's session token is never read, and the location bias is not passed to the
     * geocoder, so it only reorders the addresses found for the query text.
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(final FindAutocompletePredictionsRequest request) {
        final TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(request.getQuery(), MAX_PREDICTIONS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    source.trySetResult(predictions(addresses, request.getLocationBias()));
                }

                @Override
                public void onError(String message) {
                    source.trySetException(error(message));
                }
            });
        } else {
            // The blocking call of older releases runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        source.trySetResult(predictions(geocoder.getFromLocationName(request.getQuery(), MAX_PREDICTIONS), request.getLocationBias()));
                    } catch (IOException | RuntimeException e) {
                        source.trySetException(error(e.getMessage()));
                    }
                }
            }).start();
        }
        return source.getTask();
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        TaskCompletionSource<FetchPlaceResponse> source = source(request.getCancellationToken());
        if (source == null) {
            return Tasks.forCanceled();
        }
        try {
            // Id: Base64 of "latitude,longitude\nname\naddress\nphone\nweb site\nrating\nratings\nopening hours".
            String[] parts = new String(Base64.decode(request.getPlaceId(), ID_FLAGS), StandardCharsets.UTF_8).split("\n", -1);
            String[] coordinates = parts[0].split(",");
            LatLng latLng = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
            // Only the ten fields below are filled; any other requested field, such as the place
            // types, stays null, where the SDK would fill it.
            List<Place.Field> fields = request.getPlaceFields();
            String web = part(parts, 4);
            String rating = part(parts, 5);
            String ratings = part(parts, 6);
            String hours = part(parts, 7);
            source.trySetResult(new FetchPlaceResponse(new Place(
                    fields.contains(Place.Field.ID) ? request.getPlaceId() : null,
                    fields.contains(Place.Field.NAME) ? parts[1] : null,
                    fields.contains(Place.Field.ADDRESS) ? parts[2] : null,
                    fields.contains(Place.Field.LAT_LNG) ? latLng : null,
                    fields.contains(Place.Field.PHOTO_METADATAS) ? Collections.singletonList(new PhotoMetadata("")) : null,
                    fields.contains(Place.Field.RATING) && rating != null ? Double.valueOf(rating) : null,
                    fields.contains(Place.Field.USER_RATINGS_TOTAL) && ratings != null ? Integer.valueOf(ratings) : null,
                    fields.contains(Place.Field.PHONE_NUMBER) ? part(parts, 3) : null,
                    fields.contains(Place.Field.WEBSITE_URI) && web != null ? Uri.parse(web) : null,
                    fields.contains(Place.Field.OPENING_HOURS) && hours != null ? openingHours(hours) : null)));
        } catch (RuntimeException e) {
            source.trySetException(error("Unknown place id: " + request.getPlaceId()));
        }
        return source.getTask();
    }

    public Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request) {
        TaskCompletionSource<FetchPhotoResponse> source = source(request.getCancellationToken());
        if (source == null) {
            return Tasks.forCanceled();
        }
        // Always 400 by 300 and plain grey, whatever the request asks; the SDK returns the real
        // photo, scaled to the requested maximum size.
        Bitmap bitmap = Bitmap.createBitmap(PHOTO_WIDTH, PHOTO_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        source.trySetResult(new FetchPhotoResponse(bitmap));
        return source.getTask();
    }

    /**
     * One prediction per address with coordinates; with a bias, nearest its centre first.
     */
    private static FindAutocompletePredictionsResponse predictions(List<Address> addresses, RectangularBounds bias) {
        List<Address> found = new ArrayList<>();
        for (Address address : addresses) {
            if (address.hasLatitude() && address.hasLongitude()) {
                found.add(address);
            }
        }
        if (bias != null) {
            final LatLng centre = new LatLng((bias.getSouthwest().latitude + bias.getNortheast().latitude) / 2,
                    (bias.getSouthwest().longitude + bias.getNortheast().longitude) / 2);
            Collections.sort(found, new Comparator<Address>() {
                @Override
                public int compare(Address a, Address b) {
                    return Double.compare(
                            SphericalUtil.computeDistanceBetween(centre, new LatLng(a.getLatitude(), a.getLongitude())),
                            SphericalUtil.computeDistanceBetween(centre, new LatLng(b.getLatitude(), b.getLongitude())));
                }
            });
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Address a : found) {
            String text = "";
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                text += (i > 0 ? ", " : "") + a.getAddressLine(i);
            }
            // The feature name, unless it is just the house number; then the street or the town.
            String name = a.getFeatureName();
            if (name == null || name.equals(a.getSubThoroughfare())) {
                name = a.getThoroughfare() != null ? a.getThoroughfare() : a.getLocality();
            }
            if (name == null) {
                name = text;
            }
            // The primary and secondary texts are cut from the geocoder's address lines rather
            // than supplied by a server: with name "Main Street" and text "Main Street,
            // Springfield", the secondary text is "Springfield"; when the text equals the name, it
            // is empty.
            String secondary = text.startsWith(name + ", ") ? text.substring(name.length() + 2) : (text.equals(name) ? "" : text);
            String id = a.getLatitude() + "," + a.getLongitude() + "\n" + name + "\n" + text;
            Bundle extras = a.getExtras() != null ? a.getExtras() : Bundle.EMPTY;
            for (Object field : new Object[] {a.getPhone(), a.getUrl(), extras.get("rating"), extras.get("user_ratings_total"), extras.get("opening_hours")}) {
                id += "\n" + (field != null ? field : "");
            }
            predictions.add(new AutocompletePrediction(Base64.encodeToString(id.getBytes(StandardCharsets.UTF_8), ID_FLAGS),
                    name, secondary, Collections.singletonList(type(a))));
        }
        return new FindAutocompletePredictionsResponse(predictions);
    }

    /**
     * Part i of a place id; null when it is empty or the id is shorter.
     */
    private static String part(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? parts[i] : null;
    }

    /**
     * The periods of "DAY HH:MM-HH:MM, ..." and a text per weekday, as the top comment describes.
     */
    private static OpeningHours openingHours(String text) {
        List<Period> periods = new ArrayList<>();
        String[] week = new String[7]; // by DayOfWeek, Sunday first
        for (String period : text.split(", ")) {
            String[] times = period.split("[ -]"); // day, open, close
            DayOfWeek day = DayOfWeek.valueOf(times[0]);
            TimeOfWeek close = null;
            if (times.length > 2) {
                close = new TimeOfWeek(times[2].compareTo(times[1]) > 0 ? day : DayOfWeek.values()[(day.ordinal() + 1) % 7], time(times[2]));
                week[day.ordinal()] = (week[day.ordinal()] != null ? week[day.ordinal()] + ", " : "") + times[1] + " – " + times[2];
            } else {
                Arrays.fill(week, "Open 24 hours");
            }
            periods.add(new Period(new TimeOfWeek(day, time(times[1])), close));
        }
        List<String> weekdayText = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            String day = DayOfWeek.values()[i % 7].name();
            weekdayText.add(day.charAt(0) + day.substring(1).toLowerCase(Locale.ROOT) + ": " + (week[i % 7] != null ? week[i % 7] : "Closed"));
        }
        return new OpeningHours(periods, weekdayText);
    }

    private static LocalTime time(String hoursAndMinutes) {
        return new LocalTime(Integer.parseInt(hoursAndMinutes.substring(0, 2)), Integer.parseInt(hoursAndMinutes.substring(3)));
    }

    private static Place.Type type(Address a) {
        if (a.getSubThoroughfare() != null) {
            return Place.Type.STREET_ADDRESS;
        }
        if (a.getThoroughfare() != null) {
            return Place.Type.ROUTE;
        }
        if (a.getLocality() != null) {
            return Place.Type.LOCALITY;
        }
        if (a.getAdminArea() != null) {
            return Place.Type.ADMINISTRATIVE_AREA_LEVEL_1;
        }
        return a.getCountryName() != null ? Place.Type.COUNTRY : Place.Type.GEOCODE;
    }

    /**
     * A source that a later cancel request cancels; null when the token is already cancelled.
     */
    private static <T> TaskCompletionSource<T> source(CancellationToken token) {
        if (token == null) {
            return new TaskCompletionSource<T>();
        }
        return token.isCancellationRequested() ? null : new TaskCompletionSource<T>(token);
    }

    /**
     * Every failure here carries the code ERROR, whatever went wrong, while the SDK reports
     * different status codes for different failures.
     */
    private static ApiException error(String message) {
        return new ApiException(new Status(CommonStatusCodes.ERROR, message));
    }
}
