/*
 * Declares the callbacks through which location, route, address, place, image and nearby-search
 * results reach a listener. Eight operations each come as a Started/Finished pair. The Started
 * call carries nothing. The Finished call carries the result, and for the location and address
 * lookups it also carries an Exception. Four other calls report standalone updates: the location
 * with a saved flag, the bearing, geofences with a transition type, and the detected activity.
 */
package com.selmeza.navigator.location;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public interface LocationServiceObserver {

    void onLocationReceivingStarted();

    void onLocationReceivingFinished(Location location, Exception error);

    void onLocationUpdated(Location location, boolean isSaved);

    void onBearingUpdated(float bearing);

    void onRouteReceivingStarted();

    void onRouteReceivingFinished(RouteV2 route);

    void onAddressReceivingStarted();

    void onAddressReceivingFinished(String address, Location place, Exception error);

    void onNewInstructions(List<Geofence> geofences, int transitionType);

    void onActivityUpdated(DetectedActivity activity);

    void onPlaceLocationReceivingStarted();

    void onPlaceLocationReceivingFinished(Location location);

    void onPlaceDetailsReceivingStarted();

    void onPlaceDetailsReceivingFinished(LocationService.PlaceDetails details, LatLng latLng, String name);

    void onPlaceImageReceivingStarted();

    void onPlaceImageReceivingFinished(Bitmap placeImage, List<String> placeData);

    void onStreetViewImageReceivingStarted();

    void onStreetViewImageReceivingFinished(String imageName);

    void onPlacesNearbyReceivingStarted();

    void onPlacesNearbyReceivingFinished(ArrayList<LocationService.PlaceDetails> placeDetails, String searchText);

}
