/*
 * Recent-query suggestions stored under a fixed authority, where DATABASE_MODE_QUERIES records the
 * query text with no second line.
 */
package com.selmeza.navigator.ui;

import android.content.SearchRecentSuggestionsProvider;

public class LocationSuggestionsProvider extends SearchRecentSuggestionsProvider
{
    public final static String authority = "com.selmeza.LocationSuggestionsProvider";
    public final static int mode = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;

    public LocationSuggestionsProvider()
    {
        setupSuggestions(authority, mode);
    }
}
