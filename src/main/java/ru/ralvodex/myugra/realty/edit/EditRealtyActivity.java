package ru.ralvodex.myugra.realty.edit;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.SingleFragmentActivity;

/**
 * Activity for editing my realty applications, allows to change their attrs,
 * save them, or just delete them.
 *
 * Display to user {@link ru.ralvodex.myugra.realty.edit.EditRealtyFragment} for all editing stuff
 *
 **/
public final class EditRealtyActivity extends SingleFragmentActivity {


    public static final String EXTRA_REALTY_ID = "ru.ralvodex.myugra.base.REALTY_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // first try retrieve TAG fragment
        EditRealtyFragment editRealtyFragment = (EditRealtyFragment)
                getSupportFragmentManager().findFragmentByTag(EditRealtyFragment.TAG);

        if (editRealtyFragment == null) {
            // A missing extra gives null here, and it is passed on to the fragment as is.
            String realtyId = getIntent().getStringExtra(EXTRA_REALTY_ID);
            editRealtyFragment = EditRealtyFragment.newInstance(realtyId);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(mFragmentContainer.getId(), editRealtyFragment, EditRealtyFragment.TAG);
            ft.commit();
        }

    }
}
