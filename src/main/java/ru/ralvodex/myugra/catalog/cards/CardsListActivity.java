/*
 * Hosts the cards list of one subcategory. The base list activity asks this subclass for three
 * things: the fragment tag, a fragment built from the subcategory id in the launching intent, and
 * the activity class that a chosen card opens.
 */
package ru.ralvodex.myugra.catalog.cards;

import ru.ralvodex.myugra.base.list.BaseEntityListActivity;
import ru.ralvodex.myugra.base.list.BaseEntityListFragment;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.entities.Card;

public final class CardsListActivity extends BaseEntityListActivity<Card> {

    @Override
    protected String getFragmentScreenTag() {
        return CardsListFragment.TAG;
    }

    @Override
    protected BaseEntityListFragment<Card> createFragmentScreenInstance() {
        // When the extra is absent, getStringExtra yields null, and the fragment is then created
        // with a null id in its arguments.
        String subCategoryId = getIntent().getStringExtra(EXTRA_SUBCATEGORY_ID);
        return CardsListFragment.newInstance(subCategoryId);
    }

    @Override
    protected Class<?> getDetailedActivityClass() {
        return CardScreenActivity.class;
    }

    public static final String EXTRA_SUBCATEGORY_ID = "ru.ralvodex.myugra.intent.extra.SUBCATEGORY_ID";
}
