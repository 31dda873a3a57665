/*
 * Feeds the base optional loader one year's events from the catalog manager: the cached list for
 * that year and a network load for the same year. The year is fixed at construction, so a new year
 * needs a new loader.
 */
package ru.ralvodex.myugra.events;

import android.content.Context;

import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.PublicationList;

public class EventsListOptionalLoader extends BaseOptionalLoader<PublicationList> {

    private final ICatalogManager mCatalogManager;

    private final int mYear;

    public EventsListOptionalLoader(Context context, ICatalogManager manager, int year) {
        super(context);

        mCatalogManager = manager;
        mYear = year;
    }

    @Override
    protected PublicationList getCachedObject() {
        return mCatalogManager.getEventsListByYear(mYear);
    }

    @Override
    protected OperationResult<PublicationList> getNetworkOperationResult() {
        return mCatalogManager.loadEventsListFromNetworkByYear(mYear);
    }

    @Override
    protected void onObjectLoaded(PublicationList resultObject) {}

    @Override
    protected boolean needToLoadFromNetwork(PublicationList cachedObject) {
        return true;
    }
}
