/*
 * Runs a network search for one query and source on a loader background thread and yields only a
 * success flag, not the results. Each start of the loader forces a new request, and no earlier
 * value is kept to deliver instead.
 */
package ru.ralvodex.myugra.search;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public final class SearchNetworkResultLoader extends AsyncTaskLoader<Boolean> {

    private final ISearchManager mSearchManager;
    private final String mQuery;
    private final ISearchManager.SearchSource mSearchSource;

    public SearchNetworkResultLoader(Context context, ISearchManager searchManager, String searchQuery, ISearchManager.SearchSource searchSource) {
        super(context);
        mSearchManager = searchManager;
        mQuery = searchQuery;
        mSearchSource = searchSource;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        try {
            mSearchManager.searchNetworkRequest(mQuery, mSearchSource);
        } catch (ParserException | NetworkUnavailableException | LowConnectionException e) {
            return Boolean.valueOf(false);
        }
        // True only when the request completed without one of the caught exceptions.
        return Boolean.valueOf(true);
    }
}
