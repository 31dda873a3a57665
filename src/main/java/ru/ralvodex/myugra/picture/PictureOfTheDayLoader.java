package ru.ralvodex.myugra.picture;

import android.content.Context;

import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.PictureOfTheDay;

/**
 * Класс загрузчика для {@link PictureOfTheDay}
 * Данный класс загружает данные из кэша и сети
 * с помощью прокси класса {@link ICatalogManager}
 */
public final class PictureOfTheDayLoader extends BaseOptionalLoader<PictureOfTheDay> {

    private final ICatalogManager mCatalogManager;

    /**
     * Конструктор загрузчика картинки дня
     *
     * @param context         текущий контекст
     * @param catalogManager - менеджер-проксей на сервисы, вызываемые загрузчиком
     */
    public PictureOfTheDayLoader(Context context, ICatalogManager catalogManager) {
        super(context);
        mCatalogManager = catalogManager;
    }

    @Override
    protected PictureOfTheDay getCachedObject() {
        // Both cache and network go through the catalog manager passed in. The loader keeps no
        // other state.
        return mCatalogManager.loadPictureOfTheDayFromCache();
    }

    @Override
    protected OperationResult<PictureOfTheDay> getNetworkOperationResult() {
        return mCatalogManager.loadPictureOfTheDayFromNetwork();
    }

    @Override
    protected boolean needToLoadFromNetwork(PictureOfTheDay cachedObject) {
        // The network is wanted on every load, whatever the cache returned, including null.
        return true;
    }

    /**
     * Nothing extra happens here. The fragment takes the picture from the loader result.
     */
    @Override
    protected void onObjectLoaded(PictureOfTheDay resultObject) {

    }
}
