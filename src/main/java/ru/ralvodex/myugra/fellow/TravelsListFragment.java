/*
 * Shows one paged list of fellow travels, either proposals or requests, picked by an enum ordinal
 * in the fragment arguments. Each fetch goes through startLoader, which builds a
 * TravelsListLoaderCallbacks and a TravelsListLoader under one loader ID. handleOnLoadFinished
 * destroys that loader, so a loader existing under the ID means a fetch is in flight; the refresh
 * spinner, scroll paging and pull-to-refresh all test for this. Loaded pages are merged into
 * mTravelsList and handed to the adapter. Results from the travels manager patch or reload the
 * list, and click handlers open the create screen, a profile or a contact dialog.
 */
package ru.ralvodex.myugra.fellow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.cardscreen.ContactDialogFragment;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.profile.ProfileActivity;

/**
 * Displays list of travels
 *
 * The list's mode is passed through the fragment arguments.
 */
public class TravelsListFragment extends BaseFragment implements IFellowsTabsPageChild,
        View.OnClickListener, IFellowTravelsManager.OnOperationListener,
        IImageManager.OnLoadListener, TravelsListAdapter.ITravelsListAdapterListener,
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
        ContactDialogFragment.OnEventListener {
    /**
     * Argument key under which newArgs stores the mode ordinal that onAttach reads back.
     */
    private static final String KEY_LIST_MODE = "key_list_mode";
    /**
     * Single loader ID shared by every fetch; its presence in the LoaderManager serves as the
     * "loading" flag.
     */
    private static final int TRAVELS_LIST_LOADER_ID = 1;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mTravelsListView;
    private Button mCreateTravelButton;
    private TravelsListAdapter mTravelsListAdapter;
    private IFellowTravelsManager mFellowTravelsManager;
    private IUserInfoManager mUserInfoManager;
    private TravelsListAdapter.TravelsListMode mListMode;
    /**
     * Travels loaded so far, merged page by page; null before the first load finishes and after
     * every reload from scratch.
     */
    private FellowTravelsList mTravelsList;
    private IFellowTravelsAnalyticsPlugin mFellowTravelsAnalyticsPlugin;
    /**
     * Set when a travel is edited; onResume then does one full reload and clears it.
     */
    private boolean mNeedToRefresh;

    /**
     * Fragment tags built from the class name plus the mode name, so the two lists can be told
     * apart.
     */
    public static final String TAG_PROPOSALS = TravelsListFragment.class.getSimpleName() +
            TravelsListAdapter.TravelsListMode.PROPOSAL.toString();

    public static final String TAG_REQUESTS = TravelsListFragment.class.getSimpleName() +
            TravelsListAdapter.TravelsListMode.REQUEST.toString();

    /**
     * Stores the mode as its ordinal, and onAttach maps it back with values(), so the enum's
     * constant order is part of the saved state.
     */
    public static Bundle newArgs(TravelsListAdapter.TravelsListMode mode) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_LIST_MODE, mode.ordinal());
        return arguments;
    }

    public static TravelsListFragment newInstance(TravelsListAdapter.TravelsListMode mode) {
        TravelsListFragment f = new TravelsListFragment();
        f.setArguments(newArgs(mode));
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mNeedToRefresh = false;

        // The application object must implement IManagerFactory; the cast fails otherwise.
        IManagerFactory application = (IManagerFactory) activity.getApplication();
        mFellowTravelsManager = application.getFellowTravelsManager();
        // Registered here and unregistered in onDetach, so operation results arrive only while the
        // fragment is attached.
        mFellowTravelsManager.registerOnOperationListener(this);
        mUserInfoManager = application.getUserInfoManager();

        mFellowTravelsAnalyticsPlugin = (IFellowTravelsAnalyticsPlugin) application
                .getAnalyticsManager().getPluginById(R.id.fellow_travels_analytics_plugin);

        // getInt yields 0 when the key is absent, which selects the first enum constant.
        int listModeOrdinal = getArguments().getInt(KEY_LIST_MODE);
        mListMode = TravelsListAdapter.TravelsListMode.values()[listModeOrdinal];

        mTravelsListAdapter = new TravelsListAdapter(getActivity(), this, mListMode);

        // The first fetch starts on attach, before any view exists; bindView later reads the
        // loader's presence to show the spinner.
        startLoader(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fellow_travels_layout, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_refresh_layout);
        mTravelsListView = (ListView) fragmentView.findViewById(R.id.travels_list_view);
        mCreateTravelButton = (Button) fragmentView.findViewById(R.id.travel_create_button);

        mTravelsListView.setAdapter(mTravelsListAdapter);
        mTravelsListView.setOnScrollListener(this);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mCreateTravelButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView();
    }

    private void bindView() {
        // True while a fetch started by startLoader has not yet reached handleOnLoadFinished.
        boolean isRefreshing = getLoaderManager().getLoader(TRAVELS_LIST_LOADER_ID) != null;
        mSwipeRefreshLayout.measure(mSwipeRefreshLayout.getMeasuredWidth(),
                mSwipeRefreshLayout.getMeasuredHeight());
        mSwipeRefreshLayout.setRefreshing(isRefreshing);

        // The create button's label and background follow the list mode; any other mode leaves
        // them as inflated.
        if (mListMode == TravelsListAdapter.TravelsListMode.PROPOSAL) {
            mCreateTravelButton.setText(R.string.proposal_create_capitalized);
            mCreateTravelButton.setBackgroundResource(R.drawable.green_button);
        } else if (mListMode == TravelsListAdapter.TravelsListMode.REQUEST) {
            mCreateTravelButton.setText(R.string.request_create_capitalized);
            mCreateTravelButton.setBackgroundResource(R.drawable.light_blue_button);
        }
        mTravelsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is true here, so the negation clears it before one full reload starts.
        if (mNeedToRefresh) {
            mNeedToRefresh = !mNeedToRefresh;
            startLoader(0);
            mSwipeRefreshLayout.setRefreshing(true);
        }

    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are dropped here while the fragment may outlive them; onOperationFinish and
        // handleOnLoadFinished check getView before touching them.
        mSwipeRefreshLayout = null;
        mTravelsListView = null;
        mCreateTravelButton = null;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mFellowTravelsManager.unregisterOnOperationListener(this);
    }

    /**
     * skip is the number of travels already held. Zero means a fresh list: mTravelsList is
     * dropped, so the loader merges nothing and handleTravelsLoaderOk assigns instead of merging.
     */
    private void startLoader(int skip) {
        if (skip == 0) {
            mTravelsList = null;
        }
        boolean isProposalsMode = mListMode.equals(TravelsListAdapter.TravelsListMode.PROPOSAL);

        TravelsListLoaderCallbacks callbacks = new TravelsListLoaderCallbacks(skip, isProposalsMode);
        // initLoader reuses an existing loader with this ID, so a new fetch with a new skip only
        // starts once handleOnLoadFinished has destroyed the previous one.
        getLoaderManager().initLoader(TRAVELS_LIST_LOADER_ID, null, callbacks);
    }

    @Override
    public void onFragmentVisible() {
        mFellowTravelsAnalyticsPlugin.onTravelsListResume(mListMode == TravelsListAdapter.TravelsListMode.PROPOSAL);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No paging while a load is in flight or before any list has loaded.
        if (getLoaderManager().getLoader(TRAVELS_LIST_LOADER_ID) != null || mTravelsList == null) {
            return;
        }
        // Loads the next page once the visible end passes the last screenful and fewer travels are
        // held than the server total. Example: first 11, visible 5, total items 20 gives 16 > 15;
        // with 20 held of 50, startLoader(20) runs.
        int lastBoundaryVisibleItem = firstVisibleItem + visibleItemCount;
        int currentTotalTravels = mTravelsList.getTravelDescriptorCount();
        boolean isMoreThanListCapacity = lastBoundaryVisibleItem > totalItemCount - visibleItemCount;
        isMoreThanListCapacity = isMoreThanListCapacity && currentTotalTravels < mTravelsList.total;
        if (isMoreThanListCapacity) {
            startLoader(currentTotalTravels);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // ignore
    }

    @Override
    public void onRefresh() {
        boolean isProcessing = getLoaderManager().getLoader(TRAVELS_LIST_LOADER_ID) != null;
        if (!isProcessing) {
            startLoader(0);
        }
    }

    @Override
    public void onOperationStart(IFellowTravelsManager sender, int operation,
                                 FellowTravelDescriptor descriptor, boolean proposal) {
        // ignore
    }

    @Override
    public void onOperationFinish(IFellowTravelsManager sender, int operation,
                                  FellowTravelDescriptor descriptor, boolean proposal,
                                  OperationResult<Boolean> result) {

        // Reacts only to operations that succeeded on both server and client, for the same list
        // kind, after a first load.
        boolean isSuccessfulOperation = (result.serverCode == ServerCodes.CODE_OK) &&
                (result.clientCode == ClientCodes.CODE_OK);
        boolean listTypeMatches = proposal == (mListMode == TravelsListAdapter.TravelsListMode.PROPOSAL);
        if (isSuccessfulOperation && listTypeMatches && mTravelsList != null) {
            if (operation == IFellowTravelsManager.OPERATION_ADD) {
                // startLoader(0) nulls mTravelsList, so the check below skips the adapter update
                // and the adapter keeps the old rows until the reload arrives.
                startLoader(0);
                if(getView()!= null) {
                    // The view may be gone, and mSwipeRefreshLayout is then null.
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            } else if (operation == IFellowTravelsManager.OPERATION_EDIT) {
                // Edits are patched in place now and also trigger a full reload on the next
                // onResume.
                mTravelsList.editTravelDescriptor(descriptor);
                mNeedToRefresh = true;
            } else if (operation == IFellowTravelsManager.OPERATION_DELETE) {
                mTravelsList.deleteTravelDescriptor(descriptor);
            }
            if (mTravelsList != null) {
                mTravelsListAdapter.setTravelsList(mTravelsList);
            }
        }
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor imageDescriptor, Bitmap image) {
        mTravelsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == mCreateTravelButton.getId()) {
            onCreateTravelButtonClick();
        }
    }

    private void onCreateTravelButtonClick() {
        // Creating a travel needs the user's phone; an empty value or one PhoneNumberUtils rejects
        // as a global number only shows a toast.
        String userPhone = mUserInfoManager.getMyUserInfo().phone;
        if(TextUtils.isEmpty(userPhone)
                || !PhoneNumberUtils.isGlobalPhoneNumber(userPhone)) {
            mToastManager.showToast(R.string.toast_phone_required_for_feature, Toast.LENGTH_LONG);
        } else {
            Intent intent = new Intent(getActivity(), SingleFellowTravelActivity.class);
            // Tells the editor whether to create a proposal (true) or a request (false).
            intent.putExtra("ru.ralvodex.myugra.intent.extra.PROPOSE", mListMode == TravelsListAdapter.TravelsListMode.PROPOSAL);
            startActivity(intent);
        }
    }

    @Override
    public void onUserProfileClick(TravelsListAdapter sender, UserInfo userInfo) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.USER_INFO", userInfo);
        startActivity(intent);
    }

    @Override
    public void onCallButtonClick(TravelsListAdapter sender, String phoneNumber) {
        ArrayList<String> phoneNumbers = new ArrayList<>();
        phoneNumbers.add(phoneNumber);
        // The dialog is looked up by tag in the child manager and created only when none exists,
        // then shown.
        FragmentManager manager = getChildFragmentManager();
        ContactDialogFragment dialog = (ContactDialogFragment) manager.findFragmentByTag(ContactDialogFragment.TAG);
        if (dialog == null) {
            dialog = ContactDialogFragment.newInstance(null, phoneNumbers);
        }
        dialog.show(manager, ContactDialogFragment.TAG);
    }

    @Override
    public void onEmailClick(ContactDialogFragment sender) {
        // ignore
    }

    @Override
    public void onPhoneClick(ContactDialogFragment sender) {
        // Counts the call in analytics with the list kind.
        mFellowTravelsAnalyticsPlugin.onCallClick(mListMode == TravelsListAdapter.TravelsListMode.PROPOSAL);
    }

    /**
     * Holds the skip and mode of one fetch, so each startLoader call yields a loader configured
     * for that page.
     */
    private class TravelsListLoaderCallbacks implements LoaderManager.LoaderCallbacks<OperationResult<FellowTravelsList>> {
        private final int mSkip;
        private final boolean mProposal;

        public TravelsListLoaderCallbacks(int skip, boolean proposal) {
            mSkip = skip;
            mProposal = proposal;
        }

        @Override
        public Loader<OperationResult<FellowTravelsList>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<FellowTravelsList>> loader = null;
            if (id == TRAVELS_LIST_LOADER_ID) {
                // Other IDs get a null loader. mTravelsList is read when the loader is created,
                // and after a reload it is null.
                loader = new TravelsListLoader(getActivity(), mFellowTravelsManager, mSkip, mProposal, mTravelsList);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<FellowTravelsList>> loader,
                                   OperationResult<FellowTravelsList> fellowTravelsListOperationResult) {
            handleOnLoadFinished(fellowTravelsListOperationResult);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<FellowTravelsList>> loader) {
            // ignore
        }
    }

    private void handleOnLoadFinished(OperationResult<FellowTravelsList> result) {
        // Destroyed first, so the spinner in bindView turns off, paging and refresh are allowed
        // again, and the next initLoader builds a new loader.
        getLoaderManager().destroyLoader(TRAVELS_LIST_LOADER_ID);
        if (result.isSuccess()) {
            handleTravelsLoaderOk(result.resultObject);
        } else {
            handleTravelsLoaderError(result);
        }
        if (getView() != null) {
            bindView();
        }

    }

    /**
     * With a list already held (a later page), the fresh page is merged into it; otherwise the
     * fresh list replaces it.
     */
    private void handleTravelsLoaderOk(FellowTravelsList fresh) {
        if (mTravelsList != null) {
            mTravelsList = FellowTravelsList.merge(mTravelsList, fresh);
        } else {
            mTravelsList = fresh;
        }
        mTravelsListAdapter.setTravelsList(mTravelsList);
    }

    private void handleTravelsLoaderError(OperationResult<FellowTravelsList> result) {
        // A toast for the client error code is shown only when checkAuthErrorFree returns true.
        if (checkAuthErrorFree(result)) {
            int errorMessageId = OperationResult.getStringResourceForClientCode(result.clientCode);
            mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
        }
    }

}
