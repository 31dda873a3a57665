/*
 * Drives a confirmation-code screen for one of three user-info operations, chosen by the
 * expected-operation number stored in the fragment arguments. On attach it finds its event
 * listener (the parent fragment, else the activity) and registers itself with the shared
 * IUserInfoManager. It unregisters on detach, so manager callbacks arrive only while it is
 * attached. The confirm button validates the email and code, then starts the matching async
 * confirm call. The manager's start and finish callbacks are filtered to the expected operation,
 * turned into error toasts where needed and forwarded to the listener, while the reset button
 * clears the manager's pending confirmation and tells the listener.
 */
package ru.ralvodex.myugra.profile;

import android.app.Activity;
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

public final class ProfileConfirmFragment extends BaseFragment
        implements
            IUserInfoManager.OnOperationListener,
            View.OnClickListener {

    // ==================================================
    // CLASSES, INTERFACES, ENUMS
    // ==================================================

    public interface OnEventListener {

        /**
         * Called when the manager reports that the expected operation has started; starts of other
         * operations are not forwarded.
         */
        public void onConfirmOperationStart(ProfileConfirmFragment confirmFragment, int expectedOperation);

        /**
         * Called after every finish of the expected operation, with success true only when both
         * the server and client codes are OK; any error toast has already been requested by then.
         */
        public void onConfirmOperationFinish(ProfileConfirmFragment confirmFragment, int expectedOperation, boolean success);

        /**
         * Called after the reset button has asked the manager to drop the pending confirmation for
         * the expected operation.
         */
        public void onReset(ProfileConfirmFragment confirmFragment, int expectedOperation);

    }

    // ==================================================
    // CONSTANTS
    // ==================================================

    public static final String TAG = ProfileConfirmFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the expected operation and onAttach reads it back.
     */
    private static final String KEY_EXPECTED_OPERATION = "operation";

    // ==================================================
    // FIELDS
    // ==================================================

    private OnEventListener mOnEventListener;

    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;

    private InputMethodManager mInputMethodManager;

    private IUserInfoManager mUserInfoManager;

    // 2: register confirmation, 6: edit email confirmation, 10: restore password confirmation
    private int mExpectedOperation;

    // UI elements
    private EditText mEmailEditText;
    private EditText mConfirmationCodeEditText;
    private View mEmailDividerView;
    private Button mConfirmButton;
    private Button mResetButton;

    // ==================================================
    // STATIC METHODS
    // ==================================================

    public static ProfileConfirmFragment newInstance(int expectedOperation) {
        // The operation travels in the arguments so onAttach can read it again when the fragment
        // is recreated; a fragment built without this factory has null arguments and onAttach
        // throws on getInt.
        ProfileConfirmFragment fragment = new ProfileConfirmFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_EXPECTED_OPERATION, expectedOperation);
        fragment.setArguments(args);
        return fragment;
    }

    // ==================================================
    // OVERRIDDEN METHODS (Lifecycle)
    // ==================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /*
            If parent fragment is null, try to obtain event listener from parent activity.
         */

        if (getParentFragment() == null) {
            // The host must implement OnEventListener, otherwise this cast throws
            // ClassCastException during attach.
            mOnEventListener = (OnEventListener) activity;
        } else {
            mOnEventListener = (OnEventListener) getParentFragment();
        }

        mExpectedOperation = getArguments().getInt(KEY_EXPECTED_OPERATION);

        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();

        mUserInfoManager = managerFactory.getUserInfoManager();
        // Undone in onDetach, so operation callbacks keep arriving between onDestroyView and
        // onDetach; onOperationStart and onOperationFinish use no view fields.
        mUserInfoManager.registerOnOperationListener(this);

        mInputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE
        );

        // The plugin is looked up by resource id and cast; only its screen-resume and code-error
        // hooks are used here.
        mProfileAnalyticsPlugin = (IProfileAnalyticsPlugin) managerFactory
                .getAnalyticsManager()
                .getPluginById(R.id.profile_analytics_plugin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.profile_confirm_layout, container, false);
        mEmailEditText = (EditText) fragmentView.findViewById(R.id.email_edit_text);
        mConfirmationCodeEditText = (EditText) fragmentView.findViewById(R.id.confirmation_code_edit_text);
        mEmailDividerView = fragmentView.findViewById(R.id.email_divider_view);
        mConfirmButton = (Button) fragmentView.findViewById(R.id.confirm_button);
        mResetButton = (Button) fragmentView.findViewById(R.id.reset_button);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Prefills the email the manager holds for the pending confirmation, so the user usually
        // only types the code.
        mEmailEditText.setText(mUserInfoManager.getConfirmOperationEmail());

        mConfirmButton.setOnClickListener(this);
        mResetButton.setOnClickListener(this);

        // Edit-email confirmation sends only the code, so the email field and its divider are
        // hidden; onConfirmButtonClick also skips the email check for this operation.
        if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL) {
            mEmailEditText.setVisibility(View.GONE);
            mEmailDividerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen matching the operation; an operation number other than the three
        // known ones reports nothing.
        if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_REGISTER) {
            mProfileAnalyticsPlugin.onRegisterConfirmScreenResume();
        } else if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL) {
            mProfileAnalyticsPlugin.onEditEmailConfirmScreenResume();
        } else if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_RESTORE_PASSWORD) {
            mProfileAnalyticsPlugin.onRestorePasswordConfirmScreenResume();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Views are dropped so the fragment does not keep the old hierarchy; onClick and
        // onConfirmButtonClick would fail on these null fields if they ran after this.
        mEmailEditText = null;
        mConfirmationCodeEditText = null;
        mEmailDividerView = null;
        mConfirmButton = null;
        mResetButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUserInfoManager.unregisterOnOperationListener(this);
    }

    @Override
    public void onOperationStart(IUserInfoManager sender, int operation) {
        // Callbacks for other operations are ignored so the listener hears only about this
        // screen's operation.
        if (operation == mExpectedOperation) {
            mOnEventListener.onConfirmOperationStart(this, mExpectedOperation);
        }
    }

    @Override
    public void onOperationFinish(IUserInfoManager sender, int operation, OperationResult<Boolean> result) {
        if (operation == mExpectedOperation) {

            // Success needs both codes OK; for example a server OK with a client error still
            // counts as a failure and picks the client-code message below.
            boolean serverSuccess = result.serverCode == ServerCodes.CODE_OK;
            boolean clientSuccess = result.clientCode == ClientCodes.CODE_OK;
            boolean success = serverSuccess && clientSuccess;

            if (!success) {
                int errorMessageId = 0;
                if (!serverSuccess) {
                    // A bad-request or invalid-credentials server code is read as a wrong
                    // confirmation code (and logged for register confirmation); any other non-OK
                    // server code shows the service-unavailable toast. Server failures are checked
                    // before client failures.
                    if (result.serverCode == ServerCodes.CODE_BAD_REQUEST || result.serverCode == ServerCodes.CODE_INVALID_CREDENTIALS) {
                        errorMessageId = R.string.toast_wrong_confirmation_code_error;
                        if (operation == IUserInfoManager.OPERATION_CONFIRM_REGISTER) {
                            mProfileAnalyticsPlugin.onRegisterConfirmCodeError();
                        }
                    } else {
                        errorMessageId = R.string.toast_service_unavailable;
                    }
                } else if (!clientSuccess) {
                    errorMessageId = result.getStringResourceForClientCode();
                }

                // The toast is shown only when checkAuthErrorFree accepts the result; since
                // success is false here, one of the branches above has always set errorMessageId.
                if (checkAuthErrorFree(result)) {
                    mToastManager.showToast(errorMessageId, Toast.LENGTH_SHORT);
                }
            }

            // The listener is told about every finish of the expected operation, successful or
            // not.
            mOnEventListener.onConfirmOperationFinish(this, mExpectedOperation, success);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Compares view ids; both buttons route here from onViewCreated.
        if (viewId == mConfirmButton.getId()) {
            onConfirmButtonClick();
        } else if (viewId == mResetButton.getId()) {
            onResetButtonClick();
        }
    }

    // ==================================================
    // METHODS
    // ==================================================

    private void onConfirmButtonClick() {

        // Hides the soft keyboard using the fragment view's window token, which needs the view to
        // still exist.
        mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        String email = mEmailEditText.getText().toString();
        String confirmationCode = mConfirmationCodeEditText.getText().toString();

        String toastText = null;

        // Checks run in order and only the first failure is reported: email format (skipped for
        // edit email), then an empty code, then a code flagged by checkSpace. For example an empty
        // code with a valid email yields the empty-code toast.
        if (mExpectedOperation != IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL &&
                !StringValidator.checkRegexp(email,
                        "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            toastText = getString(R.string.toast_wrong_email_error);
        } else if (!StringValidator.validateNotEmpty(confirmationCode)) {
            toastText = getString(R.string.toast_confirmation_code_empty);
        } else if(StringValidator.checkSpace(confirmationCode)) {
            toastText = getString(R.string.toast_errorInput);
        }

        if (toastText != null) {
            mToastManager.showToast(toastText, Toast.LENGTH_SHORT);
        } else {
            // Only input that passed every check starts a request; edit-email confirmation sends
            // just the code because its email field is hidden.
            if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_REGISTER) {
                mUserInfoManager.confirmRegisterUserInfoAsync(email, confirmationCode);
            } else if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL) {
                mUserInfoManager.confirmEditEmailAsync(confirmationCode);
            } else if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_RESTORE_PASSWORD) {
                mUserInfoManager.confirmRestorePasswordAsync(email, confirmationCode);
            }
        }

    }

    private void onResetButtonClick() {
        // Clears the manager's pending state for the operation before notifying the listener, so
        // the listener sees the reset already applied.
        if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_REGISTER) {
            mUserInfoManager.resetExpectingConfirmRegister();
        } else if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL) {
            mUserInfoManager.resetExpectingConfirmEditEmail();
        } else if (mExpectedOperation == IUserInfoManager.OPERATION_CONFIRM_RESTORE_PASSWORD) {
            mUserInfoManager.resetExpectingConfirmRestorePassword();
        }
        mOnEventListener.onReset(this, mExpectedOperation);
    }

}
