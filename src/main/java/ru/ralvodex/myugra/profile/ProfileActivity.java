/*
 * Hosts ProfileFragment in a single-fragment activity, building it from the UserInfo passed in the
 * starting intent under EXTRA_USER_INFO.
 */
package ru.ralvodex.myugra.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.UserInfo;

public final class ProfileActivity extends SingleFragmentActivity {

    //region Constants===========================================================================
    public static final String EXTRA_USER_INFO = "ru.ralvodex.myugra.intent.extra.USER_INFO";

    //endregion

    //region Application Lifecycle===============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looking up by tag means that after recreation the fragment restored by the
        // FragmentManager is reused rather than added again.
        ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager()
                .findFragmentByTag(ProfileFragment.TAG);


        if (fragment == null) {
            Intent intent = getIntent();
            // The extra is read only when a new fragment is created; a restored fragment keeps the
            // arguments it was created with.
            UserInfo userInfo = intent.getParcelableExtra(EXTRA_USER_INFO);

            // Added under ProfileFragment.TAG so the lookup above finds it next time.
            fragment = ProfileFragment.newInstance(userInfo);
            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            tr.add(
                    mFragmentContainer.getId(),
                    fragment,
                    ProfileFragment.TAG
            );
            tr.commit();
        }
    }

    //endregion
}
