/*
 * Shows a single point on a map in a ContactUsMapFragment, taking the point from EXTRA_GEO_POINT.
 * It adds a menu whose location item is visible only while geolocation is enabled in settings, and
 * it forwards taps on that item to the fragment's currentLocationAction.
 */
package ru.ralvodex.myugra.contactus;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.settings.ISettingsManager;

/**
 * Активность для отображения one-point-карты
 */
public final class ContactUsMapActivity extends SingleFragmentActivity {


    public static final String EXTRA_GEO_POINT = "ru.ralvodex.myugra.intent.extra.GEO_POINT";

    /**
     * Set in onCreate and queried each time the menu is prepared.
     */
    private ISettingsManager mSettingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IManagerFactory managerFactory = (IManagerFactory)getApplication();
        mSettingsManager = managerFactory.getSettingsManager();
        // Reuses the fragment restored under its tag after recreation, so only the first onCreate
        // adds one.
        ContactUsMapFragment fragment = (ContactUsMapFragment) getSupportFragmentManager()
                .findFragmentByTag(ContactUsMapFragment.TAG);
        if (fragment == null) {
            // A missing extra yields null, which is passed to the fragment unchanged.
            GeoPoint geoPoint = getIntent().getParcelableExtra(EXTRA_GEO_POINT);
            fragment = ContactUsMapFragment.newInstance(geoPoint);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(mFragmentContainer.getId(), fragment, ContactUsMapFragment.TAG);
            ft.commit();
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_screen_menu,menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // This is read each time the menu is prepared, so the item follows the current setting.
        boolean detectLocationEnabled = mSettingsManager.isGeolocationEnabled();

        menu.findItem(R.id.map_menu_location_item_id).setVisible(detectLocationEnabled);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // super runs first for every item. For the location item its result is replaced with true,
        // marking the item as handled.
        boolean result = super.onOptionsItemSelected(item);

        switch (item.getItemId()){
            case R.id.map_menu_location_item_id:
                currentLocationAction();
                result = true;
                break;
        }

        return result;
    }

    private void currentLocationAction() {
        // Relies on finding, under the same tag, the fragment that onCreate added.
        ContactUsMapFragment fragment = (ContactUsMapFragment) getSupportFragmentManager().
                findFragmentByTag(ContactUsMapFragment.TAG);
        fragment.currentLocationAction();
    }

}
