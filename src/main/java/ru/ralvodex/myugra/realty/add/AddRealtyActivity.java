/*
 * Hosts the add-realty form: on first creation it reads the estate type from the launching intent
 * and adds one AddRealtyFragment, under its tag, to the container that SingleFragmentActivity
 * provides.
 */
package ru.ralvodex.myugra.realty.add;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.RealEstateInfo;

public final class AddRealtyActivity extends SingleFragmentActivity {

    public static final String EXTRA_ESTATE_TYPE = "ru.ralvodex.myugra.base.ESTATE_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a configuration change the fragment manager restores the fragment itself, so it is
        // looked up by tag first; adding it again would stack a second copy.
        AddRealtyFragment addRealtyFragment = (AddRealtyFragment) getSupportFragmentManager().findFragmentByTag(AddRealtyFragment.TAG);

        if (addRealtyFragment == null) {
            // If the extra is absent, this is null and the fragment leaves the estate type spinner
            // unset.
            RealEstateInfo.EstateType estateType = (RealEstateInfo.EstateType) getIntent().getSerializableExtra(EXTRA_ESTATE_TYPE);

            addRealtyFragment = AddRealtyFragment.newInstance(estateType);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(mFragmentContainer.getId(), addRealtyFragment, AddRealtyFragment.TAG);
            fragmentTransaction.commit();
        }
    }
}
