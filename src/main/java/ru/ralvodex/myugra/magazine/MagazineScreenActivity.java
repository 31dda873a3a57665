/*
 * Opens the magazine issue info screen, building its fragment from the card id and parent
 * hierarchy passed as intent extras.
 */
package ru.ralvodex.myugra.magazine;

import ru.ralvodex.myugra.base.cardscreen.BaseInfoActivity;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoFragment;
import ru.ralvodex.myugra.entities.MagazineIssue;

public class MagazineScreenActivity extends BaseInfoActivity<MagazineIssue> {

    @Override
    protected String getFragmentScreenTag() {
        return MagazineScreenFragment.TAG;
    }

    @Override
    protected BaseInfoFragment<MagazineIssue> createFragmentScreenInstance() {
        // These literal keys must match the ones the launching code puts into the intent.
        String magazineId = getIntent().getStringExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID");
        String catalogHierarchy =  getIntent().getStringExtra("ru.ralvodex.myugra.intent.extra.BASE_PARENT_ID");
        return MagazineScreenFragment.newInstance(magazineId, catalogHierarchy);
    }
}
