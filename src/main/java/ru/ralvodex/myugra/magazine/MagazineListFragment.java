/*
 * Sets up the generic entity list screen for magazine issues: it reports screen resumes to
 * analytics, turns the banner on, uses a plain list adapter, sets the search source to magazines
 * and supplies loader callbacks. Those callbacks build a loader that reads the cached magazine
 * list from the catalog manager and, because it always asks for network loading, also requests a
 * fresh list through the same manager.
 */
package ru.ralvodex.myugra.magazine;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.List;

import ru.ralvodex.myugra.base.BaseOptionalLoader;
import ru.ralvodex.myugra.base.list.BaseEntityListAdapter;
import ru.ralvodex.myugra.base.list.BaseEntityListFragment;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.search.ISearchManager;

public class MagazineListFragment extends BaseEntityListFragment<MagazineIssue> {

    public static final String TAG = MagazineListFragment.class.getSimpleName();

    @Override
    public void onResume() {
        super.onResume();
        // The analytics hook fires on every resume, not only the first showing.
        mCatalogAnalyticsPlugin.onMagazineIssueListScreenResume();
    }

    @Override
    protected boolean isBannerViewShouldShow() {
        // show banner on entity list fragment
        return true;
    }

    @Override
    protected BaseEntityListAdapter<MagazineIssue> createListAdapter() {
        return new BaseEntityListAdapter<MagazineIssue>();
    }

    @Override
    protected ISearchManager.SearchSource getSearchSource() {
        return ISearchManager.SearchSource.MAGAZINES;
    }

    @Override
    protected LoaderManager.LoaderCallbacks<OperationResult<List<MagazineIssue>>> createListLoaderCallbacks() {
        return new MagazineListLoaderCallbacks();
    }

    private class MagazineListLoaderCallbacks extends BaseEntityListLoaderCallbacks {

        @Override
        protected Loader<OperationResult<List<MagazineIssue>>> initLoader() {
            return new MagazineListNetworkLoader(getActivity(), mCatalogManager);
        }
    }

    /**
     * Static, so it holds no reference to the fragment; the catalog manager is passed in instead.
     */
    private static class MagazineListNetworkLoader extends BaseOptionalLoader<List<MagazineIssue>> {

        private final ICatalogManager mCatalogManager;

        public MagazineListNetworkLoader(Context context, ICatalogManager catalogManager) {
            super(context);
            mCatalogManager = catalogManager;
        }

        @Override
        protected boolean needToLoadFromNetwork(List<MagazineIssue> cachedObject) {
            // always refresh magazine list from network (reload)
            return true;
        }

        @Override
        protected List<MagazineIssue> getCachedObject() {
            return mCatalogManager.getCachedMagazineList();
        }

        @Override
        protected void onObjectLoaded(List<MagazineIssue> resultObject) {
            // nothing to do here
        }

        @Override
        protected OperationResult<List<MagazineIssue>> getNetworkOperationResult() {
            return mCatalogManager.loadMagazinesFromNetwork();
        }
    }
}
