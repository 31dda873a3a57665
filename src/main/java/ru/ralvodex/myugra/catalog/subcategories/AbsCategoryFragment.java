/*
 * Shows the children of one catalog category as a list with a banner header, leaving subclasses to
 * choose which category to show and which adapter draws the rows. On attach it gets the catalog
 * manager from the application, takes the host activity as the click listener, builds the adapter,
 * and starts a loader that prepares the catalog. When the loader finishes, onCatalogReady asks the
 * subclass for the category, fills the banner, title and adapter, and reports the screen to
 * analytics if the fragment is already resumed. Taps on list rows go to the activity's listener,
 * and a tap on the header goes to the banner.
 */
package ru.ralvodex.myugra.catalog.subcategories;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.banner.BannerView;
import ru.ralvodex.myugra.base.CatalogItemClickListener;
import ru.ralvodex.myugra.base.CatalogPreparatorLoader;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.CatalogHierarchy;
import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.SubCategory;
import ru.ralvodex.myugra.search.ISearchManager;
import ru.ralvodex.myugra.search.SearchInvokerFragment;

/**
 * Базовый фрагмент-контроллер для отображения дочерних
 * элементов категории. Использует ListView в кчеестве UI
 */
public abstract class AbsCategoryFragment extends SearchInvokerFragment
        implements AdapterView.OnItemClickListener {


    /**
     * Hosting activities use this as the fragment manager tag, so an existing instance can be
     * found again after recreation.
     */
    public static final String TAG = AbsCategoryFragment.class.getSimpleName();

    /**
     * The only loader id the callbacks below handle; onCreateLoader returns null for any other id.
     */
    private static final int CATALOG_PREPARATOR_LOADER_ID = 1;



    /**
     * Set in onAttach and read by subclasses in extractCategory, so extraction must happen after
     * attach.
     */
    protected ICatalogManager mCatalogManager;
    private CatalogItemClickListener mCatalogItemClickListener;

    private ListView mListView;
    private BannerView mBannerView;
    private SubCategoriesListAdapter mAdapter;

    private Category mCategory;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        // Both casts throw ClassCastException if the application does not implement
        // IManagerFactory or the host activity does not implement CatalogItemClickListener.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mCatalogManager = managerFactory.getCatalogManager();

        mCatalogItemClickListener = (CatalogItemClickListener) activity;

        // The adapter is created before onCreateView runs, so the list gets a non-null adapter,
        // and the adapter keeps its data when the view is rebuilt.
        mAdapter = createSubCategoriesListAdapter();

        // initLoader reuses an existing loader with this id if there is one; otherwise it creates
        // one through CatalogPreparatorLoaderCallbacks.onCreateLoader.
        getLoaderManager().initLoader(CATALOG_PREPARATOR_LOADER_ID, null, new CatalogPreparatorLoaderCallbacks());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = (ListView) inflater.inflate(R.layout.simple_listview, container, false);
        mBannerView = new BannerView(getActivity());
        // As a header the banner takes list position 0 and shifts every row down by one;
        // onItemClick undoes this shift.
        mListView.addHeaderView(mBannerView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is reported here only once the category has loaded. If loading ends after
        // resume, onCatalogReady reports it instead, so each resume is reported once.
        if (mCategory != null) mCatalogAnalyticsPlugin.onCategoryScreenResume(mCatalogHierarchy);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBannerView.destroyView();

        mListView = null;
    }

    @Override
    protected ISearchManager.SearchSource getSearchSource() {
        return ISearchManager.SearchSource.CATALOG;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list position to an adapter position. With the single banner header, a tap
        // at list position 0 becomes -1 and the first row becomes 0.
        position -= mListView.getHeaderViewsCount();
        if (position < 0) {
            mBannerView.onClick();

        } else {
            // Rows are handled only when the event comes from this fragment's own list.
            if (parent.getId() == mListView.getId()) {
                SubCategory subCategory = mAdapter.getItem(position);
                mCatalogItemClickListener.onSubCategoryClick(this, subCategory);
            }
        }
    }


    /**
     * @return идентификатор родительской категории
     */
    public String getCategoryParentId() {
        // Valid only after onCatalogReady has found a category; before that mCategory is null.
        return mCategory.parentId;
    }


    private void onCatalogReady() {
        // The loader's Boolean result is not checked, so the category is looked up whatever the
        // preparation returned.
        mCategory = extractCategory();
        // If extractCategory returns null, the banner, title and list stay as they are, but
        // onFragmentReady is still called.
        if (mCategory != null) {
            mBannerView.setCategoryId(mCategory.id, BannerView.TypeBanner.CATEGORY);
            mCatalogHierarchy = CatalogHierarchy.fromCategory(mCategory);
            getActivity().setTitle(mCategory.name);
            List<SubCategory> subCategories = mCategory.copySubCategoriesList();
            // setSubCategories copies this list into the adapter's own list and triggers a redraw.
            mAdapter.setSubCategories(subCategories);
        }
        onFragmentReady();
        // Covers the case where the catalog becomes ready while the fragment is already resumed,
        // because onResume ran earlier while mCategory was still null.
        if (isResumed() && mCategory != null) mCatalogAnalyticsPlugin.onCategoryScreenResume(mCatalogHierarchy);
    }

    /**
     * Вытаскивает из принятых аргументов запрашиваемую категорию
     * @return категорию, которая была запрошена для презентации в данном фрагменте
     */
    protected abstract Category extractCategory();

    /**
     * Создает объект для отображения коллекции дочерних категорий
     * @return адаптер для списка
     */
    protected abstract SubCategoriesListAdapter createSubCategoriesListAdapter();



    private class CatalogPreparatorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {


        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            Loader<Boolean> loader = null;
            if (id == CATALOG_PREPARATOR_LOADER_ID) {
                loader = new CatalogPreparatorLoader(getActivity(), mCatalogManager);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            // The loader is destroyed so it does not deliver a result again; the next onAttach
            // starts a fresh one.
            getLoaderManager().destroyLoader(CATALOG_PREPARATOR_LOADER_ID);
            onCatalogReady();
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }

}
