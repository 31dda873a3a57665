/*
 * Shows the settings screen: the cache size with a confirm-to-clear dialog, three toggles saved
 * through the settings manager, and a logout or authorize entry. onAttach takes the managers from
 * the application and registers the fragment for user-operation and cache-clear callbacks.
 * onCreateView reads those managers, so it depends on onAttach having run first, and onDetach
 * removes both registrations. Logout start and finish are passed on to the host activity.
 */
package ru.ralvodex.myugra.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.cache.ICacheManager;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.profile.IUserInfoManager;

public final class SettingsFragment extends BaseFragment implements IUserInfoManager.OnOperationListener,
        ICacheManager.ClearCacheListener, View.OnClickListener {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    private ViewGroup mClearCacheLayout;
    private TextView mCacheSizeTextView;
    private ToggleButton mGeolocationButton;
    private ToggleButton mGcmNotificationButton;
    private ToggleButton mNotificationVibrationButton;
    private TextView mLogoutTextView;

    private OnLogoutListener mOnLogoutListener;
    private IUserInfoManager mUserInfoManager;
    private ICacheManager mCacheManager;
    private ISettingsManager mSettingsManager;
    private ISettingsAnalyticsPlugin mSettingsAnalyticsPlugin;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnLogoutListener and its Application must implement
        // IManagerFactory, or these casts throw ClassCastException.
        mOnLogoutListener = (OnLogoutListener) activity;
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mUserInfoManager = managerFactory.getUserInfoManager();
        mUserInfoManager.registerOnOperationListener(this);
        mCacheManager = managerFactory.getCacheManager();
        mCacheManager.registerClearCacheListener(this);
        mSettingsManager = managerFactory.getSettingsManager();
        // Whatever plugin is registered under this ID must implement ISettingsAnalyticsPlugin, or
        // the cast fails.
        mSettingsAnalyticsPlugin = (ISettingsAnalyticsPlugin) managerFactory.getAnalyticsManager().
                getPluginById(ISettingsAnalyticsPlugin.ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        mClearCacheLayout = (ViewGroup) view.findViewById(R.id.clear_cache_layout);
        mCacheSizeTextView = (TextView) view.findViewById(R.id.cache_size_text_view);
        mGeolocationButton = (ToggleButton) view.findViewById(R.id.geolocations_button);
        mGcmNotificationButton = (ToggleButton) view.findViewById(R.id.gcm_notification_button);
        mNotificationVibrationButton = (ToggleButton) view.findViewById(R.id.notification_vibration_button);
        mLogoutTextView = (TextView) view.findViewById(R.id.logout_text_view);

        mClearCacheLayout.setOnClickListener(this);
        mGeolocationButton.setOnClickListener(this);
        mGcmNotificationButton.setOnClickListener(this);
        mNotificationVibrationButton.setOnClickListener(this);
        mLogoutTextView.setOnClickListener(this);

        // The size is read on the calling thread each time the view is built and formatted into
        // the string resource's placeholder as a float.
        float cacheSize = mCacheManager.getCacheDirSizeInMegabytes();
        String strCacheSize = getString(R.string.clear_cache_size_unformatted, cacheSize);
        mCacheSizeTextView.setText(strCacheSize);
        // setChecked fires no OnClickListener, so filling in the stored states here writes nothing
        // back to the settings.
        mGeolocationButton.setChecked(mSettingsManager.isGeolocationEnabled());
        mGcmNotificationButton.setChecked(mSettingsManager.isGcmNotificationEnabled());
        mNotificationVibrationButton.setChecked(mSettingsManager.isNotificationVibrationEnabled());
        // Guests see the authorize label, but a click on this view still calls logoutAsync.
        mLogoutTextView.setText(mUserInfoManager.getAuthType() == IUserInfoManager.AuthType.GUEST ?
                R.string.authorize : R.string.logout);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mSettingsAnalyticsPlugin.onSettingsScreenResume();
    }

    @Override
    public void onDestroyView() {
        // Drops view references so the old view hierarchy can be collected while the fragment
        // itself lives on.
        super.onDestroyView();
        mClearCacheLayout = null;
        mCacheSizeTextView = null;
        mGeolocationButton = null;
        mLogoutTextView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this point no logout or cache callbacks reach the fragment, so mOnLogoutListener
        // is not called once the activity has detached.
        mCacheManager.unregisterClearCacheListener(this);
        mUserInfoManager.unregisterOnOperationListener(this);
    }

    /**
     * Only the logout operation is passed to the activity, and other user operations are ignored
     * here and in onOperationFinish.
     */
    @Override
    public void onOperationStart(IUserInfoManager sender, int operation) {
        // 11 is the logout operation
        if (operation == IUserInfoManager.OPERATION_LOGOUT) {
            mOnLogoutListener.onLogoutStart(this);
        }
    }

    @Override
    public void onOperationFinish(IUserInfoManager sender, int operation,
                                  OperationResult<Boolean> result) {
        if (operation == IUserInfoManager.OPERATION_LOGOUT) {
            // Success needs both codes to be OK: a server OK with a client error, or the reverse,
            // reports false.
            boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
            boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
            boolean success = serverSuccess && clientSuccess;
            mOnLogoutListener.onLogoutFinish(this, success);
        }
    }

    @Override
    public void onCacheClearStart(ICacheManager sender) {

    }

    @Override
    public void onCacheClearFinish(ICacheManager sender) {
        // Clearing can finish after the view is destroyed, and then getView is null and the text
        // view reference may already be gone, so the update is skipped.
        if (getView() != null) {
            float cacheSize = mCacheManager.getCacheDirSizeInMegabytes();
            String strCacheSize = getString(R.string.clear_cache_size_unformatted, cacheSize);
            mCacheSizeTextView.setText(strCacheSize);
        }
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        // Views are matched by ID rather than by identity, which relies on the five views having
        // distinct IDs in the layout.
        if (viewId == mLogoutTextView.getId()) {
            mUserInfoManager.logoutAsync();
        } else if (viewId == mClearCacheLayout.getId()) {
            onClearCacheButtonClick();
        } else if (viewId == mGeolocationButton.getId()) {
            // Geolocation is saved but, unlike the other two toggles, not reported to analytics.
            mSettingsManager.setGeolocationEnabled(mGeolocationButton.isChecked());
        } else if (viewId == mGcmNotificationButton.getId()) {
            onGcmNotificationButtonClick();
        } else if (viewId == mNotificationVibrationButton.getId()) {
            onNotificationVibrationButtonClick();
        }
    }

    private void onClearCacheButtonClick() {
        // The dialog event is tracked before the dialog is built, so it counts every opening,
        // whether confirmed or cancelled.
        mSettingsAnalyticsPlugin.onClearCacheDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.clear_cache)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Clearing runs asynchronously, and the shown size changes only later in
                       // onCacheClearFinish.
                       mCacheManager.clearCacheDirAsync();
                       mSettingsAnalyticsPlugin.onClearCacheClick();
                   }
               }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       mSettingsAnalyticsPlugin.onClearCacheCancel();
                       dialog.dismiss();
                   }
               });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onGcmNotificationButtonClick() {
        // isChecked already holds the new state, because a ToggleButton flips itself before its
        // click listener runs.
        boolean enabled = mGcmNotificationButton.isChecked();
        mSettingsManager.setGcmNotificationEnabled(enabled);
        mSettingsAnalyticsPlugin.onGcmNotificationEnabled(enabled);
    }

    private void onNotificationVibrationButtonClick() {
        boolean enabled = mNotificationVibrationButton.isChecked();
        mSettingsManager.setNotificationVibrationEnabled(enabled);
        mSettingsAnalyticsPlugin.onNotificationVibrationEnabled(enabled);
    }

    /**
     * Implemented by the host activity; finish carries true only when both the server and the
     * client code are OK.
     */
    public interface OnLogoutListener {

        void onLogoutStart(SettingsFragment fragment);

        void onLogoutFinish(SettingsFragment fragment, boolean success);
    }
}
