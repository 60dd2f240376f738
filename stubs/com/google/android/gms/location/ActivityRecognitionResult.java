// Stand-in for Google Play services' ActivityRecognitionResult: the activity an Intent carries
// under its activity-type extra. The stand-in host sends none, so only an Intent built by hand
// has one.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    private static final String EXTRA_ACTIVITY_TYPE = "com.google.android.location.internal.EXTRA_ACTIVITY_TYPE";

    private final DetectedActivity activity;

    private ActivityRecognitionResult(DetectedActivity activity) {
        this.activity = activity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    /**
     * Null when the intent carries no result.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent)
                ? new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN)))
                : null;
    }

    /**
     * Only a type is carried, with no confidence, unlike the real class, whose result also lists
     * each probable activity with its confidence.
     */
    public DetectedActivity getMostProbableActivity() {
        return activity;
    }
}
