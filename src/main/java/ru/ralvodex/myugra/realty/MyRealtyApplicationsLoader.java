/*
 * Loader for the user's own realty applications grouped by state, built on BaseOptionalLoader. It
 * supplies the cached groups from the manager as the cached object and the manager's network fetch
 * as the network operation. Its onObjectLoaded hook does nothing with the result.
 */
package ru.ralvodex.myugra.realty;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealEstateInfoGroup;

public final class MyRealtyApplicationsLoader extends BaseOptionalLoader<List<RealEstateInfoGroup>> {

    private final IRealtyManager mRealtyManager;

    public MyRealtyApplicationsLoader(@NonNull Context context,
                                      @NonNull IRealtyManager realtyManager) {
        super(context);
        mRealtyManager = realtyManager;
    }

    @Override
    protected List<RealEstateInfoGroup> getCachedObject() {
        return mRealtyManager.getMyRealtyApplicationsFromCache();
    }

    @Override
    protected OperationResult<List<RealEstateInfoGroup>> getNetworkOperationResult() {
        return mRealtyManager.getMyRealtyApplicationsFromNetwork();
    }

    @Override
    protected void onObjectLoaded(List<RealEstateInfoGroup> resultObject) {

    }

    /**
     * Returns true for every cached value, including null, so the network-fetch decision never
     * depends on what the cache holds.
     */
    @Override
    protected boolean needToLoadFromNetwork(List<RealEstateInfoGroup> cachedObject) {
        return true;
    }
}
