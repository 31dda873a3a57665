package ru.ralvodex.myugra.fellow;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.SingleFragmentActivity;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;

/**
 * Provides {@link android.app.Activity} for adding and editing
 *  proposal or request travel.
 */
public final class SingleFellowTravelActivity extends SingleFragmentActivity {

  /**
   * Intent extra flag: true opens the proposal form, false or absent opens the request form.
   */
  public static final String EXTRA_PROPOSE = "ru.ralvodex.myugra.intent.extra.PROPOSE";
  public static final String EXTRA_TRAVEL_DESCRIPTOR = "ru.ralvodex.myugra.intent.extra.TRAVEL_DESCRIPTOR";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    final boolean propose = getIntent().getBooleanExtra(EXTRA_PROPOSE, false);
    final FellowTravelDescriptor travelDescriptor = getIntent().getParcelableExtra(EXTRA_TRAVEL_DESCRIPTOR);
    // A descriptor in the intent means an existing travel is being edited; without one the screen
    // creates a new travel.
    final boolean editMode = travelDescriptor != null;

    // Proposals use the green theme and requests the light blue one, matching the button colours
    // the fragment picks, set before super.onCreate builds the window and the content view.
    setTheme(propose ? R.style.Theme_DefaultActionBar_Green_TextCursor : R.style.Theme_DefaultActionBar_LightBlue_TextCursor);
    super.onCreate(savedInstanceState);
    FragmentManager fragmentManager = getSupportFragmentManager();
    // After recreation the FragmentManager has already restored the fragment under this tag, so a
    // new one is added only on the first start.
    SingleFellowTravelFragment fragment = (SingleFellowTravelFragment) fragmentManager.findFragmentByTag(SingleFellowTravelFragment.TAG);
    if (fragment == null) {
      fragment = SingleFellowTravelFragment.newInstance(propose, travelDescriptor);
      FragmentManager fragManager = getSupportFragmentManager();
      FragmentTransaction ft = fragManager.beginTransaction();
      ft.add(mFragmentContainer.getId(), fragment, SingleFellowTravelFragment.TAG);
      ft.commit();
    }

    // Picks one of four titles: edit or create, each for a proposal or a request.
    setTitle(editMode ? propose ? R.string.proposal_edit : R.string.request_edit : propose ? R.string.proposal_create : R.string.request_create);
  }

}
