/*
 * Shows the signed-in user's fellow travel proposals and requests in a pull-to-refresh list and
 * lets the user open the profile, edit or delete them. onAttach builds the adapter and starts a
 * loader that fetches the list in the background. When a load finishes the loader is destroyed, so
 * a loader under MY_TRAVELS_LIST_LOADER_ID means a load is in progress; that drives the refresh
 * indicator and blocks duplicate refreshes. The fetched list is kept in mMyTravelsList and patched
 * in place when the travels manager reports a finished edit or delete, while a finished add
 * triggers a full reload. The edit button opens an operations dialog whose chosen action works on
 * the descriptor remembered from that tap.
 */
package ru.ralvodex.myugra.fellow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.MyFellowTravelsList;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.profile.ProfileActivity;

public class MyTravelsListFragment extends BaseFragment implements IFellowsTabsPageChild,
		MyTravelsListAdapter.IMyTravelsListAdapterListener, IImageManager.OnLoadListener,
		IFellowTravelsManager.OnOperationListener,
		SwipeRefreshLayout.OnRefreshListener, MyTravelOperationsDialogFragment.OnMyTravelOperationsDialogListener {
	public static final String TAG = MyTravelsListFragment.class.getSimpleName();
	/**
	 * Id shared by initLoader, getLoader and destroyLoader; its presence in the LoaderManager is
	 * read as loading.
	 */
	private static final int MY_TRAVELS_LIST_LOADER_ID = 2;

	private IFellowTravelsManager mFellowTravelsManager;
	private IImageManager mImageManager;
	private IFellowTravelsAnalyticsPlugin mFellowTravelsAnalyticsPlugin;

	/**
	 * Descriptor picked with the edit button and, below, whether it came from the proposals
	 * section; set in onEditButtonClick and cleared once an edit or delete has been dispatched.
	 */
	private FellowTravelDescriptor mSelectedDescriptor;
	private boolean mIsSelectedDescriptorPropose = false;
	private Bitmap mDefaultAvatarBitmap;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mTravelsListView;
	private MyTravelsListAdapter mTravelsListAdapter;
	/**
	 * Last successfully loaded list; null until the first load succeeds.
	 */
	private MyFellowTravelsList mMyTravelsList;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The Application must implement IManagerFactory, or this cast throws.
		IManagerFactory managerFactory = (IManagerFactory)activity.getApplication();
		mFellowTravelsManager = managerFactory.getFellowTravelsManager();
		// Registered here and removed in onDetach, so operation results can arrive while no view
		// exists; the handlers check getView before touching views.
		mFellowTravelsManager.registerOnOperationListener(this);
		mImageManager = managerFactory.getImageManager();
		mFellowTravelsAnalyticsPlugin = (IFellowTravelsAnalyticsPlugin)managerFactory
				.getAnalyticsManager().getPluginById(R.id.fellow_travels_analytics_plugin);

		IUserInfoManager userInfoManager = managerFactory.getUserInfoManager();
		// The adapter exists before any view so a loader result can be stored in it whenever it
		// arrives.
		mTravelsListAdapter = new MyTravelsListAdapter(getActivity(), this,
				userInfoManager.getMyUserInfo());
		// initLoader reuses a loader already running under this id instead of starting a second
		// one.
		startLoader();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		FrameLayout fragmentView = (FrameLayout)inflater.inflate(
				R.layout.fellow_my_travels_layout, container, false);

		mSwipeRefreshLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipe_refresh_layout);
		mTravelsListView = (ListView)fragmentView.findViewById(R.id.travels_list_view);
		mTravelsListView.setAdapter(mTravelsListAdapter);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onFragmentReady();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mDefaultAvatarBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_placeholder_avatar);
		// Image load callbacks live only as long as the view and are removed in onDestroyView.
		mImageManager.registerOnLoadListener(this);
		// Turns the indicator on if the load begun in onAttach is still running.
		updateLoaderState();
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
		// View references are dropped here, so later code must check getView first, as the
		// operation and loader handlers do.
		mSwipeRefreshLayout = null;
		mTravelsListView = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mFellowTravelsManager.unregisterOnOperationListener(this);
	}

	private void updateLoaderState() {
		// handleOnLoadFinished destroys the loader on every finish, so a loader with this id
		// exists only while a load is pending.
		boolean isRefreshing = getLoaderManager().getLoader(MY_TRAVELS_LIST_LOADER_ID) != null;
		setRefreshing(isRefreshing);
	}

	private void setRefreshing(boolean refreshing) {
		// Measures with its last measured size before toggling; updateLoaderState reaches this
		// from onViewCreated, before the first layout pass.
		mSwipeRefreshLayout.measure(mSwipeRefreshLayout.getMeasuredWidth(),
				mSwipeRefreshLayout.getMeasuredHeight());
		mSwipeRefreshLayout.setRefreshing(refreshing);
	}

	private void startLoader() {
		LoaderManager.LoaderCallbacks<OperationResult<MyFellowTravelsList>> loaderCallbacks
				= new MyTravelsListLoaderCallbacks();
		getLoaderManager().initLoader(MY_TRAVELS_LIST_LOADER_ID, null, loaderCallbacks);
	}

	/**
	 * Returns the cached or newly requested bitmap, falling back to the default avatar when the
	 * descriptor is null or no bitmap is available yet.
	 */
	private Bitmap loadImageBitmap(ImageDescriptor imageDescriptor) {
		Bitmap result = null;
		if (imageDescriptor != null) {
			result = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(imageDescriptor);
		}

		if (result == null) {
			result = mDefaultAvatarBitmap;
		}

		return result;
	}

	@Override
	public void onFragmentVisible() {
		mFellowTravelsAnalyticsPlugin.onMyTravelsListResume();
	}

	@Override
	public void onFinishLoad(final IImageManager sender, final ImageDescriptor descriptor,
							 final Bitmap bitmap) {
		// Any finished image load redraws the whole list so rows can pick up the new bitmap.
		mTravelsListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// A pull during a running load starts nothing; that load's finish clears the indicator.
		boolean isRefreshing = getLoaderManager().getLoader(MY_TRAVELS_LIST_LOADER_ID) != null;
		if (!isRefreshing) {
			startLoader();
		}
	}

	@Override
	public void onUserProfileClick(MyTravelsListAdapter sender, UserInfo userInfo) {
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		intent.putExtra("ru.ralvodex.myugra.intent.extra.USER_INFO", userInfo);
		startActivity(intent);
	}

	@Override
	public void onEditButtonClick(MyTravelsListAdapter sender, int position) {
		// Header rows have no edit button, so the position always points at a descriptor.
		mSelectedDescriptor = (FellowTravelDescriptor)sender.getItem(position);
		// Only ITEM_TYPE_PROPOSAL counts as a proposal; request rows give false.
		mIsSelectedDescriptorPropose = sender.getItemViewType(position) ==
				MyTravelsListAdapter.ITEM_TYPE_PROPOSAL;
		MyTravelOperationsDialogFragment operationsDialog = new MyTravelOperationsDialogFragment();
		operationsDialog.setListener(this);
		operationsDialog.show(getChildFragmentManager(), MyTravelOperationsDialogFragment.TAG);
		mFellowTravelsAnalyticsPlugin.onMyTravelsContextMenuShow();
	}

	private void deleteDescriptor() {
		if (mSelectedDescriptor != null) {
			mFellowTravelsManager.deleteFellowTravelAsync(mIsSelectedDescriptorPropose,
					mSelectedDescriptor);
			// Cleared at once, so a second dialog action does nothing until the edit button is
			// used again.
			mSelectedDescriptor = null;
			mFellowTravelsAnalyticsPlugin.onDeleteTravelMenuItemClick();
		}
	}

	private void editDescriptor() {
		if (mSelectedDescriptor != null) {
			Intent intent = new Intent(getActivity(), SingleFellowTravelActivity.class);
			// Both extras tell SingleFellowTravelActivity which travel to edit and which kind it
			// is.
			intent.putExtra("ru.ralvodex.myugra.intent.extra.PROPOSE", mIsSelectedDescriptorPropose);
			intent.putExtra("ru.ralvodex.myugra.intent.extra.TRAVEL_DESCRIPTOR", mSelectedDescriptor);
			startActivity(intent);
			mSelectedDescriptor = null;
			mFellowTravelsAnalyticsPlugin.onEditTravelMenuItemClick();
		}
	}

	@Override
	public void onEditSelected() {
		editDescriptor();
	}

	@Override
	public void onDeleteSelected() {
		deleteDescriptor();
	}

	@Override
	public void onOperationStart(final IFellowTravelsManager sender, final int operation,
								 final FellowTravelDescriptor travelDescriptor,
								 final boolean proposal) {
		// 3 = delete operation
		if (operation == IFellowTravelsManager.OPERATION_DELETE && getView() != null) {
			// onOperationFinish turns the indicator off again for the same operation.
			setRefreshing(true);
		}
	}

	@Override
	public void onOperationFinish(final IFellowTravelsManager sender, final int operation,
								  final FellowTravelDescriptor travelDescriptor,
								  final boolean proposal, final OperationResult<Boolean> result) {
		// The operation counts as a success only when both the server and the client codes are
		// CODE_OK.
		boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
		boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
		final boolean success = serverSuccess && clientSuccess;

		// operations: 1 = add, 2 = edit, 3 = delete
		if (operation == IFellowTravelsManager.OPERATION_DELETE && !success) {
			int errorMessageId = 0;
			// A server failure takes precedence: when both codes fail, the service-unavailable
			// message is chosen.
			if (!serverSuccess) {
				errorMessageId = R.string.toast_service_unavailable;
			} else if (!clientSuccess) {
				errorMessageId = result.getStringResourceForClientCode();
			}
			// The toast is shown only when checkAuthErrorFree returns true for this result.
			if (checkAuthErrorFree(result)) {
				mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
			}
		}

		if (success) {
			if (operation == IFellowTravelsManager.OPERATION_ADD) {
				// An added travel is not patched in; the whole list is reloaded, and the indicator
				// is set only while the view exists.
				startLoader();
				if (getView() != null) {
					mSwipeRefreshLayout.setRefreshing(true);
				}
			} else if (operation == IFellowTravelsManager.OPERATION_EDIT && mMyTravelsList != null) {
				// Edits and deletes patch the cached list in place; with no list loaded yet the
				// patch is skipped.
				mMyTravelsList.editTravelDescriptor(proposal, travelDescriptor);
			} else if (operation == IFellowTravelsManager.OPERATION_DELETE && mMyTravelsList != null) {
				mMyTravelsList.deleteTravelDescriptor(proposal, travelDescriptor);
			}
			// The adapter is rebuilt from mMyTravelsList after every successful operation; after
			// an add this shows the old list until the reload finishes.
			mTravelsListAdapter.setTravelsList(mMyTravelsList);
		}

		if (operation == IFellowTravelsManager.OPERATION_DELETE && getView() != null) {
			setRefreshing(false);
		}
	}

	private void handleTravelsLoaderOk(MyFellowTravelsList fresh) {
		mMyTravelsList = fresh;
		mTravelsListAdapter.setTravelsList(mMyTravelsList);
	}

	private void handleTravelsLoaderError(OperationResult<MyFellowTravelsList> result) {
		if (checkAuthErrorFree(result)) {
			int errorMessageId = OperationResult.getStringResourceForClientCode(result.clientCode);
			mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
		}
	}

	private void handleOnLoadFinished(OperationResult<MyFellowTravelsList> result) {
		// Destroyed first, so getLoader returns null in updateLoaderState and onRefresh can start
		// a new load.
		getLoaderManager().destroyLoader(MY_TRAVELS_LIST_LOADER_ID);
		if (result.isSuccess()) {
			handleTravelsLoaderOk(result.resultObject);
		} else {
			handleTravelsLoaderError(result);
		}

		// The view may be gone by the time the result arrives, while the list data is still
		// updated.
		if (getView() != null) {
			updateLoaderState();
		}
	}

	private class MyTravelsListLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<OperationResult<MyFellowTravelsList>> {
		@Override
		public Loader<OperationResult<MyFellowTravelsList>> onCreateLoader(int id, Bundle args) {
			Loader<OperationResult<MyFellowTravelsList>> loader = null;
			if (id == MY_TRAVELS_LIST_LOADER_ID) {
				// Only this fragment's id produces a loader; any other id returns null.
				loader = new MyTravelsListLoader(getActivity(), mFellowTravelsManager);
			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<OperationResult<MyFellowTravelsList>> loader, OperationResult<MyFellowTravelsList> data) {
			handleOnLoadFinished(data);
		}

		@Override
		public void onLoaderReset(Loader<OperationResult<MyFellowTravelsList>> loader) {
			//empty impl
		}
	}
}
