/*
 * Hosts a single RealtyFragment for the realty id that the launching intent carries under
 * EXTRA_REALTY_ID.
 */
package ru.ralvodex.myugra.realty.single;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.base.SingleFragmentActivity;

public class RealtyActivity extends SingleFragmentActivity {
	public static final String EXTRA_REALTY_ID = "ru.ralvodex.myugra.intent.extra.REALTY_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String realtyId = getIntent().getStringExtra(EXTRA_REALTY_ID);

		// The fragment is looked up by tag first, so that after the activity is recreated the
		// fragment restored by the manager is reused and no second copy is added. A new one is
		// built only when none is found, and its id is null if the extra was missing.
		RealtyFragment fragment = (RealtyFragment)
				getSupportFragmentManager().findFragmentByTag(RealtyFragment.TAG);

		if (fragment == null) {
			fragment = RealtyFragment.newInstance(realtyId);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(mFragmentContainer.getId(), fragment, RealtyFragment.TAG);
			transaction.commit();
		}
	}
}
