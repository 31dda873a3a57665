/*
 * Loads one of the user's own applications together with the city list on a background thread,
 * forcing a load each time it starts. It first runs the manager's network city fetch, then reads
 * the application by id and the city list from the cache, returning both as a Pair.
 */
package ru.ralvodex.myugra.realty;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Pair;

import java.util.List;

import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;

public final class SingleMyRealtyApplicationsLoader
        extends AsyncTaskLoader<Pair<RealEstateInfo, List<RealtyCity>>> {

    private final IRealtyManager mRealtyManager;
    private final String mRealtyId;

    public SingleMyRealtyApplicationsLoader(@NonNull Context context,
                              @NonNull IRealtyManager realtyManager,
                              @NonNull String realtyId) {
        super(context);
        mRealtyManager = realtyManager;
        mRealtyId = realtyId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    /**
     * The network city result is ignored, and both Pair members may be null: the cached
     * application is null when the id is not found, and the cached city list is marked nullable.
     */
    @Override
    public Pair<RealEstateInfo, List<RealtyCity>> loadInBackground() {
        mRealtyManager.getRealtyCitiesFromNetwork();
        RealEstateInfo info = mRealtyManager.getMyRealtyApplicationFromCacheById(mRealtyId);
        List<RealtyCity> cities = mRealtyManager.getRealtyCitiesFromCache();
        return Pair.create(info, cities);
    }
}
