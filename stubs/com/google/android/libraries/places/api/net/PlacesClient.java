// Stand-in for the Google Places SDK's PlacesClient. No Places server is reachable here, so the
// answers come from Android's Geocoder: predictions are the geocoder's addresses for the query
// text, the ones nearest the centre of the location bias first. A place id carries the
// coordinates, name and address it was made from, so fetchPlace gives that place back with the
// fields the request names. A photo is a plain grey bitmap. Rating, opening hours, phone and web
// site are absent, since no geocoder gives them. Failures are ApiExceptions, as the SDK's are.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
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
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlacesClient {

    private static final int MAX_PREDICTIONS = 5;
    private static final int PHOTO_WIDTH = 400;
    private static final int PHOTO_HEIGHT = 300;
    private static final int ID_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Geocoder geocoder;

    public PlacesClient(Context context) {
        geocoder = new Geocoder(context);
    }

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
            // Id: Base64 of "latitude,longitude\nname\naddress".
            String[] parts = new String(Base64.decode(request.getPlaceId(), ID_FLAGS), StandardCharsets.UTF_8).split("\n", 3);
            String[] coordinates = parts[0].split(",");
            LatLng latLng = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
            List<Place.Field> fields = request.getPlaceFields();
            source.trySetResult(new FetchPlaceResponse(new Place(
                    fields.contains(Place.Field.ID) ? request.getPlaceId() : null,
                    fields.contains(Place.Field.NAME) ? parts[1] : null,
                    fields.contains(Place.Field.ADDRESS) ? parts[2] : null,
                    fields.contains(Place.Field.LAT_LNG) ? latLng : null,
                    fields.contains(Place.Field.PHOTO_METADATAS) ? Collections.singletonList(new PhotoMetadata("")) : null)));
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
            String secondary = text.startsWith(name + ", ") ? text.substring(name.length() + 2) : (text.equals(name) ? "" : text);
            String id = Base64.encodeToString((a.getLatitude() + "," + a.getLongitude() + "\n" + name + "\n" + text)
                    .getBytes(StandardCharsets.UTF_8), ID_FLAGS);
            predictions.add(new AutocompletePrediction(id, name, secondary, Collections.singletonList(type(a))));
        }
        return new FindAutocompletePredictionsResponse(predictions);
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

    private static ApiException error(String message) {
        return new ApiException(new Status(CommonStatusCodes.ERROR, message));
    }
}
