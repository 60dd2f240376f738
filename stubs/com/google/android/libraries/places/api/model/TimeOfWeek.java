// Stand-in for the Google Places SDK's TimeOfWeek: a weekday and a time of day.
package com.google.android.libraries.places.api.model;

public final class TimeOfWeek {

    private final DayOfWeek day;
    private final LocalTime time;

    public TimeOfWeek(DayOfWeek day, LocalTime time) {
        this.day = day;
        this.time = time;
    }

    public DayOfWeek getDay() {
        return day;
    }

    public LocalTime getTime() {
        return time;
    }
}
