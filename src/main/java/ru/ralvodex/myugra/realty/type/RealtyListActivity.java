/*
 * Hosts a RealtyListFragment for one estate type, optionally with a filter, both read from the
 * launching intent and passed on to the fragment. It builds the action bar title from the type's
 * display name and prefixes it when a filter is present. It also answers the fragment's filter
 * callbacks. On a filtered list, pressing filter again or clearing the filter closes this
 * activity, and clearing also sets RESULT_OK. On an unfiltered list, pressing filter opens the
 * filter form for the same estate type.
 */
package ru.ralvodex.myugra.realty.type;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import java.util.Locale;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyEnumNames;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.realty.filter.FilterRealtyActivity;
import ru.ralvodex.myugra.search.SearchActivity;

public class RealtyListActivity extends SearchActivity
        implements RealtyListFragment.OnEventListener {

    public static final String EXTRA_ESTATE_TYPE = "ru.ralvodex.myugra.intent.extra.ESTATE_TYPE";
    public static final String EXTRA_FILTER = "ru.ralvodex.myugra.intent.extra.FILTER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RealEstateInfo.EstateType type = (RealEstateInfo.EstateType)getIntent().getSerializableExtra(EXTRA_ESTATE_TYPE);
        RealtyFilter filter = getIntent().getParcelableExtra(EXTRA_FILTER);

        String titleActionBar = getTitle(type, filter);
        if (!titleActionBar.equals(""))
            getActionBar().setTitle(titleActionBar);

        // After recreation the fragment manager restores the fragment under its tag, so a new one
        // is added only when none is found; adding unconditionally would stack a second list.
        RealtyListFragment realtyFragment = (RealtyListFragment)getSupportFragmentManager().findFragmentByTag(RealtyListFragment.TAG);
        if (null == realtyFragment) {
            realtyFragment = RealtyListFragment.newInstance(filter, type);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(mFragmentContainer.getId(), realtyFragment, RealtyListFragment.TAG);
            fragmentTransaction.commit();
        }
    }

    private String getTitle(RealEstateInfo.EstateType type, RealtyFilter filter) {
        // The app name is the fallback title when the type has no entry in the estate-type table.
        String titleActionBar = getString(R.string.app_name);
        String[] titles = RealtyEnumNames.getStringArray(this, RealtyEnumNames.ESTATE_TYPES);
        int index = RealtyEnumNames.getIndex(RealtyEnumNames.ESTATE_TYPES, type);
        // getIndex returns -1 for a type missing from the table, including a null type.
        if (index != -1) {
            titleActionBar = titles[index];
        }
        if(filter != null) {
            String strFilter = getString(R.string.filter);
            // The display name is lowercased after the label, so a "Filter" label with "Flats"
            // gives "Filter: flats".
            titleActionBar = String.format(Locale.US, "%s: %s", strFilter, titleActionBar.toLowerCase(Locale.US));
        }
        return titleActionBar;
    }

    @Override
    public void onFilterClick(RealtyListFragment sender) {
        // A list started with a filter closes on the filter action rather than opening another
        // filter form on top of itself.
        if (getIntent().hasExtra(EXTRA_FILTER)){
            finish();
        } else {
            Intent filterActivityIntent = new Intent(this, FilterRealtyActivity.class);
            // Only the estate type is forwarded to the form, under its own key, not the current
            // filter.
            filterActivityIntent.putExtra("extra_estatye_type", getIntent().getSerializableExtra(EXTRA_ESTATE_TYPE));
            startActivity(filterActivityIntent);
        }
    }

    @Override
    public void onFilterClearClick(RealtyListFragment sender) {
        // The result reaches the caller only if this activity was started for a result.
        setResult(RESULT_OK);
        finish();
    }
}
