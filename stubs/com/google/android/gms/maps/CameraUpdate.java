// Stand-in for Google Play services' CameraUpdate: a camera move that a map applies to itself.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera position this update moves the map to.
     */
    abstract CameraPosition apply(GoogleMap map);
}
