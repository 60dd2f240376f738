// Stand-in for Google Play services' DetectedActivity: an activity type. The app compares types
// with the numbers 2 (on foot), 3 (still) and 4 (unknown).
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int UNKNOWN = 4;

    private final int type;

    public DetectedActivity(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
