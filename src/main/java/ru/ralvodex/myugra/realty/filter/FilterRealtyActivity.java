package ru.ralvodex.myugra.realty.filter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;

/**
 * Активити, позволяющая установить фильтр для списка недвижимости
 */

public class FilterRealtyActivity extends SingleFragmentActivity {

    private RealEstateInfo.EstateType mEstateType;
    public static final String EXTRA_ESTATY_TYPE = "extra_estatye_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The type comes in as a serializable enum extra. If the extra is absent it is null, and
        // replaceFragment then falls back to the flat filter.
        mEstateType = (RealEstateInfo.EstateType) intent.getSerializableExtra(EXTRA_ESTATY_TYPE);
        // After recreation the fragment manager restores its fragment by itself. A new one is
        // added only when the container holds no filter fragment.
        Fragment f = getSupportFragmentManager().findFragmentById(mFragmentContainer.getId());
        if (f == null)
            replaceFragment(mEstateType, null);
    }

    /**
     * Puts the filter fragment for estateType into the container, tagged with that class's TAG. A
     * null type gives the flat filter. A non-null city list is handed to the new fragment as its
     * cities.
     */
    public void replaceFragment(RealEstateInfo.EstateType estateType, List<RealtyCity> cities) {
        FilterRealtyFragment fragment = null;
        String TAG = "";
        if (estateType != null) {
            switch (estateType) {
                case FLAT:
                    fragment = FilterRealtyFlatFragment.newInstanse(estateType);
                    TAG = FilterRealtyFlatFragment.TAG;
                    break;
                case COTTAGE:
                    fragment = FilterRealtyCottageFragment.newInstanse(estateType);
                    TAG = FilterRealtyCottageFragment.TAG;
                    break;
                case STEAD:
                    fragment = FilterRealtySteadFragment.newInstanse(estateType);
                    TAG = FilterRealtySteadFragment.TAG;
                    break;
                case GARAGE:
                    fragment = FilterRealtyGarageFragment.newInstanse(estateType);
                    TAG = FilterRealtyGarageFragment.TAG;
                    break;
                case COMMERCE:
                    fragment = FilterRealtyCommerceFragment.newInstanse(estateType);
                    TAG = FilterRealtyCommerceFragment.TAG;
                    break;
            }
        } else {
            fragment = FilterRealtyFlatFragment.newInstanse(estateType);
            TAG = FilterRealtyFlatFragment.TAG;
        }
        if(cities != null) fragment.setRealtyCities(cities);

        // replace drops whatever filter fragment the container held before.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(mFragmentContainer.getId(), fragment, TAG)
                .commit();
    }

}
