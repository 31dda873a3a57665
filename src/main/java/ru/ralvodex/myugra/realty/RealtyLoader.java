/*
 * Loads one realty by id through the manager on a background thread, forcing a load each time it
 * starts. When a realty comes back, its favorite flag is set from the favorites manager. The whole
 * OperationResult is returned so the caller can see failures too.
 */
package ru.ralvodex.myugra.realty;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.favorite.IFavoritesManager;

public class RealtyLoader extends AsyncTaskLoader<OperationResult<RealEstateInfo>> {

    private final IRealtyManager mRealtyManager;
    private String mRealtyId;

    private final IFavoritesManager mFavoriteManager;

    public RealtyLoader(@NonNull Context context,
                        @NonNull IRealtyManager realtyManager,
                        @NonNull String realtyId,
                        @NonNull IFavoritesManager favoritesManager) {
        super(context);
        mRealtyManager = realtyManager;
        mRealtyId = realtyId;
        mFavoriteManager = favoritesManager;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public OperationResult<RealEstateInfo> loadInBackground() {
        // The manager's lookup result is passed back unchanged apart from the favorite flag.
        OperationResult<RealEstateInfo> result = mRealtyManager.getRealtyById(mRealtyId);
        RealEstateInfo realty = result.resultObject;
        // resultObject can be null when no realty came back, so the flag is set only when there is
        // an object.
        if (realty != null) {
            // Overwrites whatever favorite value the fetched object carried with the local
            // favorites state for the same id.
            realty.favorite = mFavoriteManager.hasRealty(mRealtyId);
        }
        return result;
    }
}
