/*
 * Loads the filtered realty catalog on a background thread, forcing a new load on every start. It
 * first calls the manager's network fetch, then returns the manager's cached list for the same
 * filter.
 */
package ru.ralvodex.myugra.realty;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyFilter;

public final class RealtyListLoader extends AsyncTaskLoader<List<RealEstateInfo>> {

    private final IRealtyManager mRealtyManager;
    private final RealtyFilter mFilter;

    public RealtyListLoader(@NonNull Context context,
                            @NonNull IRealtyManager realtyManager,
                            @NonNull RealtyFilter filter) {
        super(context);
        mRealtyManager = realtyManager;
        mFilter = filter;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    /**
     * The network result, success or failure, is discarded; the returned list always comes from
     * the cache read that follows, and the manager declares that list non-null.
     */
    @Override
    public List<RealEstateInfo> loadInBackground() {
        mRealtyManager.getRealtyCatalogFromNetwork(mFilter);
        return mRealtyManager.getRealtyCatalogFromCache(mFilter);
    }
}
