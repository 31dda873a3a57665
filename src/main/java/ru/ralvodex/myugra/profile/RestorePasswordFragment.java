/*
 * Takes an email address, checks it against an email pattern, and asks the shared user info
 * manager to restore the password for that email and this device's id. The manager reports the
 * start and finish of every operation, but only the restore operation is handled here. Its outcome
 * is shown as a toast and passed to the inherited operation start and finish overloads. The
 * listener added in onAttach is removed in onDetach.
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
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.StringValidator;

public final class RestorePasswordFragment extends BaseFragment implements View.OnClickListener, IUserInfoManager.OnOperationListener {

    public static final String TAG = RestorePasswordFragment.class.getSimpleName();

    private InputMethodManager mInputMethodManager;
    private IUserInfoManager mUserInfoManager;

    private EditText mEmailEditText;
    private Button mSendButton;

    private IProfileAnalyticsPlugin mProfileAnalyticsPlugin;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        IManagerFactory managerFactory = (IManagerFactory)activity.getApplication();
        mUserInfoManager = managerFactory.getUserInfoManager();
        // Stays registered until onDetach. Every operation the manager reports arrives here and is
        // filtered by operation code.
        mUserInfoManager.registerOnOperationListener(this);
        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mProfileAnalyticsPlugin = (IProfileAnalyticsPlugin)managerFactory.getAnalyticsManager()
                .getPluginById(R.id.profile_analytics_plugin);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onFragmentReady();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.restore_password_layout, container, false);

        mEmailEditText = (EditText)fragmentView.findViewById(R.id.email_edit_text);
        mSendButton = (Button)fragmentView.findViewById(R.id.send_button);

        mSendButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override public void onResume() {
        super.onResume();
        // Reports each resume of this screen to analytics.
        mProfileAnalyticsPlugin.onRestorePasswordScreenResume();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        mEmailEditText = null;
        mSendButton = null;
    }

    @Override public void onDetach() {
        super.onDetach();
        mUserInfoManager.unregisterOnOperationListener(this);
    }

    @Override public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == mSendButton.getId()){
            onSendButtonClick();
        }
    }

    private void onSendButtonClick() {
        // Hides the keyboard before checking the email.
        mInputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        String email = mEmailEditText.getText().toString();

        String errorMessage = null;

        // Only the email is checked; an invalid one shows a toast and nothing is sent.
        if(!StringValidator.checkRegexp(email,
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")){
            errorMessage = getString(R.string.toast_wrong_email_error);
        }

        if (errorMessage != null) {
            mToastManager.showToast(errorMessage, Toast.LENGTH_SHORT);
        } else {
            // The device id is sent along with the email.
            String deviceId = AppUtils.getDeviceId(getActivity());

            mUserInfoManager.restorePasswordAsync(email, deviceId);
        }
    }


    @Override public void onOperationStart(IUserInfoManager sender, int operation) {
        if (operation == IUserInfoManager.OPERATION_RESTORE_PASSWORD) {
            onOperationStart(true);
        }
    }

    @Override public void onOperationFinish(IUserInfoManager sender, int operation, OperationResult<Boolean> result) {
        if (operation == IUserInfoManager.OPERATION_RESTORE_PASSWORD) {
            // Only CODE_CONFIRMATION_REQUIRED counts as server success here. Any other server
            // code, CODE_OK included, shows the wrong-email toast.
            boolean serverSuccess = (result.serverCode == ServerCodes.CODE_CONFIRMATION_REQUIRED);
            boolean clientSuccess = (result.clientCode == ClientCodes.CODE_OK);
            boolean success = serverSuccess && clientSuccess;

            int messageId = 0;

            // The client code is checked only after server success, so its message applies to a
            // confirmation-required response that has a bad client code.
            if (success) {
                messageId = R.string.toast_submit_code_was_sent;
            } else if (!serverSuccess) {
                messageId = R.string.toast_wrong_email_error;
            } else if (!clientSuccess) {
                messageId = result.getStringResourceForClientCode();
            }

            mToastManager.showToast(messageId, Toast.LENGTH_SHORT);

            // Passes true as the second argument whatever the outcome.
            onOperationFinish(success, true);
        }
    }
}
