// Stand-in for Google Play services' LocationSettingsResponse: the answer that the settings
// asked for are satisfied.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
