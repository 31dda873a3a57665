/*
 * Runs a start-up sequence on a background thread. For a non-guest user it pushes pending
 * favorites operations and, if that succeeds, refreshes user info. If the resulting server code is
 * CODE_OK, it fills the catalog manager with a city pack and returns true; otherwise it logs the
 * user out and returns false. The cache is read first, and the network is used only when the cache
 * is empty or a version check asks for an update. The returned Boolean covers only the user-info
 * step, so the caller checks the catalog manager itself for a city pack.
 */
package ru.ralvodex.myugra;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.CityPack;
import ru.ralvodex.myugra.entities.CityPackVersionResponse;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.favorite.IFavoritesManager;
import ru.ralvodex.myugra.profile.IUserInfoManager;

// Лоадер старта приложения: обновляет данные пользователя и загружает цитпак.
public final class StartAppLoader extends AsyncTaskLoader<Boolean> {
    private final ICatalogManager mCatalogManager;
    private final IUserInfoManager mUserInfoManager;
    private final IFavoritesManager mFavoritesManager;

    public StartAppLoader(Context context,
                          IUserInfoManager userInfoManager,
                          IFavoritesManager favoritesManager,
                          ICatalogManager catalogManager) {
        super(context);
        mUserInfoManager = userInfoManager;
        mFavoritesManager = favoritesManager;
        mCatalogManager = catalogManager;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is cached, so every start, such as one from initLoader, runs loadInBackground
        // again.
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        Boolean result = false;
        OperationResult<Boolean> operationResult = refreshUserInfoIfPossible();
        if (operationResult.serverCode == ServerCodes.CODE_OK) {
            // Set before loadCityPack runs; a failed city pack load does not change it.
            result = true;
            loadCityPack();
        } else {
            // Any server code other than CODE_OK ends the session.
            mUserInfoManager.logout();
        }
        return result;
    }

    /**
     * For GUEST, or when pushOperations returns false, the refresh is skipped and the
     * default-constructed result is returned, so its serverCode alone decides the outcome.
     */
    private OperationResult<Boolean> refreshUserInfoIfPossible() {
        OperationResult<Boolean> result = new OperationResult<>();
        if (mUserInfoManager.getAuthType() != IUserInfoManager.AuthType.GUEST) {
            // Local favorites changes are pushed before the refresh, and the refresh runs only if
            // the push reports success.
            if (mFavoritesManager.pushOperations()) {
                result = mUserInfoManager.refreshUserInfo();
            }
        }
        return result;
    }

    private void loadCityPack() {
        // Пробуем взять цитпак из кэша.
        mCatalogManager.loadCityPackFromCache();
        CityPack cityPack = mCatalogManager.getCityPack();
        if (cityPack == null) {
            // Цитпака в кэше не оказалось, грузим с сервера.
            mCatalogManager.loadCityPackFromNetwork();
        } else {
            // Цитпак нашли в кэше, проверим на свежесть.
            OperationResult<CityPackVersionResponse> responseResult =
                    mCatalogManager.loadCityPackVersionResponse();
            CityPackVersionResponse response = responseResult.resultObject;
            // A null response means the version check gave nothing, so the cached pack is kept;
            // only an explicit needUpdate triggers a new network load.
            if (response != null && response.needUpdate) {
                // Цитпак устарел, грузим свежий.
                mCatalogManager.loadCityPackFromNetwork();
            }
        }
    }
}
