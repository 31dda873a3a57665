/*
 * Hosts the add-review screen and reports success back to the caller. onCreate adds an
 * AddReviewFragment, built from the BaseEntity passed in EXTRA_BASE_ENTITY, only when no fragment
 * with that tag exists. After recreation the restored fragment is therefore kept, not duplicated.
 * onOperationFinish records RESULT_OK on success before handing over to the base class.
 */
package ru.ralvodex.myugra.review;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.BaseEntity;

public final class AddReviewActivity extends SingleFragmentActivity {

    public static final String EXTRA_BASE_ENTITY = "ru.ralvodex.myugra.intent.extra.BASE_ENTITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(AddReviewFragment.TAG);
        if (fragment == null) {
            BaseEntity baseEntity = getIntent().getParcelableExtra(EXTRA_BASE_ENTITY);
            fragment = AddReviewFragment.newInstance(baseEntity);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(mFragmentContainer.getId(), fragment, AddReviewFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    public void onOperationFinish(BaseFragment sender, boolean success, boolean canFinish) {
        // The result is set before the base call, because a result only reaches the caller if it
        // is set before the activity finishes; on failure nothing is set here.
        if (success) {
            setResult(RESULT_OK);
        }
        super.onOperationFinish(sender, success, canFinish);
    }
}
