/*
 * Shows the categories of one city, chosen by the id in its arguments, under a banner header. A
 * loader started on attach prepares the catalog through the catalog manager. When it finishes, the
 * loader is destroyed and the city is looked up. The banner is then pointed at that city, the
 * adapter is filled and the search base class is told the fragment is ready. Taps on the header go
 * to the banner, and taps on rows go to the host activity as category clicks.
 */
package ru.ralvodex.myugra.catalog.categories;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.banner.BannerView;
import ru.ralvodex.myugra.base.CatalogItemClickListener;
import ru.ralvodex.myugra.base.CatalogPreparatorLoader;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.CatalogHierarchy;
import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.search.ISearchManager;
import ru.ralvodex.myugra.search.SearchInvokerFragment;

/**
 * In this fragment user may choose a category of the city and click on it
 */
public final class CityFragment extends SearchInvokerFragment
        implements AdapterView.OnItemClickListener {

    public static final String TAG = CityFragment.class.getSimpleName();

    private static final String KEY_CITY_ID = "key_city_id";

    private static final int CATALOG_PREPARATOR_LOADER_ID = 1;

    public static CityFragment newInstance(String cityId) {
        CityFragment fragment = new CityFragment();
        fragment.setArguments(newArgs(cityId));
        return fragment;
    }

    /**
     * The city id travels in the arguments bundle, so it survives the fragment being recreated;
     * onCatalogReady reads it back.
     */
    public static Bundle newArgs(String cityId) {
        Bundle args = new Bundle();
        args.putString(KEY_CITY_ID, cityId);
        return args;
    }

    //region: Fields
    private CatalogItemClickListener mCatalogItemClickListener;
    private ICatalogManager mCatalogManager;
    private CategoriesListAdapter mAdapter;
    private ListView mListView;

    private City mCity;
    private BannerView mBannerView;

    //endregion

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CatalogItemClickListener and its application
        // IManagerFactory, or these casts throw ClassCastException.
        mCatalogItemClickListener = (CatalogItemClickListener) activity;
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mCatalogManager = managerFactory.getCatalogManager();
        mAdapter = new CategoriesListAdapter();
        // The loader starts here, before any view exists, yet onCatalogReady uses the banner made
        // in onCreateView, so the view must exist by the time the load finishes.
        getLoaderManager().
                initLoader(CATALOG_PREPARATOR_LOADER_ID, null, new CatalogPreparatorLoaderCallbacks());
        setHasOptionsMenu(true);
        mCatalogHierarchy = new CatalogHierarchy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mListView = (ListView) inflater.inflate(R.layout.simple_listview, container, false);

        mBannerView = new BannerView(getActivity());
        // The banner is added as a header before setAdapter, which shifts every row position by
        // the header count.
        mListView.addHeaderView(mBannerView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCatalogAnalyticsPlugin.onCityScreenResume();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBannerView.destroyView();
        // Only the list is dropped with the view; mAdapter outlives it and is set on the new list
        // in the next onCreateView.
        mListView = null;
    }

    @Override
    protected ISearchManager.SearchSource getSearchSource() {
        return ISearchManager.SearchSource.CATALOG;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the header: with the single banner header, position 0 gives -1 and
        // goes to the banner, while position 3 gives category index 2.
        int calculatedPosition = position - mListView.getHeaderViewsCount();

        if(calculatedPosition < 0 ) {
            mBannerView.onClick();

        } else {
            if (parent.getId() == mListView.getId()) {
                Category category = mAdapter.getItem(calculatedPosition);
                mCatalogItemClickListener.onCategoryClick(this, category);
            }
        }

    }

    private void onCatalogReady() {
        String cityId = getArguments().getString(KEY_CITY_ID);
        mCity = mCatalogManager.getCityPack().findCityById(cityId);

        mBannerView.setCategoryId(mCity.id,
                BannerView.TypeBanner.CITY);

        mAdapter.setCategories(mCity.copyCategoriesList());

        onFragmentReady();
    }

    private class CatalogPreparatorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            Loader<Boolean> loader = null;
            // Only the preparation loader id is known; any other id yields null.
            if (id == CATALOG_PREPARATOR_LOADER_ID) {
                loader = new CatalogPreparatorLoader(getActivity(), mCatalogManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
            // The loader is destroyed first, so it is not kept and will not deliver again; the
            // Boolean result itself is ignored.
            getLoaderManager().destroyLoader(CATALOG_PREPARATOR_LOADER_ID);
            onCatalogReady();
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }
}
