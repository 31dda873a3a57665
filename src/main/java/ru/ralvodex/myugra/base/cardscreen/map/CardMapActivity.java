/*
 * Hosts a single map fragment for one entity passed as a parcelable intent extra, and offers a
 * menu item that asks that fragment to show the current location. onCreate gets the settings
 * manager from the application, which must implement IManagerFactory, then reuses the fragment
 * already registered under its tag or adds a new one built from the extra. The location item's
 * visibility follows the geolocation setting each time the menu is prepared, and selecting it
 * finds the fragment by the same tag.
 */
package ru.ralvodex.myugra.base.cardscreen.map;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.settings.ISettingsManager;

public class CardMapActivity extends SingleFragmentActivity {

	public static final String EXTRA_MAP_CARD = "ru.ralvodex.myugra.intent.extra.EXTRA_MAP_CARD";
	private ISettingsManager mSettingsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IManagerFactory managerFactory = (IManagerFactory) getApplication();
		mSettingsManager = managerFactory.getSettingsManager();

		BaseEntity card = getIntent().getParcelableExtra(EXTRA_MAP_CARD);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager restores the earlier fragment under this tag, so
		// looking it up first avoids stacking a second map fragment over it.
		CardMapFragment fragment = (CardMapFragment) fragmentManager.findFragmentByTag(CardMapFragment.TAG);

		if (fragment == null) {
			fragment = CardMapFragment.newInstance(card);
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// mFragmentContainer is inherited from SingleFragmentActivity; registering under
			// CardMapFragment.TAG is what lets the later tag lookups find this fragment.
			ft.add(mFragmentContainer.getId(), fragment, CardMapFragment.TAG);
			ft.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_screen_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// mSettingsManager is set in onCreate, which runs before the menu is prepared.
		boolean detectLocationEnabled = mSettingsManager.isGeolocationEnabled();
		menu.findItem(R.id.map_menu_location_item_id).setVisible(detectLocationEnabled);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is kept for items not handled here; only the location item forces
		// true.
		boolean result = super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
			case R.id.map_menu_location_item_id :
				currentLocationAction();
				result = true;
				break;				
		}
		return result;
	}
	
	private void currentLocationAction() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		CardMapFragment fragment = (CardMapFragment) fragmentManager.findFragmentByTag(CardMapFragment.TAG);
		// Assumes the fragment added in onCreate is still registered under TAG.
		fragment.currentLocationAction();
	}

}
