/*
 * Base list screen that loads a list of entities through a LoaderManager loader, shows them in a
 * ListView headed by a banner, and forwards item taps to the host activity. onAttach fetches the
 * managers from the Application, which must implement IManagerFactory, and starts the loader when
 * the subclass supplies callbacks. onLoadFinished stores the result, pushes it into the adapter,
 * reports failures as toasts and then destroys the loader. The list view and adapter are rebuilt
 * in each onCreateView, and between onViewCreated and onDestroyView the fragment listens to the
 * image manager so each successful image load redraws the list.
 */
package ru.ralvodex.myugra.base.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.banner.BannerView;
import ru.ralvodex.myugra.base.CatalogItemClickListener;
import ru.ralvodex.myugra.base.ui.ListViewWithUpButton;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.search.SearchInvokerFragment;
import ru.ralvodex.myugra.utils.Debug;
import ru.ralvodex.myugra.utils.ToastManager;

public abstract class BaseEntityListFragment<T extends BaseEntity> extends SearchInvokerFragment implements
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener,
        IImageManager.OnLoadListener {
    protected static final int BASE_ENTITY_LIST_LOADER_ID = 1;

    protected ListView mListView;
    protected BaseEntityListAdapter<T> mAdapter;
    protected ToastManager mToastManager;
    protected ICatalogManager mCatalogManager;
    protected IImageManager mImageManager;
    protected List<T> mEntitiesList;
    protected CatalogItemClickListener mCatalogItemClickListener;
    protected BannerView mBannerView;
    protected int mListViewScrollState;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException unless the host activity implements
        // CatalogItemClickListener.
        mCatalogItemClickListener = (CatalogItemClickListener) activity;
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();

        mCatalogManager = managerFactory.getCatalogManager();
        mImageManager = managerFactory.getImageManager();
        mToastManager = managerFactory.getToastManager();

        mEntitiesList = new ArrayList<>();

        LoaderManager.LoaderCallbacks<OperationResult<List<T>>> callbacks = createListLoaderCallbacks();
        // Subclasses that return null callbacks start no loader here.
        if (callbacks != null) {
            getLoaderManager().initLoader(BASE_ENTITY_LIST_LOADER_ID, null, callbacks);
        }
        // The banner outlives the view: it is built once per attach and added again as the header
        // in each onCreateView.
        mBannerView = new BannerView(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListViewWithUpButton listViewContainer = new ListViewWithUpButton(getActivity(), R.layout.base_entities_list_with_up);
        mListView = listViewContainer.getListView();
        // On older platform versions headers must be added before setAdapter, so this order
        // matters.
        mListView.addHeaderView(mBannerView);

        // Only the banner's inner view is hidden; the header row itself stays, so
        // getHeaderViewsCount, and the offset in onItemClick, stay the same.
        if (!isBannerViewShouldShow())
            mBannerView.findViewById(R.id.banner_mainView).setVisibility(View.GONE);

        mAdapter = createListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        return listViewContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister call in onDestroyView, so this registration delivers image
        // callbacks only while a list view exists.
        mImageManager.registerOnLoadListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageManager.cleanupFragmentCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageManager.unregisterOnLoadListener(this);
        mListView = null;
        mAdapter = null;
        mBannerView.destroyView();
    }

    protected abstract LoaderManager.LoaderCallbacks<OperationResult<List<T>>> createListLoaderCallbacks();

    protected abstract BaseEntityListAdapter<T> createListAdapter();

    protected abstract boolean isBannerViewShouldShow();

    public abstract class BaseEntityListLoaderCallbacks implements LoaderManager.LoaderCallbacks<OperationResult<List<T>>> {

        @Override
        public Loader<OperationResult<List<T>>> onCreateLoader(int id, Bundle args) {
            Debug.logMessage(this, "onCreateLoader");
            Loader<OperationResult<List<T>>> loader = null;
            // Only the loader id used in onAttach is served; any other id yields a null loader.
            if (id == BASE_ENTITY_LIST_LOADER_ID) {
                loader = initLoader();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<List<T>>> loader, OperationResult<List<T>> data) {
            Debug.logMessage(this, "onLoadFinished");
            // Both checks can pass for one result: a failed operation that still carries a list
            // shows that list and then the error toast.
            if (data.resultObject != null) {
                mEntitiesList = data.resultObject;
                handleLoaderFinishOk();
            }
            if (!data.isSuccess()) {
                handleLoaderError(data);
            }
            onFragmentReady();
            // Destroying the loader after delivery means the next initLoader call, in a later
            // onAttach, builds a new loader and loads again instead of getting this result back.
            getLoaderManager().destroyLoader(BASE_ENTITY_LIST_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<List<T>>> loader) {
            Debug.logMessage(this, "onLoaderReset");
        }

        protected abstract Loader<OperationResult<List<T>>> initLoader();
    }

    // Calls `updateElementsList()` and marks the fragment as ready. Override this method in sub class if needed.
    // It is called from `BaseEntityListLoaderCallbacks.onLoadFinished()` when the loader
    // returned a result list.
    protected void handleLoaderFinishOk() {
        Debug.logMessage(this, "handleLoaderFinish");
        updateElementsList();
        onFragmentReady();
    }

    // This method will be invoked for all operation error.
    // You can override this method to add your error processing logic.
    protected void handleLoaderError(OperationResult<?> result) {
        // The toast appears only when the inherited checkAuthErrorFree returns true for this
        // result.
        if (checkAuthErrorFree(result)) {
            int errorMessageId = OperationResult.getStringResourceForClientCode(result.clientCode);
            mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
        }
    }

    // This method actually fill adapter with new data
    // You should invoke this method for adapter update
    protected void updateElementsList() {
        // Appends rather than replaces: an adapter holding 3 items that gets a 5-item list shows
        // 8. The append itself runs later on the adapter's handler.
        mAdapter.addListThread(mEntitiesList);
    }

    private void updateListItems() {
        // Image callbacks can arrive when the fragment is no longer added to its activity, so the
        // refresh is skipped then.
        if (isAdded()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    // Converts the list position into the adapter position,
    // because the banner is added as a header view.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the one banner header, a tap at position 0 gives -1 and goes to the banner, while
        // position 3 gives adapter item 2.
        final int listPosition = position - mListView.getHeaderViewsCount();
        if (listPosition < 0) {
            mBannerView.onClick();
        } else if (parent.getId() == mListView.getId() && mCatalogItemClickListener != null) {
            T element = mAdapter.getItem(listPosition);
            mCatalogItemClickListener.onEntityClick(BaseEntityListFragment.this, element);
        }
    }

    // AbsListView.OnScrollListener
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    // AbsListView.OnScrollListener
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view.getId() == mListView.getId()) {
            mListViewScrollState = scrollState;
            // scrolling does not update images, so manually update all invalid views
            final int first = view.getFirstVisiblePosition();
            final int count = view.getChildCount();
            // First visible position and child count include the header row: with the banner and 5
            // items visible over a 5-item adapter, 0 + 6 > 5, so the views are redrawn even while
            // scrolling.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || first + count > mAdapter.getCount()) {
                mListView.invalidateViews();
            }

        }
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        // A failed load only logs; each successful one redraws all visible rows, not just the row
        // using that image.
        if (bitmap != null) {
            updateListItems();
        } else {
            Debug.logMessage(this, "failed to load image " + descriptor);
        }
    }
}
