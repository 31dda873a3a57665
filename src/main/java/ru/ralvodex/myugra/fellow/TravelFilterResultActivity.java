/*
 * Hosts TravelFilterResultFragment for a single filter search whose mode, start point, destination
 * and departure date arrive as intent extras. onCreate copies the extras into a new fragment only
 * on a fresh start, and onLoadFinish hides the progress indicator and closes the screen when the
 * fragment reports that it needs to finish.
 */
package ru.ralvodex.myugra.fellow;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import hirondelle.date4j.DateTime;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.SingleFragmentActivity;

public final class TravelFilterResultActivity extends SingleFragmentActivity
    implements TravelFilterResultFragment.OnFilterLoadListener {

    /**
     * Extra keys that a launching intent must use; a missing mode extra defaults to false and
     * missing strings or date come back null.
     */
    public static final String EXTRA_PROPOSE        = "ru.ralvodex.myugra.intent.extra.PROPOSE";
    public static final String EXTRA_DEPARTURE_DATE = "ru.ralvodex.myugra.intent.extra.DEPARTURE_DATE";
    public static final String EXTRA_START_POINT = "ru.ralvodex.myugra.intent.extra.START_POINT";
    public static final String EXTRA_DESTINATION_POINT = "ru.ralvodex.myugra.intent.extra.DESTINATION_POINT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean propose = getIntent().getBooleanExtra(EXTRA_PROPOSE, false);
        final String startPoint = getIntent().getStringExtra(EXTRA_START_POINT);
        final String destinationPoint = getIntent().getStringExtra(EXTRA_DESTINATION_POINT);
        final DateTime departureDate = (DateTime) getIntent().getSerializableExtra(EXTRA_DEPARTURE_DATE);

        // The title shows whether proposals or requests are being filtered.
        setTitle(propose ? R.string.filter_proposals : R.string.filter_requests);

        FragmentManager fragmentManager = getSupportFragmentManager();
        TravelFilterResultFragment fragment =
            (TravelFilterResultFragment) fragmentManager.findFragmentByTag(TravelFilterResultFragment.TAG);
        // Создаем фрагмент только в том случае если он не восстановился; это означает, что мы только создались
        // (а не воссоздались) и нам нужно добавить фрагмент в контейнер.
        if (fragment == null) { // fragment does not exist yet
            // On recreation the fragment manager restores the fragment under TAG, so a new one is
            // added only when the lookup returns null; adding again would stack two fragments.
            fragment = TravelFilterResultFragment.newInstance(propose, startPoint, destinationPoint, departureDate);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(mFragmentContainer.getId(), fragment, TravelFilterResultFragment.TAG);
            ft.commit();
        }
    }

    @Override
    public void onLoadFinish(TravelFilterResultFragment sender, boolean needFinish) {
        hideProgressOnViews();
        // needFinish is true on a failed load or an empty result, so the screen closes after the
        // toast instead of showing an empty list.
        if (needFinish) {
            finish();
        }
    }
}
