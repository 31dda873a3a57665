package ru.ralvodex.myugra.base;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.catalog.ICatalogManager;

/**
 * Makes sure the catalog manager holds a city pack before a screen reads the catalog. The pack is
 * normally loaded at start; after the process was recreated it is read again from the cache, and
 * from the network if the cache has none.
 * The result is true if the catalog manager holds a city pack afterwards.
 */
public class CatalogPreparatorLoader extends AsyncTaskLoader<Boolean> {

    private final ICatalogManager mCatalogManager;

    public CatalogPreparatorLoader(Context context, ICatalogManager catalogManager) {
        super(context);
        mCatalogManager = catalogManager;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is kept, so every start checks the catalog again.
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        if (mCatalogManager.getCityPack() == null) {
            mCatalogManager.loadCityPackFromCache();
        }
        if (mCatalogManager.getCityPack() == null) {
            mCatalogManager.loadCityPackFromNetwork();
        }
        return mCatalogManager.getCityPack() != null;
    }
}
