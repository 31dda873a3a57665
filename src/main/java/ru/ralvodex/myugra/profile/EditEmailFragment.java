/*
 * Collects a new email address and the current password, checks them locally, and starts an
 * asynchronous email change through the shared user info manager. The fragment registers as an
 * operation listener on attach and unregisters on detach. It reacts only to the email-edit
 * operation type, turning the result into a success flag and, on failure, an error toast. Start
 * and finish events go to the parent fragment when nested, otherwise to the activity. The form
 * views exist only between onCreateView and onDestroyView.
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
import android.widget.Toast;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.utils.StringValidator;

public final class EditEmailFragment extends BaseFragment
        implements IUserInfoManager.OnOperationListener, View.OnClickListener {

    public static final String TAG = EditEmailFragment.class.getSimpleName();

    private IUserInfoManager mUserInfoManager;
    private OnEventListener mOnEventListener;
    private InputMethodManager mInputMethodManager;
    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;

    private EditText mNewEmailEditText;
    private EditText mPasswordEditText;
    private Button mChangeEmailButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // When nested inside a combining fragment, the parent receives events; when standalone,
        // the activity does. Either cast throws ClassCastException if the chosen host lacks
        // OnEventListener.
        if (getParentFragment() == null) {
            mOnEventListener = (OnEventListener) activity;
        } else {
            mOnEventListener = (OnEventListener) getParentFragment();
        }

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();

        mUserInfoManager = managerFactory.getUserInfoManager();
        // Paired with the unregister in onDetach, so the manager stops calling back into this
        // fragment once it is detached.
        mUserInfoManager.registerOnOperationListener(this);

        mInputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The plugin is looked up by id and cast to the profile plugin type. onResume reports each
        // showing of this screen to it.
        mProfileAnalyticsPlugin =
                (IProfileAnalyticsPlugin) managerFactory.getAnalyticsManager().getPluginById(
                        R.id.profile_analytics_plugin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.edit_email_layout, container, false);

        mNewEmailEditText = (EditText) fragmentView.findViewById(R.id.new_email_edit_text);
        mPasswordEditText = (EditText) fragmentView.findViewById(R.id.password_edit_text);

        mChangeEmailButton = (Button) fragmentView.findViewById(R.id.change_email_button);
        mChangeEmailButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mProfileAnalyticsPlugin.onEditEmailScreenResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared because the fragment can outlive its view, so it should not hold the old view
        // tree. The click handlers use these fields and must run only while a view exists.
        mNewEmailEditText = null;
        mPasswordEditText = null;
        mChangeEmailButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUserInfoManager.unregisterOnOperationListener(this);
    }

    // 5 is the edit email operation
    @Override
    public void onOperationStart(IUserInfoManager sender, int operationType) {
        // The manager reports every operation to all its listeners, so the type filter stops other
        // operations from firing this form's events.
        if (operationType == IUserInfoManager.OPERATION_EDIT_EMAIL) {
            mOnEventListener.onEditEmailStart(this);
        }
    }

    @Override
    public void onOperationFinish(IUserInfoManager sender, int operationType, OperationResult<Boolean> result) {
        if (operationType == IUserInfoManager.OPERATION_EDIT_EMAIL) {
            // server code 10 means the email change was accepted
            boolean serverSuccess = result.serverCode == ServerCodes.CODE_CONFIRMATION_REQUIRED;
            boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
            // Both codes must pass. A server code of CONFIRMATION_REQUIRED with a client failure
            // still counts as failure.
            boolean success = serverSuccess && clientSuccess;
            int errorMessageTextResId = 0;

            if (!success) {
                // Server codes are checked first, so when both codes are bad the server message
                // wins. For example, INVALID_CREDENTIALS gives the wrong-password toast, and any
                // unlisted server code gives service-unavailable.
                if (!serverSuccess) {
                    if (result.serverCode == ServerCodes.CODE_INVALID_CREDENTIALS) {
                        errorMessageTextResId = R.string.toast_wrong_password_error;
                    } else if (result.serverCode == ServerCodes.CODE_EMAIL_ALREADY_USED) {
                        errorMessageTextResId = R.string.toast_email_already_used;
                    } else {
                        errorMessageTextResId = R.string.toast_service_unavailable;
                    }
                } else if (!clientSuccess) {
                    errorMessageTextResId = result.getStringResourceForClientCode();
                }

                // The toast appears only when checkAuthErrorFree accepts the result. The listener
                // below is notified either way.
                if (checkAuthErrorFree(result)) {
                    mToastManager.showToast(errorMessageTextResId, Toast.LENGTH_SHORT);
                }
            }

            // Called on success and failure alike, so the listener can end its in-progress state
            // in both cases.
            mOnEventListener.onEditEmailFinish(this, success);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == mChangeEmailButton.getId()) {
            onChangeEmailButtonClick();
        }
    }

    private void onChangeEmailButtonClick() {
        // getView() is non-null here because clicks only come from this fragment's own view.
        mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        String oldEmail = mUserInfoManager.getMyUserInfo().email;
        String newEmail = mNewEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        String errorMessage = null;
        int passwordLength = password.length();

        if (!StringValidator.checkRegexp(newEmail,
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            errorMessage = getString(R.string.toast_wrong_email_error);
        } else if (newEmail.equals(oldEmail)) {
            errorMessage = getString(R.string.toast_email_same);
        } else if (passwordLength < 6) {
            errorMessage = getString(R.string.toast_short_password_error, 6);
        }

        if (errorMessage != null) {
            mToastManager.showToast(errorMessage, Toast.LENGTH_SHORT);
        } else {
            // Reached only when every check passed. The outcome arrives later through
            // onOperationStart and onOperationFinish.
            mUserInfoManager.editEmailAsync(newEmail, password);
        }
    }

    /**
     * Implemented by whichever parent fragment or activity onAttach picked.
     */
    public interface OnEventListener {

        public void onEditEmailStart(EditEmailFragment sender);

        public void onEditEmailFinish(EditEmailFragment sender, boolean success);
    }
}
