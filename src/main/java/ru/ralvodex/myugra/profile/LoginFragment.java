/*
 * Collects an email and password, checks them locally, and asks the user-info manager to log in
 * with them and the device id. The manager's start and finish callbacks for the login operation
 * are passed to the base-class overloads, and failures are turned into toasts and analytics
 * events. The listener is registered in onAttach and unregistered in onDetach, and view references
 * are dropped in onDestroyView. The forgot-password click is forwarded to the host activity, which
 * must implement OnEventListener.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.StringValidator;

/**
 * Fragment, which used {@link IUserInfoManager}
 * to login user to server.
 *
 */

public final class LoginFragment extends BaseFragment
        implements View.OnClickListener, IUserInfoManager.OnOperationListener {

    //region Constants===========================================================================
    public static final String TAG = LoginFragment.class.getSimpleName();

    //endregion

    //region Lifecycle===========================================================================
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnEventListener, otherwise this cast throws
        // ClassCastException while the fragment attaches.
        mOnEventListener = (OnEventListener) activity;

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();
        mUserInfoManager = managerFactory.getUserInfoManager();
        // Paired with the unregister call in onDetach, so login callbacks arrive only while the
        // fragment is attached.
        mUserInfoManager.registerOnOperationListener(this);

        // Used only to hide the soft keyboard before the login request is made.
        mInputMethodManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mProfileAnalyticsPlugin = (IProfileAnalyticsPlugin)
                managerFactory.getAnalyticsManager()
                        .getPluginById(R.id.profile_analytics_plugin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(
                R.layout.email_login_layout,
                container,
                false
        );
        // A TextView acts as the forgot-password button; its clicks go to onClick like the real
        // button.
        mForgotPasswordButton = (TextView) fragmentView.findViewById(R.id.forgot_password_button);

        mEmailEditText = (EditText) fragmentView.findViewById(R.id.email_edit_text);
        mPasswordEditText = (EditText) fragmentView.findViewById(R.id.password_edit_text);

        mLoginButton = (Button) fragmentView.findViewById(R.id.login_button);

        mForgotPasswordButton.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, not just on the first display.
        mProfileAnalyticsPlugin.onLoginScreenResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view references once the view is gone; the manager callbacks do not use
        // them.
        mForgotPasswordButton = null;
        mEmailEditText = null;
        mPasswordEditText = null;
        mLoginButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUserInfoManager.unregisterOnOperationListener(this);
    }
    //endregion

    //region Events Handlers=====================================================================
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Dispatches by view id; clicks from any other view are ignored.
        if (viewId == mForgotPasswordButton.getId()) {
            mOnEventListener.onForgotPasswordButtonClick(this);
        } else if (viewId == mLoginButton.getId()) {
            onLoginButtonClick();
        }
    }

    @Override
    public void onOperationStart(IUserInfoManager sender, int operation) {
        // 3 is the login operation
        if (operation == IUserInfoManager.OPERATION_LOGIN) {
            // Only the login operation is passed on; the manager's other operations are ignored
            // here.
            onOperationStart(true);
        }
    }

    @Override
    public void onOperationFinish(IUserInfoManager sender, int operation,
                                  OperationResult<Boolean> result) {
        if (operation == IUserInfoManager.OPERATION_LOGIN) {
            // Here a code of zero counts as success for both the server and the client code.
            boolean serverSuccess = 0 == result.serverCode;
            boolean clientSuccess = 0 == result.clientCode;
            boolean success = serverSuccess && clientSuccess;

            if (!success) {
                int errorMessageId = 0;
                if (!serverSuccess) {
                    // Each of the two known server errors shows its own toast and also logs an
                    // analytics event; for example, CODE_INVALID_CREDENTIALS gives the wrong
                    // email/password message.
                    if (result.serverCode == ServerCodes.CODE_INVALID_CREDENTIALS) {
                        errorMessageId = R.string.toast_wrong_email_password_pair_error;
                        mProfileAnalyticsPlugin.onLoginWrongEmailPasswordPairError();
                    } else if (result.serverCode == ServerCodes.CODE_EMAIL_NOT_CONFIRMED) {
                        errorMessageId = R.string.toast_email_not_confirmed;
                        mProfileAnalyticsPlugin.onLoginEmailNotConfirmedError();
                    } else {
                        // Any other failing server code shows the service-unavailable message,
                        // with no analytics event.
                        errorMessageId = R.string.toast_service_unavailable;
                    }

                } else if (!clientSuccess) {
                    // Reached only when the server code is zero and the client code is not.
                    errorMessageId = result.getStringResourceForClientCode();
                }
                // The toast is shown only when checkAuthErrorFree returns true.
                if (checkAuthErrorFree(result)) {
                    mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
                }
            }

            // Called for every finished login, whether or not a toast was shown.
            onOperationFinish(success, true);
        }
    }

    //endregion

    //region Private=============================================================================
    private void onLoginButtonClick() {
        // Hides the keyboard through the fragment view's window token, so the view must still
        // exist when the button is clicked.
        mInputMethodManager.hideSoftInputFromWindow(
                getView().getWindowToken(),
                0
        );

        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String errorMessage = null;
        int passwordLength = password.length();
        if (!StringValidator.checkRegexp(email,
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            errorMessage = getString(R.string.toast_wrong_email_error);
        } else if (passwordLength < 6) {
            // Passwords shorter than 6 characters are rejected, with 6 formatted into the message;
            // for example, "abc12" has length 5 and gets this toast.
            errorMessage = getString(
                    R.string.toast_short_password_error,
                    6
            );
        } else if (StringValidator.checkSpace(password)) {
            // A password for which checkSpace returns true is rejected with the generic
            // input-error toast.
            errorMessage = getString(R.string.toast_errorInput);
        }

        // The checks run in order (email, length, spaces), and only the first failure is shown; no
        // request is sent while any check fails.
        if (errorMessage != null) {
            mToastManager.showToast(errorMessage, Toast.LENGTH_SHORT);
        } else {
            // The device id is sent along with the credentials on each login attempt.
            String deviceId = AppUtils.getDeviceId(getActivity());
            mUserInfoManager.loginAsync(email, password, deviceId);
        }
    }

    //endregion

    //region Members=============================================================================
    private OnEventListener mOnEventListener;

    private IUserInfoManager mUserInfoManager;
    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;
    private InputMethodManager mInputMethodManager;

    private TextView mForgotPasswordButton;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;

    //endregion

    //region Nested Types========================================================================

    /**
     * Listener, which provides callback
     * for some user actions.
     * 
     */
    
    public interface OnEventListener {

        /**
         * Called when the user taps the forgot-password text.
         */
        void onForgotPasswordButtonClick(LoginFragment sender);
        
    }

    //endregion
}
