/*
 * Search-history store registered under AUTHORITY, which MainFragment.search also uses to build
 * its query uri.
 */
package com.devlomi.quransound.Utils;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent searches that MainActivity.handleSearchIntent saves.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.devlomi.quransound.Utils.MySuggestionProvider";
    /**
     * Query mode keeps one line per saved search, with no second line.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
