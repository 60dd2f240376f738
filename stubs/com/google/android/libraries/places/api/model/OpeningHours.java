// Stand-in for the Google Places SDK's OpeningHours: the periods and one text per weekday, Monday first.
package com.google.android.libraries.places.api.model;

import java.util.List;

public final class OpeningHours {

    private final List<Period> periods;
    private final List<String> weekdayText;

    public OpeningHours(List<Period> periods, List<String> weekdayText) {
        this.periods = periods;
        this.weekdayText = weekdayText;
    }

    public List<Period> getPeriods() {
        return periods;
    }

    public List<String> getWeekdayText() {
        return weekdayText;
    }
}
