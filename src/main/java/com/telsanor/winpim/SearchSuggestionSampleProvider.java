/*
 * Provides the recent-query suggestion store; SearchResultActivity saves queries under this same
 * AUTHORITY and MODE, which keeps query text only.
 */
package com.telsanor.winpim;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends
		SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.telsanor.winpim.SearchSuggestionSampleProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionSampleProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
