/*
 * Shows the reviews of one catalog entity in a paged, pull-to-refresh list and forwards profile,
 * image and write-review clicks to the host activity. All loading goes through one loader ID.
 * onAttach requests the first page with skip 0. Scrolling near the end requests a page whose skip
 * is the number of reviews already held, and a swipe restarts from 0. Each finished load destroys
 * its loader, so "a loader exists" is the in-progress flag read by bindView, onScroll and
 * onRefresh. The accumulated ReviewUserList is shared by the fragment and the adapter, and
 * bindView copies it into the views whenever both the list and the view exist.
 */
package ru.ralvodex.myugra.review;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ReviewUserList;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.profile.IUserInfoManager;

/**
 * A Fragment class with the main Review list screen logic
 */
public final class EntityReviewUserListFragment extends BaseFragment
        implements ReviewUserListAdapter.IReviewUserListAdapterListener, View.OnClickListener, AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * The host activity must implement this; onAttach casts the activity to it, so any other
     * activity fails there with ClassCastException.
     */
    public interface OnReviewEventListener {
        void onUserProfileClick(EntityReviewUserListFragment sender, UserInfo userInfo);

        void onImageClickListener(EntityReviewUserListFragment sender, ImageDescriptor imageDescriptor);

        void onWriteReviewButtonClick(EntityReviewUserListFragment sender, ReviewUserList reviewUserList);
    }

    public static final String TAG = EntityReviewUserListFragment.class.getSimpleName();

    /**
     * Every page and refresh reuses this ID, so at most one review load is active at a time.
     */
    private static final int ENTITY_REVIEW_USER_LIST_LOADER_ID = 1;

    private final static String ENTITY_KEY = "entity";

    private OnReviewEventListener mOnEventListener;

    /**
     * Stays null until the first successful load; whether it is null decides if a load error is
     * fatal and if onFragmentReady still has to run.
     */
    private @Nullable ReviewUserList mReviewUserList;
    private ReviewUserListAdapter mReviewUserListAdapter;

    private IReviewManager mReviewManager;
    private ICatalogManager mCatalogManager;
    private IUserInfoManager mUserInfoManager;

    private BaseEntity mBaseEntity;

    /**
     * Set in onCreateView and cleared in onDestroyView, so they are null whenever the fragment has
     * no view; code that can run outside the view lifecycle checks them first.
     */
    @Nullable private TextView mReviewSummaryTextView;
    @Nullable private TextView mReviewRelationTextView;
    @Nullable private SwipeRefreshLayout mSwipeRefreshLayout;
    @Nullable private ListView mReviewListView;
    @Nullable private Button mWriteReviewButton;

    private IReviewAnalyticsPlugin mReviewAnalyticsPlugin;
    /**
     * Deepest scroll position already reported to analytics; it is reset to 0 for each new view,
     * so only new depths are sent.
     */
    private int mAnalyticsLastVisibleItem;

    public static EntityReviewUserListFragment newInstance(BaseEntity entity) {
        final EntityReviewUserListFragment fragment = new EntityReviewUserListFragment();

        final Bundle args = new Bundle();
        args.putParcelable(ENTITY_KEY, entity);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mOnEventListener = (OnReviewEventListener) activity;

        // The Application must implement IManagerFactory; every manager and the analytics plugin
        // come from it.
        final IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();

        mReviewManager = managerFactory.getReviewManager();
        mCatalogManager = managerFactory.getCatalogManager();
        mUserInfoManager = managerFactory.getUserInfoManager();
        mBaseEntity = getArguments().getParcelable(ENTITY_KEY);
        mReviewAnalyticsPlugin = (IReviewAnalyticsPlugin) managerFactory.getAnalyticsManager()
                .getPluginById(IReviewAnalyticsPlugin.ID);

        // Created once per attach and kept across view recreation, so a recreated ListView gets
        // the rows already loaded.
        mReviewUserListAdapter = new ReviewUserListAdapter(getActivity(), this);

        // The first page is requested before any view exists; the result is held in
        // mReviewUserList and bound in onViewCreated if it arrives first.
        final EntityReviewUserListLoaderCallbacks reviewUserListCallbacks = new EntityReviewUserListLoaderCallbacks(0);
        getLoaderManager().initLoader(ENTITY_REVIEW_USER_LIST_LOADER_ID, null, reviewUserListCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.review_list_layout, container, false);

        mReviewSummaryTextView = (TextView) fragmentView.findViewById(R.id.review_summary_text_view);
        mReviewRelationTextView = (TextView) fragmentView.findViewById(R.id.review_relation_text_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_refresh_layout);
        mReviewListView = (ListView) fragmentView.findViewById(R.id.review_list_view);
        mWriteReviewButton = (Button) fragmentView.findViewById(R.id.write_review_button);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mReviewListView.setAdapter(mReviewUserListAdapter);
        mReviewListView.setOnScrollListener(this);
        mWriteReviewButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When reviews arrived before this view was created, bind them now; otherwise
        // handleReviewLoaderOk binds them on arrival.
        if (mReviewUserList != null) {
            bindView();
        }

        mAnalyticsLastVisibleItem = 0;
    }

    /**
     * Requires the view fields and mReviewUserList to be non-null, and both callers check this.
     * The spinner stays on only while a loader exists, and after a load handleOnLoadFinished has
     * already destroyed it.
     */
    private void bindView() {

        final boolean loaderIsRunning = getLoaderManager().getLoader(ENTITY_REVIEW_USER_LIST_LOADER_ID) != null;

        mSwipeRefreshLayout.setRefreshing(loaderIsRunning);
        final String reviewSummary = getString(R.string.reviews_summary, mReviewUserList.total);
        mReviewSummaryTextView.setText(reviewSummary);
        mReviewRelationTextView.setText(mBaseEntity.title.toUpperCase(Locale.US));

        // Guests get no write-review button; every other auth type shows it.
        boolean isGuest = mUserInfoManager.getAuthType() == IUserInfoManager.AuthType.GUEST;
        mWriteReviewButton.setVisibility(isGuest ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();

        mReviewAnalyticsPlugin.onReviewListScreenResume(mBaseEntity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The fragment can outlive its view, so the destroyed hierarchy is released here while the
        // adapter and loaded list are kept.
        mReviewSummaryTextView = null;
        mReviewRelationTextView = null;
        mSwipeRefreshLayout = null;
        mReviewListView = null;
        mWriteReviewButton = null;
    }

    /**
     * Adapter callbacks are relayed to the activity with this fragment as the sender.
     */
    @Override
    public void onUserProfileClick(ReviewUserListAdapter sender, UserInfo userInfo) {
        mOnEventListener.onUserProfileClick(this, userInfo);
    }

    @Override
    public void onImageClickListener(ReviewUserListAdapter sender, ImageDescriptor imageDescriptor) {
        mOnEventListener.onImageClickListener(this, imageDescriptor);
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();

        if (viewId == mWriteReviewButton.getId()) {
            mOnEventListener.onWriteReviewButtonClick(this, mReviewUserList);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // While a load is in flight, paging is skipped. Otherwise two pages could be requested,
        // and initLoader on an existing ID would reuse that loader instead of creating one with
        // the new skip.
        final boolean loaderIsRunning = getLoaderManager().getLoader(ENTITY_REVIEW_USER_LIST_LOADER_ID) != null;
        if (!loaderIsRunning) {
            final int lastVisibleItem = firstVisibleItem + visibleItemCount;

            if (mReviewUserList != null) {

                // The next page starts right after the reviews already held.
                final int skip = mReviewUserList.getReviewCount();

                // More is loaded when the last visible row is within one screen of the end and the
                // total is not reached. Example: first 15, visible 5 and 20 rows give 20 > 15.
                // With 20 of 50 reviews held, a loader with skip 20 starts; with 50 of 50, nothing
                // loads.
                final boolean needLoadMore = lastVisibleItem > totalItemCount - visibleItemCount && skip < mReviewUserList.total;

                if (needLoadMore) {
                    final EntityReviewUserListLoaderCallbacks reviewUserListCallbacks = new EntityReviewUserListLoaderCallbacks(skip);
                    getLoaderManager().initLoader(ENTITY_REVIEW_USER_LIST_LOADER_ID, null, reviewUserListCallbacks);
                }

            }
        }

        //analytics
        final int updatedLastVisibleItem = firstVisibleItem + visibleItemCount + 1;
        // Reports only when the user reaches a deeper position than before in this view, so
        // scrolling back up sends nothing. For example, first 0 and visible 6 report 7 once.
        if (updatedLastVisibleItem > mAnalyticsLastVisibleItem) {
            mAnalyticsLastVisibleItem = updatedLastVisibleItem;
            mReviewAnalyticsPlugin.onReviewListScroll(mAnalyticsLastVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // a stub
    }

    @Override
    public void onRefresh() {
        // A swipe during a page or refresh load is ignored; that load's completion turns the
        // spinner off through bindView or the error path.
        final boolean loaderIsRunning = getLoaderManager().getLoader(ENTITY_REVIEW_USER_LIST_LOADER_ID) != null;
        if (!loaderIsRunning) {
            forceRefresh();
        }
    }

    /**
     * Force the review list refresh.<br/>
     * Note, that this method do nothing if refresh is already in progress.
     */
    public void forceRefresh() {
        // This method can be called while no view exists, so the spinner is shown only if the
        // layout is there.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        // Restarts at skip 0; the current list is still handed to the loader, which merges it with
        // the fetched page.
        final EntityReviewUserListLoaderCallbacks reviewUserListCallbacks = new EntityReviewUserListLoaderCallbacks(0);
        getLoaderManager().initLoader(ENTITY_REVIEW_USER_LIST_LOADER_ID, null, reviewUserListCallbacks);
    }

    private void handleOnLoadFinished(OperationResult<ReviewUserList> result) {
        // Destroying the loader first marks loading as finished for the presence checks and lets
        // the next initLoader build a fresh loader with its own skip.
        getLoaderManager().destroyLoader(ENTITY_REVIEW_USER_LIST_LOADER_ID);

        if (result.isSuccess()) {
            handleReviewLoaderOk(result.resultObject);
        } else {
            handleReviewLoaderError(result);
        }
    }

    private void handleReviewLoaderOk(ReviewUserList theReviewUserList) {
        if (mReviewUserList == null) {

            // There are no remembered reviews yet.
            // Upon loading for the first time show the whole UI and hide the progress indicator view.
            onFragmentReady();
        }

        // The loader already merged the earlier reviews into this result, so it replaces the held
        // list instead of being appended.
        mReviewUserList = theReviewUserList;
        mReviewUserListAdapter.setReviewUserList(mReviewUserList);

        // A load can finish while no view exists; the data is then bound later in onViewCreated.
        if (getView() != null) {
            bindView();
        }
    }

    private void handleReviewLoaderError(OperationResult<ReviewUserList> result) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // checkAuthErrorFree comes from BaseFragment; the toast and the fatal-state check run only
        // when it returns true.
        if (checkAuthErrorFree(result)) {
            // show Toast with an error message here
            final int errorMessage = OperationResult.getStringResourceForClientCode(result.clientCode);
            mToastManager.showToast(errorMessage, Toast.LENGTH_SHORT);

            if (mReviewUserList == null) {
                // force Fatal-state in case of the first-time load error
                onUnrecoverableError();
            }
        }
    }

    /**
     * Each instance fixes the skip for one load; passing a new instance to initLoader is how the
     * page offset reaches the loader.
     */
    private class EntityReviewUserListLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<OperationResult<ReviewUserList>> {

        private final int mSkip;

        public EntityReviewUserListLoaderCallbacks(int skip) {
            mSkip = skip;
        }

        @Override
        public Loader<OperationResult<ReviewUserList>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<ReviewUserList>> loader = null;

            // Any other ID yields a null loader.
            if (id == ENTITY_REVIEW_USER_LIST_LOADER_ID) {
                loader = new EntityReviewUserListLoader(
                        getActivity(),
                        mReviewManager,
                        mCatalogManager, mBaseEntity,
                        mSkip,
                        mReviewUserList
                );
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<ReviewUserList>> loader,
                                   OperationResult<ReviewUserList> result) {
            handleOnLoadFinished(result);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<ReviewUserList>> loader) {
            // a stub
        }
    }
}
