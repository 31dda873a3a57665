/*
 * Hosts the user's own realty-applications list by placing one MyRealtyApplicationsFragment in the
 * container that SingleFragmentActivity provides.
 */
package ru.ralvodex.myugra.realty.my;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.SingleFragmentActivity;

public final class MyRealtyApplicationsActivity extends SingleFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looking the fragment up by tag first keeps any instance the fragment manager restored
        // after recreation, so a second copy is not added.
        MyRealtyApplicationsFragment fragment =
                (MyRealtyApplicationsFragment) getSupportFragmentManager().findFragmentByTag(MyRealtyApplicationsFragment.TAG);
        if (fragment == null) {
            fragment = new MyRealtyApplicationsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(mFragmentContainer.getId(), fragment, MyRealtyApplicationsFragment.TAG);
            ft.commit();
        }
    }
}
