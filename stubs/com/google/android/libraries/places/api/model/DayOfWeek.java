// Stand-in for the Google Places SDK's DayOfWeek.
package com.google.android.libraries.places.api.model;

public enum DayOfWeek {
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
}
