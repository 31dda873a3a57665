/*
 * Requests suggestions built from a realty filter on a loader background thread, forcing a new
 * request on every start and always delivering null.
 */
package ru.ralvodex.myugra.search;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.entities.RealtyFilter;

public final class SuggestionsRealtyLoader extends AsyncTaskLoader<Boolean> {

    private final ISearchManager mSearchManager;
    private final RealtyFilter mFilter;

    public SuggestionsRealtyLoader(Context context, ISearchManager searchManager, RealtyFilter filter) {
        super(context);
        mSearchManager = searchManager;
        mFilter = filter;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        // Uses the filter overload of suggestionsRequest, not the query-and-source one that the
        // catalog suggestions loader calls.
        mSearchManager.suggestionsRequest(mFilter);
        return null;
    }
}
