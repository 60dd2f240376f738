// Stand-in for Google Play services' Cap: the shape of a polyline's end.
package com.google.android.gms.maps.model;

public class Cap {
}
