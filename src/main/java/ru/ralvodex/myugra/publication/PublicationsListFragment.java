/*
 * Shows a paged list of publications of one type for the current city. onAttach reads the type and
 * optional year from the arguments and requests the first page with skip 0. onScroll requests the
 * next page, using the count delivered so far as skip, while that count is below the server total.
 * Each page comes from a PublicationsListNetworkLoader that always fetches from the network.
 * onLoadFinished hands the page to the base list handling, records the total and the new count,
 * and destroys the loader so the next request creates a new one.
 */
package ru.ralvodex.myugra.publication;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.AbsListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.base.list.BaseEntityListAdapter;
import ru.ralvodex.myugra.base.list.BaseEntityListFragment;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.PublicationList;
import ru.ralvodex.myugra.search.ISearchManager;

public class PublicationsListFragment
        extends BaseEntityListFragment<Publication> {

    public static final String TAG = PublicationsListFragment.class.getSimpleName();
    /**
     * Every page uses this one id, so at most one page loader exists at a time.
     */
    private static final int PUBLICATIONS_LIST_LOADER_ID = 1;
    private static final String KEY_PUBLICATION_TYPE = "key_publication_type";
    private static final String KEY_PUBLICATION_YEAR = "key_publication_year";

    protected Publication.Type mCurrentType;
    protected int mYear;
    /**
     * Server total from the latest page. It stays 0 until the first page arrives, which stops
     * onScroll from requesting more.
     */
    public int countPublicationsOnServer;
    /** Publications delivered so far, counted when each page arrives: the next page's skip. */
    private int mLoadedCount;

    public static PublicationsListFragment newInstance(Publication.Type listType, int year) {
        PublicationsListFragment fragment = new PublicationsListFragment();
        fragment.setArguments(newArgs(listType, year));
        return fragment;
    }

    public static Bundle newArgs(Publication.Type listType, int year) {
        Bundle args = new Bundle();
        // getCurrentListType turns this back into the enum with valueOf, which needs the
        // constant's name.
        args.putString(KEY_PUBLICATION_TYPE, listType.toString());
        // A year of 0 or less is not stored, and getInt in onAttach then returns 0.
        if (year > 0) {
            args.putInt(KEY_PUBLICATION_YEAR, year);
        }
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCurrentType = getCurrentListType();
        mYear = getArguments().getInt(KEY_PUBLICATION_YEAR);
        // The first page is requested as soon as the fragment attaches.
        startPublicationsListLoader(0);
    }

    @Override
    protected boolean isBannerViewShouldShow() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCatalogAnalyticsPlugin.onPublicationListScreenResume(mCurrentType);
    }

    @Override
    protected BaseEntityListAdapter<Publication> createListAdapter() {
        return new BaseEntityListAdapter<>();
    }

    @Override
    protected LoaderManager.LoaderCallbacks<OperationResult<List<Publication>>>
    createListLoaderCallbacks() {
        // Paging goes through PublicationListLoaderCallbacks, started from
        // startPublicationsListLoader, instead of callbacks from this method.
        return null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Requests the next page when fewer than 10 rows remain after the first visible one. For
        // example, with 20 loaded (21 rows with the banner header), total 50 and first visible 12:
        // 21 - 12 = 9, so a load starts with skip 20. The skip is the count delivered, not the row
        // count, which includes the header and grows only once the adapter's posted add has run.
        // While a load is running, initLoader keeps the existing loader, so repeated scroll events
        // do not start another request.
        if (mLoadedCount < countPublicationsOnServer &&
                totalItemCount - firstVisibleItem < 10) {
            startPublicationsListLoader(mLoadedCount);
        }
    }

    @Override
    protected ISearchManager.SearchSource getSearchSource() {
        // Returns null for a type missing from the map, such as a null mCurrentType.
        return sTypeToSearchSourceMap.get(mCurrentType);
    }

    protected Publication.Type getCurrentListType() {
        String stringType = getArguments().getString(KEY_PUBLICATION_TYPE);
        // A missing argument makes valueOf throw NullPointerException, and an unknown name makes
        // it throw IllegalArgumentException.
        return Publication.Type.valueOf(stringType);
    }

    protected void startPublicationsListLoader(int skip) {
        // The skip reaches the loader through the callbacks' onCreateLoader, because args is null.
        getLoaderManager().initLoader(PUBLICATIONS_LIST_LOADER_ID, null,
                new PublicationListLoaderCallbacks(skip));
    }

    private class PublicationListLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<OperationResult<PublicationList>> {
        /**
         * Kept so onLoadFinished can compute the new delivered count.
         */
        private int skip;

        public PublicationListLoaderCallbacks(int skip) {
            this.skip = skip;
        }

        @Override
        public Loader<OperationResult<PublicationList>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<PublicationList>> loader = null;
            if (id == PUBLICATIONS_LIST_LOADER_ID) {
                loader = new PublicationsListNetworkLoader(getActivity(), mCatalogManager,
                        mCurrentType, skip);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<PublicationList>> loader,
                                   OperationResult<PublicationList> data) {
            if (data.resultObject != null) {
                // mEntitiesList holds only this page, not all the pages loaded so far.
                mEntitiesList = data.resultObject.getPublicationsList();
                countPublicationsOnServer = data.resultObject.total;
                // For example, a skip of 20 and a page of 20 give 40, which becomes the skip of
                // the next request.
                mLoadedCount = skip + mEntitiesList.size();
                handleLoaderFinishOk();
            }
            // A failed result that still carries data runs both the success handling and the error
            // handling, in that order.
            if (!data.isSuccess()) {
                handleLoaderError(data);
            }
            // Without this, the next initLoader would keep this loader and its old skip.
            getLoaderManager().destroyLoader(PUBLICATIONS_LIST_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<PublicationList>> loader) {
        }
    }

    private static final Map<Publication.Type, ISearchManager.SearchSource> sTypeToSearchSourceMap
            = new HashMap<>();

    static {
        sTypeToSearchSourceMap.put(Publication.Type.NEWS, ISearchManager.SearchSource.NEWS);
        sTypeToSearchSourceMap.put(Publication.Type.ACTION, ISearchManager.SearchSource.ACTIONS);
        sTypeToSearchSourceMap.put(Publication.Type.EVENT, ISearchManager.SearchSource.EVENTS);
        sTypeToSearchSourceMap.put(Publication.Type.TOUR, ISearchManager.SearchSource.TOURS);
        sTypeToSearchSourceMap.put(Publication.Type.ETHNIC, ISearchManager.SearchSource.ETHNICS);
    }

    private static class PublicationsListNetworkLoader
            extends BaseOptionalLoader<PublicationList> {
        private final ICatalogManager mCatalogManager;
        private final Publication.Type mType;
        private final int mSkip;

        public PublicationsListNetworkLoader(Context context, ICatalogManager catalogManager,
                                             Publication.Type type, int skip) {
            super(context);
            mCatalogManager = catalogManager;
            mType = type;
            mSkip = skip;
        }

        @Override
        protected boolean needToLoadFromNetwork(PublicationList cachedObject) {
            // Always true, so every page comes from the network.
            return true;
        }

        @Override
        protected PublicationList getCachedObject() {
            City city = mCatalogManager.getCurrentCity();
            // The cached list is looked up by type and city only; the skip plays no part.
            return mCatalogManager.getCachedPublicationListByType(mType, city.id);
        }

        @Override
        protected OperationResult<PublicationList> getNetworkOperationResult() {
            City city = mCatalogManager.getCurrentCity();
            // The city is read at load time, so each page follows the current city.
            return mCatalogManager.loadPublicationListFromNetworkByType(mType, city.id, mSkip);
        }

        @Override
        protected void onObjectLoaded(PublicationList resultObject) {
            // do nothing
        }
    }
}
