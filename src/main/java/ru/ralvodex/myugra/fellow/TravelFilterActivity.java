/*
 * Hosts the travel filter form for proposals or requests and, when the form asks for a search,
 * opens TravelFilterResultActivity with the chosen criteria as intent extras. The fragment is
 * added once under its tag and reused when the activity is recreated.
 */
package ru.ralvodex.myugra.fellow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import hirondelle.date4j.DateTime;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.SingleFragmentActivity;

/**
 * Provides {@link android.app.Activity} for filtering fellow travels.
 */
public final class TravelFilterActivity extends SingleFragmentActivity implements TravelFilterFragment.OnRequestSearchListener {

  /**
   * Boolean extra selecting proposals when true and requests when false; a missing extra means
   * false.
   */
  public static final String EXTRA_PROPOSE = "ru.ralvodex.myugra.intent.extra.PROPOSE";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final boolean propose = getIntent().getBooleanExtra(EXTRA_PROPOSE, false);

    FragmentManager fragmentManager = getSupportFragmentManager();
    // Looking up by tag first means a fragment restored by the fragment manager after recreation
    // is not added a second time.
    TravelFilterFragment fragment = (TravelFilterFragment) fragmentManager.findFragmentByTag(TravelFilterFragment.TAG);
    if (fragment == null) {
      fragment = TravelFilterFragment.newInstance(propose);
      FragmentManager fragManager = getSupportFragmentManager();
      FragmentTransaction ft = fragManager.beginTransaction();
      ft.add(mFragmentContainer.getId(), fragment, TravelFilterFragment.TAG);
      ft.commit();
    }

    setTitle(propose ? R.string.filter_proposals : R.string.filter_requests);
  }

  /**
   * The fragment calls this with the chosen criteria; the first key equals EXTRA_PROPOSE, so the
   * result screen can read it with that key.
   */
  @Override
  public void onRequestSearch(TravelFilterFragment sender, boolean propose, String startPoint, String destinationPoint,
                              DateTime departureDate) {
    Intent intent = new Intent(this, TravelFilterResultActivity.class);
    intent.putExtra("ru.ralvodex.myugra.intent.extra.PROPOSE", propose);
    intent.putExtra("ru.ralvodex.myugra.intent.extra.START_POINT", startPoint);
    intent.putExtra("ru.ralvodex.myugra.intent.extra.DESTINATION_POINT", destinationPoint);
    intent.putExtra("ru.ralvodex.myugra.intent.extra.DEPARTURE_DATE", departureDate);
    startActivity(intent);
  }

}
