// Stand-in for the Google Places SDK's PhotoMetadata: names the photo a FetchPhotoRequest asks for.
package com.google.android.libraries.places.api.model;

public final class PhotoMetadata {

    private final String attributions;

    public PhotoMetadata(String attributions) {
        this.attributions = attributions;
    }

    public String getAttributions() {
        return attributions;
    }
}
