/*
 * Shows the list of photo reports by filling in the hooks of a generic entity-list fragment. It
 * supplies a plain list adapter, a loader callbacks object whose loader gets the list through the
 * catalog manager, and the photo report search source. The list field is reset to an empty list on
 * each attach. The screen also shows a banner and reports each resume to analytics.
 */
package ru.ralvodex.myugra.photoreport;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.base.list.BaseEntityListAdapter;
import ru.ralvodex.myugra.base.list.BaseEntityListFragment;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.search.ISearchManager;

public class PhotoReportListFragment extends BaseEntityListFragment<PhotoReport> {

    public static final String TAG = PhotoReportListFragment.class.getSimpleName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The list starts empty on every attach, so entries kept from an earlier attachment are
        // not carried into the new one.
        mEntitiesList = new ArrayList<PhotoReport>();
    }

    @Override
    protected boolean isBannerViewShouldShow() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, including a return from another screen, so analytics counts
        // each time the list becomes visible again.
        mCatalogAnalyticsPlugin.onPhotoReportListScreenResume();
    }

    @Override
    protected BaseEntityListAdapter<PhotoReport> createListAdapter() {
        return new BaseEntityListAdapter<PhotoReport>();
    }

    @Override
    protected LoaderManager.LoaderCallbacks<OperationResult<List<PhotoReport>>> createListLoaderCallbacks() {
        return new PhotoReportListLoaderCallbacks();
    }

    @Override
    protected ISearchManager.SearchSource getSearchSource() {
        return ISearchManager.SearchSource.PHOTOREPORTS;
    }

    /**
     * Being static, the loader keeps no hidden reference to the fragment. The catalog manager is
     * passed in through the constructor instead.
     */
    private static class PhotoReportListNetworkLoader extends BaseOptionalLoader<List<PhotoReport>> {

        private final ICatalogManager mCatalogManager;

        public PhotoReportListNetworkLoader(Context context, ICatalogManager catalogManager) {
            super(context);
            mCatalogManager = catalogManager;
        }

        @Override
        protected boolean needToLoadFromNetwork(List<PhotoReport> cachedObject) {
            // ignore cached in favor to always pulling data from network
            return true;
        }

        @Override
        protected List<PhotoReport> getCachedObject() {
            // The cached list is still read here, but needToLoadFromNetwork returns true whatever
            // it holds, so the cache never decides whether the network call is made.
            return mCatalogManager.getCachedPhotoReportList();
        }

        @Override
        protected OperationResult<List<PhotoReport>> getNetworkOperationResult() {
            return mCatalogManager.loadPhotoReportListFromNetwork();
        }

        /**
         * Nothing is changed after loading. The single-report loader, by contrast, sets the
         * favorite flag at this point.
         */
        @Override
        protected void onObjectLoaded(List<PhotoReport> resultObject) {
        }

    }

    /**
     * This class is non-static so that initLoader can reach getActivity() and the fragment's
     * mCatalogManager.
     */
    private class PhotoReportListLoaderCallbacks extends BaseEntityListLoaderCallbacks {

        @Override
        protected Loader<OperationResult<List<PhotoReport>>> initLoader() {
            return new PhotoReportListNetworkLoader(getActivity(), mCatalogManager);
        }

    }

}
