/*
 * Requests search suggestions for a text query and search source on a loader background thread,
 * issuing a new request each time the loader starts and always delivering null.
 */
package ru.ralvodex.myugra.search;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public class SuggestionsCatalogLoader extends AsyncTaskLoader<Boolean> {

    private final ISearchManager mSearchManager;
    private final String mQuery;
    private final ISearchManager.SearchSource mSource;

    public SuggestionsCatalogLoader(Context context, ISearchManager searchManager, String query, ISearchManager.SearchSource source) {
        super(context);
        mSearchManager = searchManager;
        mQuery = query;
        mSource = source;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        // Exceptions from the request are not caught here and leave the background load.
        mSearchManager.suggestionsRequest(mQuery, mSource);
        return null;
    }
}
