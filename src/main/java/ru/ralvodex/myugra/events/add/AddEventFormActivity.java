/*
 * Hosts the event-adding form in a single-fragment activity, creating the form fragment only when
 * the fragment manager does not already hold one under its tag.
 */
package ru.ralvodex.myugra.events.add;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.SingleFragmentActivity;

public final class AddEventFormActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AddEventFormFragment fragment = (AddEventFormFragment) getSupportFragmentManager().
                findFragmentByTag(AddEventFormFragment.TAG);
        // After recreation the manager restores the earlier fragment, so this lookup by tag keeps
        // a second form from being added on top.
        if (fragment == null) {
            fragment = new AddEventFormFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(mFragmentContainer.getId(), fragment, AddEventFormFragment.TAG);
            transaction.commit();
        }
    }

}
