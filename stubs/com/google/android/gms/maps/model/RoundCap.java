// Stand-in for Google Play services' RoundCap: a round polyline end.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
