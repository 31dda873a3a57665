/*
 * Hosts ProfileConfirmFragment for one confirmation operation, read from the intent, and sets the
 * title (and, for email change, the theme) to match. The fragment's start and finish callbacks
 * show and hide progress. A successful finish either opens login (after registration) or shows a
 * toast, and then closes this screen. A reset sends the user back to the registration or
 * password-restore screen.
 */
package ru.ralvodex.myugra.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.SingleFragmentActivity;

public final class ProfileConfirmActivity extends SingleFragmentActivity
        implements ProfileConfirmFragment.OnEventListener {

    //region Constants===========================================================================
    public static final String EXTRA_EXPECTED_OPERATION =
            "ru.ralvodex.myugra.profile.intent.extra.EXPECTED_OPERATION";

    //endregion

    //region Application Lifecycle===============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives -1, which matches no title branch, so the title is left as it is
        // and the fragment is still created with -1.
        int expectedOperation = intent.getIntExtra(EXTRA_EXPECTED_OPERATION, -1);
        // 2 - registration, 6 - email change, 10 - password restore
        if (expectedOperation == IUserInfoManager.OPERATION_CONFIRM_REGISTER) {
            setTitle(R.string.confirm_registration);
        } else if (expectedOperation == IUserInfoManager.OPERATION_CONFIRM_EDIT_EMAIL) {
            setTitle(R.string.confirm_edit_email);
            // Email-change confirmation is the only case that also switches the theme.
            setTheme(R.style.Theme_ProfileActionBar_MenuIcon);
        } else if (expectedOperation == IUserInfoManager.OPERATION_CONFIRM_RESTORE_PASSWORD) {
            setTitle(R.string.forgot_password_question);
        }

        // Looking up by tag means that after recreation the restored fragment is reused rather
        // than added again.
        ProfileConfirmFragment fragment = (ProfileConfirmFragment) getSupportFragmentManager()
                .findFragmentByTag(ProfileConfirmFragment.TAG);

        if (fragment == null) {
            // The fragment gets the same operation value that chose the title.
            fragment = ProfileConfirmFragment.newInstance(expectedOperation);
            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            tr.add(
                    mFragmentContainer.getId(),
                    fragment,
                    ProfileConfirmFragment.TAG
            );
            tr.commit();
        }
    }

    //endregion

    //region Events Handlers=====================================================================
    @Override
    public void onConfirmOperationStart(ProfileConfirmFragment sender, int operation) {
        // Progress is shown for any confirmation operation the fragment reports.
        showProgressOnViews();
    }

    @Override
    public void onConfirmOperationFinish(ProfileConfirmFragment sender,
                                         int operation, boolean success) {

        // After a successful registration, the user goes to the login screen; any other successful
        // operation shows the restore-password toast. In both cases this screen then finishes.
        if (success) {
            if (operation == IUserInfoManager.OPERATION_CONFIRM_REGISTER) {
                startLoginActivity();
            } else {
                mToastManager.showToast(R.string.toast_restore_password_success, Toast.LENGTH_SHORT);
            }

            finish();
        } else {
            // On failure the screen stays open, so the user can try again.
            hideProgressOnViews();
        }
    }

    @Override
    public void onReset(ProfileConfirmFragment sender, int operation) {
        // A reset after registration opens RegisterActivity, and one after password restore opens
        // RestorePasswordActivity; this screen then finishes, so back does not return to it.
        Intent intent = new Intent();
        if (operation == IUserInfoManager.OPERATION_CONFIRM_REGISTER) {
            intent.setClass(this, RegisterActivity.class);
        } else if (operation == IUserInfoManager.OPERATION_CONFIRM_RESTORE_PASSWORD) {
            intent.setClass(this, RestorePasswordActivity.class);
        }
        startActivity(intent);
        finish();
    }
    //endregion

    //region Private=============================================================================
    private void startLoginActivity() {
        // A long toast confirms the registration just before the login screen opens.
        mToastManager.showToast(R.string.toast_registration_confirm_success, Toast.LENGTH_LONG);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    //endregion
}
