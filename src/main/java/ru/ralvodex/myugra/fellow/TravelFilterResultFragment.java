/*
 * Loads fellow-travel results matching the given mode, points and date and shows them in a list
 * with a scroll-up button. onAttach reads the search parameters from the arguments, builds the
 * adapter and starts a loader whose callbacks create TravelFilterResultLoader; when it finishes,
 * handleOnLoadFinished destroys the loader, fills the adapter or toasts an error, and tells the
 * activity whether to close. Avatars are fetched through the image manager, whose load callback
 * refreshes the list, and row taps either open a profile or show a contact dialog. The listener is
 * registered between onViewCreated and onDestroyView.
 */
package ru.ralvodex.myugra.fellow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.cardscreen.ContactDialogFragment;
import ru.ralvodex.myugra.base.ui.ListViewWithUpButton;
import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.image.IImageManager;
import ru.ralvodex.myugra.profile.ProfileActivity;

public class TravelFilterResultFragment extends BaseFragment
        implements IImageManager.OnLoadListener,
                   TravelsListAdapter.ITravelsListAdapterListener,
                   ContactDialogFragment.OnEventListener {

    public static final String TAG = TravelFilterResultFragment.class.getSimpleName();

    /**
     * Ключ для получения Propose/Request от аргументов Fragment'а.
     */
    private static final String KEY_PROPOSE = "key_propose";
    private static final String KEY_START_POINT = "key_start_point";
    private static final String KEY_DESTINATION_POINT = "key_destination_point";
    private static final String KEY_DATE = "key_departure_date";

    /**
     * Single loader id shared by startLoader, onCreateLoader and the destroy call after loading.
     */
    private static final int TRAVELS_FILTER_LIST_LOADER_ID = 1;

    private IFellowTravelsManager mFellowTravelsManager;
    private IImageManager mImageManager;
    private IFellowTravelsAnalyticsPlugin mFellowTravelsAnalyticsPlugin;

    private OnFilterLoadListener mOnFilterLoadListener;

    /**
     * Ссылка на ListView, обернутый в {@link ListViewWithUpButton}.
     */
    private ListView mTravelsListView;
    private TravelsListAdapter mTravelsListAdapter;
    /**
     * Derived from mIsPropose in onAttach; it selects the adapter's row layout mode and the
     * analytics call type.
     */
    private TravelsListAdapter.TravelsListMode mListMode;

    /**
     * Placeholder decoded in onViewCreated and used by loadImageBitmap whenever no real avatar is
     * available.
     */
    private Bitmap mDefaultAvatarBitmap;

    /**
     * Stays null until the first successful load.
     */
    private FellowTravelsList mTravelsList;
    private boolean mIsPropose;

    /**
     * The fields for search params
     */
    private String mStartPoint;
    private String mDestinationPoint;
    private DateTime mDate;

    /**
     * Создает {@link TravelFilterResultFragment}.
     *
     * @param propose true, если пользователь собирается использовать режим Propose, false иначе
     * @return созданный {@link TravelFilterResultFragment}.
     */
    public static TravelFilterResultFragment newInstance(boolean propose, String startPoint,
                                                         String destinationPoint, DateTime departureDate) {
        TravelFilterResultFragment fragment = new TravelFilterResultFragment();

        Bundle arguments = new Bundle();
        // Every search parameter goes into the arguments so a recreated fragment can rebuild the
        // same loader; the date must be Serializable, which the activity already relies on.
        arguments.putBoolean(KEY_PROPOSE, propose);
        arguments.putString(KEY_START_POINT, startPoint);
        arguments.putString(KEY_DESTINATION_POINT, destinationPoint);
        arguments.putSerializable(KEY_DATE, departureDate);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnFilterLoadListener, and the application must
        // implement IManagerFactory; otherwise the casts throw at attach time.
        mOnFilterLoadListener = (OnFilterLoadListener) activity;

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mFellowTravelsManager = managerFactory.getFellowTravelsManager();
        mImageManager = managerFactory.getImageManager();
        mFellowTravelsAnalyticsPlugin = (IFellowTravelsAnalyticsPlugin) managerFactory
            .getAnalyticsManager()
            .getPluginById(R.id.fellow_travels_analytics_plugin);

        mIsPropose = getArguments().getBoolean(KEY_PROPOSE, false);
        mListMode = mIsPropose ? TravelsListAdapter.TravelsListMode.PROPOSAL
                : TravelsListAdapter.TravelsListMode.REQUEST;
        mStartPoint = getArguments().getString(KEY_START_POINT);
        mDestinationPoint = getArguments().getString(KEY_DESTINATION_POINT);
        mDate = (DateTime) getArguments().getSerializable(KEY_DATE);

        // The adapter is created before any view exists, and onCreateView attaches it to the list.
        mTravelsListAdapter = new TravelsListAdapter(getActivity(), this, mListMode);

        // The loader starts from onAttach, before the view exists; handleOnLoadFinished touches
        // only the adapter and listener, which are both set by this point.
        startLoader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListViewWithUpButton listViewContainer = new ListViewWithUpButton(getActivity());
        mTravelsListView = listViewContainer.getListView();
        // Uses the adapter made in onAttach, so rows loaded before the view existed appear at
        // once.
        mTravelsListView.setAdapter(mTravelsListAdapter);
        return listViewContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration pairs with the unregister in onDestroyView, so image callbacks only arrive
        // while the list view is alive.
        mDefaultAvatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_placeholder_avatar);
        mImageManager.registerOnLoadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mFellowTravelsAnalyticsPlugin.onFilterResultsResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the image manager's fragment-level cache each time the fragment leaves the
        // foreground.
        mImageManager.cleanupFragmentCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageManager.unregisterOnLoadListener(this);
        mTravelsListView = null;
    }

    private void startLoader() {
        TravelFilterResultLoaderCallbacks callbacks = new TravelFilterResultLoaderCallbacks();
        // initLoader reuses a loader with this id if one already exists, and otherwise calls
        // onCreateLoader.
        getLoaderManager().initLoader(TRAVELS_FILTER_LIST_LOADER_ID, null, callbacks);
    }

    /**
     * Возвращает Bitmap, подходящий переданному ImageDescriptor'у. Если Bitmap недоступен,
     * возвращает аватар по умолчанию.
     *
     * @param imageDescriptor ImageDescriptor for the Bitmap that should be loaded (may be null)
     * @return loaded Bitmap or the default avatar Bitmap if it is not available
     */
    private Bitmap loadImageBitmap(ImageDescriptor imageDescriptor) {
        Bitmap result = null;
        if (imageDescriptor != null) {
            // The async call may return null when the image is not cached yet; the later
            // onFinishLoad callback then refreshes the rows.
            result = mImageManager.loadImageBitmapFromCacheOrNetworkAsync(imageDescriptor);
        }
        if (result == null) {
            result = mDefaultAvatarBitmap;
        }
        return result;
    }

    @Override
    public void onFinishLoad(IImageManager sender, ImageDescriptor descriptor, Bitmap bitmap) {
        // Any finished image load redraws all rows, whichever descriptor it belongs to, so each
        // row rereads its avatar.
        mTravelsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUserProfileClick(TravelsListAdapter sender, UserInfo userInfo) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.USER_INFO", userInfo);
        startActivity(intent);
    }

    @Override
    public void onCallButtonClick(TravelsListAdapter sender, String phoneNumber) {
        // The contact dialog is given only the phone number; no email is passed.
        String email = null;

        ArrayList<String> phones = new ArrayList<>();
        phones.add(phoneNumber);

        FragmentManager fm = getChildFragmentManager();
        ContactDialogFragment contactDialog =
            (ContactDialogFragment) fm.findFragmentByTag(ContactDialogFragment.TAG);
        // Reuses a dialog already attached under the tag, for example after recreation, instead of
        // building a second one.
        if (contactDialog == null) {
            contactDialog = ContactDialogFragment.newInstance(email, phones);
        }
        contactDialog.show(fm, ContactDialogFragment.TAG);
    }

    @Override
    public void onEmailClick(ContactDialogFragment sender) {
        // do nothing
    }

    @Override
    public void onPhoneClick(ContactDialogFragment sender) {
        // Reports the call with a flag that is true in proposal mode.
        mFellowTravelsAnalyticsPlugin.onCallClick(mListMode == TravelsListAdapter.TravelsListMode.PROPOSAL);
    }

    /**
     * LoaderCallbacks обработчик. Вызывается при окончании работы загрузчика списка поездок.
     *
     * @param result загруженные данные (список поездок)
     */
    private void handleOnLoadFinished(OperationResult<FellowTravelsList> result) {
        // The loader is destroyed as soon as results arrive, so initLoader in a later onAttach
        // starts a fresh search instead of redelivering cached data.
        getLoaderManager().destroyLoader(TRAVELS_FILTER_LIST_LOADER_ID);

        final boolean needFinish;
        if (result.isSuccess()) {
            handleTravelsLoaderOk(result.resultObject);
            // A successful but empty result also asks the host to finish, after the nothing-found
            // toast.
            needFinish = mTravelsList.getTravelDescriptorCount() == 0;
        } else {
            needFinish = true;
            handleTravelsLoaderError(result);
        }
        // The host always gets exactly one callback per delivered result, success or failure.
        mOnFilterLoadListener.onLoadFinish(this, needFinish);
    }

    /**
     * Вызывается в том случае, когда поездки загружены без проблем
     *
     * @param result загруженный {@link FellowTravelsList}.
     */
    private void handleTravelsLoaderOk(FellowTravelsList result) {
        mTravelsList = result;
        mTravelsListAdapter.setTravelsList(mTravelsList);
        // Zero items still replaces the adapter's list and then shows the nothing-found toast.
        if (mTravelsList.getTravelDescriptorCount() == 0) {
            mToastManager.showToast(R.string.toast_nothing_found, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Вызывается в том случае, когда загрузка поездок не удалась.
     *
     * @param result {@link OperationResult} из {@link FellowTravelsList}, упакованный в Loader
     */
    private void handleTravelsLoaderError(OperationResult<FellowTravelsList> result) {
        // An error toast is shown only when checkAuthErrorFree returns true; its mapping comes
        // from the result's client code.
        if (checkAuthErrorFree(result)) {
            @StringRes int errorMessageId = OperationResult.getStringResourceForClientCode(result.clientCode);
            mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Интерфейс обратного вызова, который необходимо реализовать всем классам, использующим
     * {@link TravelFilterResultFragment}.
     */
    public interface OnFilterLoadListener {
        /**
         * Вызывается в том случае, когда {@link TravelFilterResultFragment} закончил загрузку данных.
         *
         * @param sender  {@link TravelFilterResultFragment}, который инициировал событие
         * @param needFinish true, если после закачки данных нужно закрыть fragment/activity
         */
        void onLoadFinish(TravelFilterResultFragment sender, boolean needFinish);
    }

    /**
     * Реализация {@link LoaderManager.LoaderCallbacks} для работы с загрузчиками. Когда
     * загрузка финиширует, вызывает {@link #handleOnLoadFinished}.
     */
    private class TravelFilterResultLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<OperationResult<FellowTravelsList>> {
        @Override
        public Loader<OperationResult<FellowTravelsList>> onCreateLoader(int id, Bundle args) {
            Loader<OperationResult<FellowTravelsList>> loader = null;
            // Only the one known id yields a loader; any other id returns null.
            if (id == TRAVELS_FILTER_LIST_LOADER_ID) {
                // The loader captures the current field values, so parameters change only with a
                // new loader.
                loader = new TravelFilterResultLoader(getActivity(), mFellowTravelsManager,
                    mIsPropose, mStartPoint, mDestinationPoint, mDate);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<OperationResult<FellowTravelsList>> loader,
                                   OperationResult<FellowTravelsList> data) {
            handleOnLoadFinished(data);
        }

        @Override
        public void onLoaderReset(Loader<OperationResult<FellowTravelsList>> loader) {
            // do nothing here
        }
    }
}
