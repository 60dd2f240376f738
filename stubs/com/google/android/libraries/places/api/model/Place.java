// Stand-in for the Google Places SDK's Place: the fields a fetch asked for, the others null.
package com.google.android.libraries.places.api.model;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Holds a fetched place's values exactly as given. The SDK's Place is abstract and is made through
 * Place.builder(); this one has a public constructor instead.
 */
public final class Place {

    /** Fields a FetchPlaceRequest can ask for. */
    public enum Field {
        /**
         * This is only a subset of the SDK's Place.Field values, which also include TYPES and
         * VIEWPORT.
         */
        ID, NAME, ADDRESS, LAT_LNG, RATING, USER_RATINGS_TOTAL, PHOTO_METADATAS, PHONE_NUMBER, WEBSITE_URI, OPENING_HOURS
    }

    /** Kinds of place a geocoded address can be, from the most to the least precise. */
    public enum Type {
        /**
         * The SDK's Place.Type has many more kinds, such as businesses and landmarks.
         */
        STREET_ADDRESS, ROUTE, LOCALITY, ADMINISTRATIVE_AREA_LEVEL_1, COUNTRY, GEOCODE
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final List<PhotoMetadata> photoMetadatas;
    private final Double rating;
    private final Integer userRatingsTotal;
    private final String phoneNumber;
    private final Uri websiteUri;
    private final OpeningHours openingHours;

    public Place(String id, String name, String address, LatLng latLng, List<PhotoMetadata> photoMetadatas, Double rating,
            Integer userRatingsTotal, String phoneNumber, Uri websiteUri, OpeningHours openingHours) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.photoMetadatas = photoMetadatas;
        this.rating = rating;
        this.userRatingsTotal = userRatingsTotal;
        this.phoneNumber = phoneNumber;
        this.websiteUri = websiteUri;
        this.openingHours = openingHours;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public List<PhotoMetadata> getPhotoMetadatas() {
        return photoMetadatas;
    }

    public Double getRating() {
        return rating;
    }

    public Integer getUserRatingsTotal() {
        return userRatingsTotal;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getWebsiteUri() {
        return websiteUri;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }
}
