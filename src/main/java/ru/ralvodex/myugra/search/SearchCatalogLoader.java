/*
 * Runs the search manager's local search for one query and source on a background thread, and
 * starts loading as soon as the loader is started.
 */
package ru.ralvodex.myugra.search;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public class SearchCatalogLoader extends AsyncTaskLoader<Boolean> {
    private final ISearchManager mSearchManager;
    private final String mQuery;
    private final ISearchManager.SearchSource mSource;

    public SearchCatalogLoader(Context context, ISearchManager searchManager,
                               String query, ISearchManager.SearchSource source) {
        super(context);
        mSearchManager = searchManager;
        mQuery = query;
        mSource = source;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Calling forceLoad on every start runs the search again each time, because the loader
        // keeps no earlier result.
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        // The search is run for its effect on the search manager; this method gives back no value
        // of its own.
        mSearchManager.searchLocalRequest(mQuery, mSource);
        return null;
    }
}
