/*
 * Shows the authorization options screen, where the user can sign in with Facebook or VKontakte,
 * open registration or login, or reveal and use guest login. Register and login clicks go to the
 * host activity. Social and guest logins go to the user info manager, whose operation callbacks
 * drive the progress indicator and the error toasts. Both social SDKs must see every lifecycle
 * step, so the lifecycle methods forward to VKUIHelper or the Facebook UiLifecycleHelper. The
 * manager listener lives from onAttach to onDetach; the button fields are valid only between
 * onCreateView and onDestroyView.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

import java.util.Arrays;
import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.utils.AppUtils;

public final class ProfileOptionFragment extends BaseFragment
        implements IUserInfoManager.OnOperationListener, View.OnClickListener {

    public static final String TAG = ProfileOptionFragment.class.getSimpleName();

    private static final String VK_APP_ID = "VK_APP_ID_PLACEHOLDER";
    private static final String[] sFacebookReadScope = new String[]{"email"};
    private static final String[] sVkScope = new String[]{"photos"};

    // Operation codes of IUserInfoManager whose progress this screen shows
    private static final List<Integer> sInterestingOperations = Arrays.asList(3, 13, 12);

    /**
     * Implemented by the host activity, which onAttach casts to this type. A host that does not
     * implement it fails there with a ClassCastException.
     */
    public interface OnEventListener {
        void onRegisterButtonClick(ProfileOptionFragment sender);
        void onLoginButtonClick(ProfileOptionFragment sender);
    }

    private IUserInfoManager mUserInfoManager;
    private OnEventListener mOnEventListener;

    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;

    private LoginButton mFacebookButton;
    private Button mVkontakteButton;
    private Button mRegisterButton;
    private Button mLoginButton;
    private Button mShowMoreButton;
    private Button mGuestAuthButton;

    private UiLifecycleHelper mFacebookUiHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application must implement IManagerFactory and the activity must implement
        // OnEventListener, or these casts throw. The listener is registered before any view
        // exists, so operation callbacks can arrive at any point until onDetach unregisters it.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mOnEventListener = (OnEventListener) activity;
        mUserInfoManager = managerFactory.getUserInfoManager();
        mUserInfoManager.registerOnOperationListener(this);
        // The plugin is looked up by resource id, and the cast assumes that whatever is registered
        // under that id implements IProfileAnalyticsPlugin.
        mProfileAnalyticsPlugin = (IProfileAnalyticsPlugin) managerFactory
                .getAnalyticsManager().getPluginById(R.id.profile_analytics_plugin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The VK SDK is initialized with this fragment's listener on every create, so token
        // callbacks reach VKSdkListenerImpl. The Facebook helper created below is used by every
        // later lifecycle method, so it has to exist before onResume, onPause and the rest run.
        VKUIHelper.onCreate(getActivity());
        VKSdk.initialize(new VKSdkListenerImpl(), VK_APP_ID);
        mFacebookUiHelper = new UiLifecycleHelper(getActivity(), new FacebookSdkListener());
        mFacebookUiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.profile_option_layout, container, false);
        mFacebookButton = (LoginButton)
                fragmentView.findViewById(R.id.facebook_login_button);
        mVkontakteButton = (Button) fragmentView.findViewById(R.id.vk_login_button);
        mRegisterButton = (Button) fragmentView.findViewById(R.id.register_button);
        mLoginButton = (Button) fragmentView.findViewById(R.id.login_button);
        mShowMoreButton = (Button) fragmentView.findViewById(R.id.show_more_button);
        mGuestAuthButton = (Button) fragmentView.findViewById(R.id.guest_button);

        mFacebookButton.setOnClickListener(this);
        // Binding the login button to this fragment sends the Facebook login result to this
        // fragment's onActivityResult, which passes it on to the Facebook helper.
        mFacebookButton.setFragment(this);
        mFacebookButton.setReadPermissions(sFacebookReadScope);
        mVkontakteButton.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        mShowMoreButton.setOnClickListener(this);
        mGuestAuthButton.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        VKUIHelper.onResume(getActivity());
        mFacebookUiHelper.onResume();
        // Every resume counts as a view of the main authorization screen, including returns from
        // the other screens.
        mProfileAnalyticsPlugin.onMainScreenResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFacebookUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFacebookUiHelper.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mFacebookButton = null;
        mVkontakteButton = null;
        mRegisterButton = null;
        mLoginButton = null;
        mGuestAuthButton = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        mFacebookUiHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(getActivity());
        mFacebookUiHelper.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUserInfoManager.unregisterOnOperationListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only Facebook results are handled here. VK results reach VKUIHelper only when the host
        // calls handleOnActivityResult.
        mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public entry through which the host activity passes VK authorization results, because
     * onActivityResult does not forward them to the VK helper.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        VKUIHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onOperationStart(IUserInfoManager sender, int operation) {
        // Progress is shown only for operations in the list; other manager operations run without
        // visual feedback on this screen.
        if (sInterestingOperations.contains(operation)) onOperationStart(true);
    }

    @Override
    public void onOperationFinish(IUserInfoManager sender, int operation,
                                  OperationResult<Boolean> result) {
        // An operation counts as successful only when both the server code and the client code are
        // OK; either one failing makes it a failure.
        boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
        boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
        boolean success = serverSuccess && clientSuccess;
        if (!success) {
            // Toasts are shown only for failed guest and social-service logins; other failed
            // operations only end the progress below. A server error takes precedence over a
            // client error. For example, when the server code is OK but the client code is not,
            // the text comes from the result's client-code string resource.
            if (operation == IUserInfoManager.OPERATION_GUEST || operation == IUserInfoManager.OPERATION_SOCIAL_SERVICE_LOGIN) {
                int messageId = 0;
                if (!serverSuccess) {
                    if (result.serverCode == 3) {
                        messageId = R.string.toast_email_not_confirmed;
                    } else if (result.serverCode == ServerCodes.CODE_EMAIL_ALREADY_USED) {
                        messageId = R.string.toast_email_already_used;
                    } else if (result.serverCode == ServerCodes.CODE_PASSWORD_DO_NOT_MATCH) {
                        messageId = R.string.toast_passwords_do_not_match_error;
                    } else {
                        messageId = R.string.toast_service_unavailable;
                    }
                } else if (!clientSuccess) {
                    messageId = result.getStringResourceForClientCode();
                }
                // The toast appears only when checkAuthErrorFree returns true for this result;
                // otherwise the failure passes without a message here.
                if (checkAuthErrorFree(result)) {
                    mToastManager.showToast(messageId, Toast.LENGTH_SHORT);
                }
            }
        } else { // NOTE Операция завершилась успешно
            // After a successful social login the active Facebook session is closed and its token
            // cleared, so the Facebook token is not kept once the server login has gone through.
            if (operation == IUserInfoManager.OPERATION_SOCIAL_SERVICE_LOGIN) {
                Session activeFacebookSession = Session.getActiveSession();
                if (activeFacebookSession != null) activeFacebookSession.closeAndClearTokenInformation();
            }
        }
        // Progress ends for every listed operation, whether it succeeded or failed, which pairs
        // with the start in onOperationStart.
        if (sInterestingOperations.contains(operation)) {
            onOperationFinish(success, false);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Dispatch compares the clicked view's id with the button fields, so it relies on those
        // fields being set, which holds only while the view exists.
        if (viewId == mFacebookButton.getId()) {
            onFacebookButtonClick();
        } else if (viewId == mVkontakteButton.getId()) {
            onVkButtonClick();
        } else if (viewId == mRegisterButton.getId()) {
            mOnEventListener.onRegisterButtonClick(this);
        } else if (viewId == mLoginButton.getId()) {
            mOnEventListener.onLoginButtonClick(this);
        } else if (viewId == mShowMoreButton.getId()) {
            onShowMoreButtonClick();
        } else if (viewId == mGuestAuthButton.getId()) {
            // Guest login is keyed by the device id; its result arrives later through
            // onOperationFinish.
            mUserInfoManager.guestLoginAsync(AppUtils.getDeviceId(getActivity()));
        }
    }

    private void onFacebookButtonClick() {
        // NOTE При нажатии на стандартную кнопку Facebook.
        // Далее, сработает ее стандартный обработчик, который вызовет метод onSessionStateChange.
        mProfileAnalyticsPlugin.onMainScreenFacebookButtonClick();
    }

    private void onVkButtonClick() {
        // Authorization continues asynchronously. The token arrives through VKSdkListenerImpl,
        // which then starts the server login.
        VKSdk.authorize(sVkScope, true, false);
        mProfileAnalyticsPlugin.onMainScreenVkButtonClick();
    }

    private void onShowMoreButtonClick() {
        // The swap is one way: nothing in this class hides the guest button again until the view
        // is inflated anew from the layout.
        mShowMoreButton.setVisibility(View.GONE);
        mGuestAuthButton.setVisibility(View.VISIBLE);
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only an opened session starts the server login; opening or closed states and any
        // exception passed in are ignored. Closing the session after a successful login changes
        // its state again, but that closed state falls through here without a second login.
        if (state.isOpened()) {
            session.getAccessToken();
            String deviceId = AppUtils.getDeviceId(getActivity());
            mUserInfoManager.loginByFacebookAsync(session, deviceId);
        }
    }

    private class FacebookSdkListener implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    }

    /**
     * New, accepted and renewed tokens all lead to the same server login. An expired token
     * restarts authorization with the same scope, a captcha request shows the SDK's captcha
     * dialog, and a denial is ignored.
     */
    private class VKSdkListenerImpl extends VKSdkListener {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sVkScope, true, false);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            // Do nothing
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            loginByVk(newToken);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            loginByVk(token);
        }

        @Override
        public void onRenewAccessToken(VKAccessToken token) {
            loginByVk(token);
        }

        private void loginByVk(VKAccessToken token) {
            // The server login is identified by the device id; completion is reported back through
            // onOperationFinish.
            String deviceId = AppUtils.getDeviceId(getActivity());
            mUserInfoManager.loginByVkAsync(deviceId);
        }
    }
}
