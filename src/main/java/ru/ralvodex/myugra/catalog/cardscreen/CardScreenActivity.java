/*
 * Hosts the single-card screen. It reads the card id and parent subcategory id from two intent
 * extras and builds a CardScreenFragment with them under that fragment's tag.
 */
package ru.ralvodex.myugra.catalog.cardscreen;

import ru.ralvodex.myugra.base.cardscreen.BaseInfoActivity;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoFragment;
import ru.ralvodex.myugra.entities.Card;

public class CardScreenActivity extends BaseInfoActivity<Card> {

    @Override
    protected String getFragmentScreenTag() {
        return CardScreenFragment.TAG;
    }

    @Override
    protected BaseInfoFragment<Card> createFragmentScreenInstance() {
        // The extra keys are written here as literals, so they must match exactly the keys the
        // launching code puts into the intent.
        String cardId = getIntent().getStringExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID");
        String parentId = getIntent().getStringExtra("ru.ralvodex.myugra.intent.extra.BASE_PARENT_ID");
        return CardScreenFragment.newInstance(cardId, parentId);
    }

}
