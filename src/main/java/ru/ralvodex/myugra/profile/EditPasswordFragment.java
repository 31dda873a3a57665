/*
 * Lets the user change the password by entering the old one and the new one twice, checks the
 * input locally, and starts an asynchronous change through the shared user info manager. The
 * fragment listens to the manager between onAttach and onDetach and reacts only to the
 * password-edit operation type. It shows a toast for success or for the failure reason, and passes
 * a success flag to the activity. While the user types, a shared text watcher marks the
 * confirmation field when the two new passwords match and are long enough. Events always go to the
 * activity, even when the fragment is nested.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public final class EditPasswordFragment extends BaseFragment
        implements IUserInfoManager.OnOperationListener, View.OnClickListener {

    public static final String TAG = EditPasswordFragment.class.getSimpleName();

    private IUserInfoManager mUserInfoManager;
    private OnEventListener mOnEventListener;
    private InputMethodManager mInputMethodManager;
    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;

    private EditText mOldPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmNewPasswordEditText;
    private Button mChangePasswordButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is always the activity. The cast throws ClassCastException if the activity
        // lacks OnEventListener.
        mOnEventListener = (OnEventListener) activity;

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();

        mUserInfoManager = managerFactory.getUserInfoManager();
        // Paired with the unregister in onDetach, so the manager stops calling this fragment once
        // it is detached.
        mUserInfoManager.registerOnOperationListener(this);

        mInputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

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
        View fragmentView = inflater.inflate(R.layout.edit_password_layout, container, false);

        mOldPasswordEditText = (EditText) fragmentView.findViewById(R.id.old_password_edit_text);
        mNewPasswordEditText = (EditText) fragmentView.findViewById(R.id.new_password_edit_text);
        mConfirmNewPasswordEditText =
                (EditText) fragmentView.findViewById(R.id.confirm_new_password_edit_text);

        mChangePasswordButton = (Button) fragmentView.findViewById(R.id.change_password_button);
        mChangePasswordButton.setOnClickListener(this);

        // One watcher instance serves both fields because it rereads both on every change, so
        // editing either field updates the mark.
        TextWatcher textWatcher = new PasswordTextWatcher();
        mNewPasswordEditText.addTextChangedListener(textWatcher);
        mConfirmNewPasswordEditText.addTextChangedListener(textWatcher);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports each return of this screen to the foreground to the analytics plugin.
        mProfileAnalyticsPlugin.onEditPasswordScreenResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared because the fragment can outlive its view. The watcher and click handler read
        // these fields, so they must run only while the view exists.
        mOldPasswordEditText = null;
        mNewPasswordEditText = null;
        mConfirmNewPasswordEditText = null;
        mChangePasswordButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUserInfoManager.unregisterOnOperationListener(this);
    }

    // 7 is the edit password operation
    @Override
    public void onOperationStart(IUserInfoManager sender, int operationType) {
        // The manager sends every operation to all its listeners, so only the password-edit type
        // is handled here.
        if (operationType == IUserInfoManager.OPERATION_EDIT_PASSWORD) {
            mOnEventListener.onEditPasswordStart(this);
        }
    }

    @Override
    public void onOperationFinish(IUserInfoManager sender, int operationType, OperationResult<Boolean> result) {
        if (operationType == IUserInfoManager.OPERATION_EDIT_PASSWORD) {
            // Unlike the email form, success here means the plain OK server code, and both the
            // server and client codes must pass.
            boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
            boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
            boolean success = serverSuccess && clientSuccess;
            int errorMessageTextResId = 0;

            // A toast is chosen for success as well, so one message follows each finished
            // operation whenever checkAuthErrorFree allows it.
            if (success) {
                errorMessageTextResId = R.string.toast_edit_password_success;
            } else if (!serverSuccess) {
                // Service-unavailable is the default for any server failure. It is replaced only
                // for INVALID_CREDENTIALS, which is reported as a wrong old password. A server
                // failure takes precedence over a client one.
                errorMessageTextResId = R.string.toast_service_unavailable;

                if (result.serverCode == ServerCodes.CODE_INVALID_CREDENTIALS) {
                    errorMessageTextResId = R.string.toast_old_password_do_not_match_error;
                }
            } else if (!clientSuccess) {
                errorMessageTextResId = result.getStringResourceForClientCode();
            }

            // When checkAuthErrorFree rejects the result, no toast appears, but the activity still
            // gets the finish event below.
            if (checkAuthErrorFree(result)) {
                mToastManager.showToast(errorMessageTextResId, Toast.LENGTH_SHORT);
            }

            mOnEventListener.onEditPasswordFinish(this, success);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == mChangePasswordButton.getId()) {
            onChangePasswordButtonClick();
        }
    }

    private void onChangePasswordButtonClick() {
        // getView() is non-null here because clicks only come from this fragment's own view.
        mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        String oldPassword = mOldPasswordEditText.getText().toString();
        String newPassword = mNewPasswordEditText.getText().toString();
        String confirmNewPassword = mConfirmNewPasswordEditText.getText().toString();

        String errorMessage = null;
        int passwordLength = newPassword.length();

        // The first failing check wins: new password equal to the old one, then length under 6,
        // then mismatch with the confirmation, then the whitespace check. For example, new "abc"
        // stops at the length check, and new "abcdef" with confirmation "abcdeg" stops at the
        // mismatch check.
        if (oldPassword.equals(newPassword)) {
            errorMessage = getString(R.string.toast_old_new_passwords_same);
        } else if (passwordLength < 6) {
            errorMessage = getString(R.string.toast_short_password_error, 6);
        } else if (!newPassword.equals(confirmNewPassword)) {
            errorMessage = getString(R.string.toast_new_passwords_do_not_match_error);
        } else if (StringValidator.checkSpace(newPassword) || StringValidator.checkSpace(confirmNewPassword)){
            errorMessage = getString(R.string.toast_errorInput);
        }

        if (errorMessage != null) {
            mToastManager.showToast(errorMessage, Toast.LENGTH_SHORT);
        } else {
            // Reached only when every check passed. The result comes back later through
            // onOperationStart and onOperationFinish.
            mUserInfoManager.editPasswordAsync(newPassword, oldPassword);
        }
    }

    /**
     * Implemented by the activity. The start and finish events bracket each password-change
     * operation.
     */
    public interface OnEventListener {

        public void onEditPasswordStart(EditPasswordFragment sender);

        public void onEditPasswordFinish(EditPasswordFragment sender, boolean success);
    }

    /**
     * Recomputes the mark from both fields rather than from the changed text it receives, which is
     * why one instance can watch both fields.
     */
    private class PasswordTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String password = mNewPasswordEditText.getText().toString();
            String confirmPassword = mConfirmNewPasswordEditText.getText().toString();

            int passwordLength = password.length();

            boolean same = password.equals(confirmPassword);
            // For example, "abcdef" in both fields shows the mark, while "abcde" in both, or
            // "abcdef" against "abcdeg", clears it.
            boolean validated = passwordLength >= 6;

            // show a check mark when both passwords match and are long enough
            int drawableResId;
            if (same && validated) {
                drawableResId = R.drawable.registr_checkbox_ok;
            } else {
                // Resource id 0 removes the drawable, so the mark disappears as soon as the fields
                // stop qualifying.
                drawableResId = 0;
            }

            // Only the right-hand slot carries the mark. Passing 0 for the other three slots
            // leaves them empty.
            mConfirmNewPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableResId, 0);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

}
