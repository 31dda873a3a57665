/*
 * Hosts LoginFragment in a single-fragment activity and opens the password-restore screen when the
 * fragment reports a forgot-password click.
 */
package ru.ralvodex.myugra.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.SingleFragmentActivity;

/**
 * Provide hosting for {@link LoginFragment}.
 *
 */

public final class LoginActivity extends SingleFragmentActivity implements LoginFragment.OnEventListener {

    //region ApplicationsLifecycle================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looking up by tag means that after recreation the fragment restored by the
        // FragmentManager is reused instead of a second copy being added.
        LoginFragment fragment = (LoginFragment) getSupportFragmentManager()
                .findFragmentByTag(LoginFragment.TAG);

        if (fragment == null) {
            fragment = new LoginFragment();
            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            // Added under LoginFragment.TAG so the lookup above finds it the next time the
            // activity is created.
            tr.add(
                    mFragmentContainer.getId(),
                    fragment,
                    LoginFragment.TAG
            );
            tr.commit();
        }
    }
    //endregion

    //region Abstract Methods Implementation======================================================
    @Override
    protected int getLayoutResource() {
        // This layout supplies the container that the fragment is added into.
        return R.layout.simple_profile_fragment_layout;
    }

    @Override
    public void onForgotPasswordButtonClick(LoginFragment sender) {
        // The login activity is not finished, so pressing back from the restore screen returns
        // here.
        Intent intent = new Intent(this, RestorePasswordActivity.class);
        startActivity(intent);
    }
    //endregion
}
