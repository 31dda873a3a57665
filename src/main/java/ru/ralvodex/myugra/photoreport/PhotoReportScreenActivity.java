/*
 * Hosts the photo report screen. It reads the card id and parent id extras from the launching
 * intent and builds the screen fragment from them, naming it by the fragment's TAG.
 */
package ru.ralvodex.myugra.photoreport;

import ru.ralvodex.myugra.base.cardscreen.BaseInfoActivity;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoFragment;
import ru.ralvodex.myugra.entities.PhotoReport;

public class PhotoReportScreenActivity extends BaseInfoActivity<PhotoReport> {

    @Override
    protected String getFragmentScreenTag() {
        return PhotoReportScreenFragment.TAG;
    }

    @Override
    protected BaseInfoFragment<PhotoReport> createFragmentScreenInstance() {
        // If an extra is absent, getStringExtra returns null, and that null is passed on to
        // newInstance unchanged.
        String cardId = getIntent().getStringExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID");
        String parentId = getIntent().getStringExtra("ru.ralvodex.myugra.intent.extra.BASE_PARENT_ID");
        return PhotoReportScreenFragment.newInstance(cardId, parentId);
    }

}
