/*
 * Shows the cards of one subcategory, whose id travels in the fragment arguments under a private
 * key. On attach it starts a loader that delivers an OperationResult of cards. When the loader
 * finishes, a returned list becomes the entity list, and the subcategory is looked up in the city
 * pack to set the banner, catalog hierarchy and title. Failures are then reported, and the loader
 * is destroyed. The resolved subcategory is kept in a field, so the analytics report happens
 * whether loading ends before or after the fragment resumes.
 */
package ru.ralvodex.myugra.catalog.cards;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.AdapterView;

import java.util.List;

import ru.ralvodex.myugra.banner.BannerView;
import ru.ralvodex.myugra.base.CatalogPreparatorLoader;
import ru.ralvodex.myugra.base.list.BaseEntityListAdapter;
import ru.ralvodex.myugra.base.list.BaseEntityListFragment;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.CatalogHierarchy;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.search.ISearchManager;

public final class CardsListFragment extends BaseEntityListFragment<Card>
        implements AdapterView.OnItemClickListener {

    @Override
    protected BaseEntityListAdapter<Card> createListAdapter() {
        return new CardsListAdapter();
    }

    @Override
    protected LoaderManager.LoaderCallbacks<OperationResult<List<Card>>> createListLoaderCallbacks() {
        return null;
    }

    @Override
    protected ISearchManager.SearchSource getSearchSource() {
        return ISearchManager.SearchSource.CATALOG;
    }

    private class CatalogPreparatorLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<Boolean> {
        @Override
        public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
            Loader<Boolean> loader = null;
            if (i == CATALOG_PREPARATOR_LOADER_ID) {
                loader = new CatalogPreparatorLoader(getActivity(), mCatalogManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean aBoolean) {
            getLoaderManager().destroyLoader(CATALOG_PREPARATOR_LOADER_ID);
            onCatalogReady();
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // initLoader reuses an existing loader with the same id rather than creating a second one.
        // Starting it here begins loading before the view exists.
        getLoaderManager().initLoader(CARDS_LOADER_ID, null, new LoadCardsLoaderCallback());
    }

    private class LoadCardsLoaderCallback implements LoaderManager.LoaderCallbacks<OperationResult<List<Card>>> {

        @Override
        public Loader<OperationResult<List<Card>>> onCreateLoader(int id, Bundle bundle) {
            // The id comes from the bundle built by newInstance and newArgs.
            String subCategoryId = getArguments().getString(KEY_SUBCATEGORY_ID);
            Loader<OperationResult<List<Card>>> loader = null;
            // This callback builds a loader only for CARDS_LOADER_ID and returns null for any
            // other id.
            if (id == CARDS_LOADER_ID) {
                loader = new CardsLoader(getActivity(), mCatalogManager, subCategoryId);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<List<Card>>> loader, OperationResult<List<Card>> operationResult) {
            // Data and error handling are two separate checks, not if/else. A result that carries
            // a list and also reports failure therefore still shows the cards and still has its
            // error handled.
            if (operationResult.resultObject != null) {
                mEntitiesList = operationResult.resultObject;
                onCatalogReady();
            }
            if (!operationResult.isSuccess()) {
                handleLoaderError(operationResult);
            }
            // Runs on every outcome, after the data and error branches.
            onFragmentReady();
            // Destroying the loader after delivery keeps the LoaderManager from redelivering this
            // result. It also lets a later initLoader with id 1 build a fresh CardsLoader.
            getLoaderManager().destroyLoader(CARDS_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<List<Card>>> loader) {
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // mSubCategory is set only in onCatalogReady, so nothing is reported here before the first
        // load has finished.
        if (mSubCategory != null) {
            mCatalogAnalyticsPlugin.onSubCategoryScreenResume(mCatalogHierarchy);
        }
    }

    /**
     * Resolves the subcategory from the city pack by the argument id, then pushes it into the
     * banner, the hierarchy and the activity title before telling the base class that loading
     * succeeded. The city pack must already hold that id, because the result is used without a
     * null check.
     */
    private void onCatalogReady() {
        String subCategoryId = getArguments().getString(KEY_SUBCATEGORY_ID);
        mSubCategory = mCatalogManager.getCityPack().getSubCategoryById(subCategoryId);
        mBannerView.setCategoryId(mSubCategory.id, BannerView.TypeBanner.SUBCATEGORY);
        mCatalogHierarchy = CatalogHierarchy.fromSubCategory(mSubCategory, mCatalogManager.getCityPack());
        getActivity().setTitle(mSubCategory.getName());
        handleLoaderFinishOk();
        // If loading ends while the fragment is already resumed, onResume ran while the
        // subcategory was still null. The analytics call is therefore made here instead.
        if (isResumed()) {
            mCatalogAnalyticsPlugin.onSubCategoryScreenResume(mCatalogHierarchy);
        }
    }

    public static CardsListFragment newInstance(String subCategoryId) {
        CardsListFragment fragment = new CardsListFragment();
        Bundle args = newArgs(subCategoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the argument bundle on its own, using the private key that onCreateLoader and
     * onCatalogReady read back.
     */
    public static Bundle newArgs(String subCategoryId) {
        Bundle args = new Bundle();
        args.putString(KEY_SUBCATEGORY_ID, subCategoryId);
        return args;
    }

    @Override
    protected boolean isBannerViewShouldShow() {
        return true;
    }

    private SubCategory mSubCategory;

    public static final String TAG = CardsListFragment.class.getSimpleName();
    private static final String KEY_SUBCATEGORY_ID = "key_subcategory_id";
    /**
     * Loader ids distinguish loaders within this fragment's LoaderManager. Each callback class
     * builds a loader only for its own id.
     */
    private static final int CATALOG_PREPARATOR_LOADER_ID = 10;
    private static final int CARDS_LOADER_ID = 1;
}
