/*
 * Hosts the password restore form, or goes straight to the confirmation screen when the user info
 * manager already expects a restore confirmation. When a restore request succeeds, it also opens
 * ProfileConfirmActivity for the restore confirmation and closes this activity.
 */
package ru.ralvodex.myugra.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.SingleFragmentActivity;

public final class RestorePasswordActivity extends SingleFragmentActivity {

    private IUserInfoManager mUserInfoManager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IManagerFactory managerFactory = (IManagerFactory)getApplication();
        mUserInfoManager = managerFactory.getUserInfoManager();

        if (mUserInfoManager.isExpectingConfirmRestorePassword()) {
            startConfirmActivityAndFinish();
        } else {
            // Looks the fragment up by tag, so a recreated activity reuses the restored fragment
            // instead of adding a second one.
            RestorePasswordFragment fragment = (RestorePasswordFragment)getSupportFragmentManager().findFragmentByTag(RestorePasswordFragment.TAG);
            if (fragment == null) {
                fragment = new RestorePasswordFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(mFragmentContainer.getId(), fragment, RestorePasswordFragment.TAG);
                transaction.commit();
            }
            hideProgressOnViews();
        }
    }

    /**
     * The Up arrow in the action bar just closes the screen; other items are not handled here.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
        }
        return result;
    }

    @Override public void onOperationFinish(BaseFragment sender, boolean success, boolean canFinish) {
        super.onOperationFinish(sender, success, canFinish);
        if (success) {
            startConfirmActivityAndFinish();
        }
    }

    private void startConfirmActivityAndFinish() {
        Intent intent = new Intent(this, ProfileConfirmActivity.class);
        // Tells the confirmation screen which operation it is confirming.
        intent.putExtra("ru.ralvodex.myugra.profile.intent.extra.EXPECTED_OPERATION", IUserInfoManager.OPERATION_CONFIRM_RESTORE_PASSWORD);
        startActivity(intent);
        finish();
    }
}
