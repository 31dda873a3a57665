/*
 * Loads the events of one year through a loader, shows events in a non-scrolling list, and hands
 * the loaded list and item clicks to its listener. The listener is the parent fragment when nested
 * and otherwise the activity. The year starts as the current one and changes only through
 * startEventsListLoader, which replaces the loader so that a new year is fetched. After a
 * successful load the list is not redrawn here; the listener decides what to show by calling
 * updateElementsList. Image load callbacks redraw the rows while the fragment is added.
 */
package ru.ralvodex.myugra.events;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.list.BaseEntityListAdapter;
import ru.ralvodex.myugra.base.ui.NonScrollListView;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.PublicationList;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.utils.CalendarHelper;
import ru.ralvodex.myugra.utils.Debug;

public class EventsListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
                                                                IImageManager.OnLoadListener {

    public static final String TAG = EventsListFragment.class.getSimpleName();

    /**
     * The only loader id used here; each load destroys and recreates the loader under it.
     */
    private static final int EVENTS_LIST_OPTIONAL_LOADER_ID = 1;

    private OnEventListener mOnEventListener;
    private List<Publication> mEntitiesList;
    private BaseEntityListAdapter<Publication> mAdapter;

    private NonScrollListView mListView;
    private FrameLayout mViewContainer;
    private ProgressBar mProgressBar;

    private ICatalogManager mCatalogManager;
    private IImageManager mImageManager;

    /**
     * Year of the last requested load, read by the parent to decide whether a reload is needed.
     */
    private int mCurrentYear;

    public EventsListFragment() {}

    public interface OnEventListener {
        void onLoadFinish(EventsListFragment sender, List<Publication> publications);
        void onPublicationClick(EventsListFragment sender, Publication publication);
    }

    private class EventsListLoaderCallbacks implements LoaderManager.LoaderCallbacks<OperationResult<PublicationList>> {
        /**
         * Each callbacks object is bound to one year and builds its loader for that year.
         */
        private int mLoaderYear;

        public EventsListLoaderCallbacks(int year) {
            mLoaderYear = year;
        }

        @Override
        public Loader<OperationResult<PublicationList>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<PublicationList>> loader = null;
            // Other ids get no loader.
            if (id == EVENTS_LIST_OPTIONAL_LOADER_ID) {
                loader = new EventsListOptionalLoader(getActivity(), mCatalogManager, mLoaderYear);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<PublicationList>> loader, OperationResult<PublicationList> data) {
            // Publications are taken whenever a result object is present, even on failure; with no
            // object the previous list stays.
            PublicationList events = data.resultObject;
            if (events != null) {
                mEntitiesList = events.getPublicationsList();
            }
            if (data.isSuccess()) {
                handleLoaderFinishOk();
            } else {
                handleLoaderError(data);
            }
            // Destroying the loader after each result means a later initLoader creates a new
            // loader instead of redelivering this result.
            getLoaderManager().destroyLoader(EVENTS_LIST_OPTIONAL_LOADER_ID);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<PublicationList>> loader) {}
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Whichever of the parent fragment or the activity is chosen must implement
        // OnEventListener, or the cast throws.
        if (getParentFragment() == null) {
            mOnEventListener = (OnEventListener) activity;
        } else {
            mOnEventListener = (OnEventListener) getParentFragment();
        }

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mCatalogManager = managerFactory.getCatalogManager();
        mImageManager = managerFactory.getImageManager();

        mEntitiesList = new ArrayList<Publication>();

        // The first load is for the current calendar year.
        DateTime today = CalendarHelper.convertDateToDateTime(new Date(), false);
        mCurrentYear = today.getYear();

        getLoaderManager().initLoader(EVENTS_LIST_OPTIONAL_LOADER_ID,
                null, new EventsListLoaderCallbacks(mCurrentYear));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_fragment_progress_top, container, false);

        mViewContainer = (FrameLayout) view.findViewById(R.id.content_container);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        mListView = (NonScrollListView)inflater.inflate(R.layout.simple_listview_nonscroll,
            mViewContainer, false);
        // The divider is drawn from a color resource and is one pixel high.
        mListView.setDivider(getResources().getDrawable(R.color.simple_list_divider_color));
        mListView.setDividerHeight(1);
        mAdapter = new BaseEntityListAdapter<Publication>();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mViewContainer.addView(mListView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so image callbacks reach this
        // fragment only while it has a view.
        mImageManager.registerOnLoadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // These references stay null until onCreateView runs again.
        mViewContainer = null;
        mProgressBar = null;
        mListView = null;
        mAdapter = null;
    }

    private void updateElementsList() {
        mAdapter.setElementsList(mEntitiesList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the progress bar until the new result arrives. An existing loader is destroyed first
     * because initLoader on a live id reuses that loader, which still holds the old year; a new
     * callbacks object with the new year then builds a fresh one.
     */
    public void startEventsListLoader(int year) {
        showProgressBar();
        LoaderManager loaderManager = getLoaderManager();
        Loader<Object> loader = loaderManager.getLoader(EVENTS_LIST_OPTIONAL_LOADER_ID);
        if (loader != null) {
            loaderManager.destroyLoader(EVENTS_LIST_OPTIONAL_LOADER_ID);
        }
        mCurrentYear = year;
        loaderManager.initLoader(EVENTS_LIST_OPTIONAL_LOADER_ID, null, new EventsListLoaderCallbacks(year));
    }

    public void updateElementsList(@Nullable List<Publication> events) {
        // The list is copied, so later changes to the caller's list do not reach the adapter; null
        // gives an empty list.
        mEntitiesList = (events == null) ? new ArrayList<Publication>() : new ArrayList<Publication>(events);
        updateElementsList();
    }

    public int getCurrentYear() {
        return mCurrentYear;
    }

    protected void handleLoaderFinishOk() {
        Debug.logMessage(this, "handleLoaderFinish");
        hideProgressBar();
        // The listener receives the same list object this fragment holds.
        mOnEventListener.onLoadFinish(this, mEntitiesList);
    }

    protected void handleLoaderError(OperationResult<PublicationList> result) {
        hideProgressBar();
        // A toast is shown only when checkAuthErrorFree returns true; the message comes from the
        // result's client code.
        if (checkAuthErrorFree(result)) {
            int errorMessageId = OperationResult.getStringResourceForClientCode(result.clientCode);
            mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
        }
    }

    protected void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mViewContainer.setVisibility(View.GONE);
    }

    protected void hideProgressBar() {
        mViewContainer.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    private void updateListItems() {
        // Image callbacks can arrive after the fragment is detached, so redrawing is skipped then.
        if (isAdded()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from this fragment's own list view are handled.
        if (parent.getId() == mListView.getId()) {
            Publication item = mAdapter.getItem(position);
            mOnEventListener.onPublicationClick(this, item);
        }
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        updateListItems();
    }
}
