// Stand-in for the Google Places SDK's FetchPhotoRequest.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.libraries.places.api.model.PhotoMetadata;

/**
 * Carries only the photo and an optional cancellation token. The SDK's builder also has
 * setMaxWidth and setMaxHeight, which this one lacks.
 */
public final class FetchPhotoRequest {

    private final PhotoMetadata photoMetadata;
    private final CancellationToken cancellationToken;

    private FetchPhotoRequest(Builder builder) {
        photoMetadata = builder.photoMetadata;
        cancellationToken = builder.cancellationToken;
    }

    public static Builder builder(PhotoMetadata photoMetadata) {
        return new Builder(photoMetadata);
    }

    public PhotoMetadata getPhotoMetadata() {
        return photoMetadata;
    }

    public CancellationToken getCancellationToken() {
        return cancellationToken;
    }

    public static final class Builder {
        private final PhotoMetadata photoMetadata;
        private CancellationToken cancellationToken;

        private Builder(PhotoMetadata photoMetadata) {
            this.photoMetadata = photoMetadata;
        }

        public Builder setCancellationToken(CancellationToken token) {
            this.cancellationToken = token;
            return this;
        }

        public FetchPhotoRequest build() {
            return new FetchPhotoRequest(this);
        }
    }
}
