// Stand-in for Google Play services' BitmapDescriptor: the image (a resource id or a Bitmap) that
// a marker is drawn with; the plain map stand-in draws nothing, it keeps it.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final Object image;

    BitmapDescriptor(Object image) {
        this.image = image;
    }
}
