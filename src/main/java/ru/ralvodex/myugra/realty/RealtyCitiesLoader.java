/*
 * Loader for the realty city list on BaseOptionalLoader, reading cached cities and the network
 * result through the manager. It forces a load each time it starts, and its onObjectLoaded hook
 * does nothing.
 */
package ru.ralvodex.myugra.realty;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealtyCity;

public final class RealtyCitiesLoader extends BaseOptionalLoader<List<RealtyCity>> {

    private final IRealtyManager mRealtyManager;

    public RealtyCitiesLoader(@NonNull Context context,
                              @NonNull IRealtyManager realtyManager) {
        super(context);
        mRealtyManager = realtyManager;
    }

    /**
     * Calling forceLoad on every start makes the loader run a fresh load each time it starts, even
     * when a result was already delivered.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    protected List<RealtyCity> getCachedObject() {
        return mRealtyManager.getRealtyCitiesFromCache();
    }

    @Override
    protected OperationResult<List<RealtyCity>> getNetworkOperationResult() {
        return mRealtyManager.getRealtyCitiesFromNetwork();
    }

    @Override
    protected void onObjectLoaded(List<RealtyCity> resultObject) {

    }

    /**
     * True whatever the cache holds, including null, so the cache contents never decide whether
     * the network fetch is requested.
     */
    @Override
    protected boolean needToLoadFromNetwork(List<RealtyCity> cachedObject) {
        return true;
    }
}
