/*
 * Hosts the publication detail fragment and keeps the window title in step with the publication
 * type. onCreate sets a provisional title from the type extra when that extra is present. Once the
 * fragment reports ready, the title is replaced using the type of the loaded entity. Type names
 * map to string resources in a static table, which also maps null to an empty-title resource.
 */
package ru.ralvodex.myugra.publication;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoActivity;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoFragment;
import ru.ralvodex.myugra.entities.Publication;

public class PublicationScreenActivity
        extends BaseInfoActivity<Publication> {

    private Publication.Type mPublicationType;

    public static final String EXTRA_PUBLICATION_TYPE = "ru.ralvodex.myugra.intent.extra.PUBLICATION_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String stringPublicationsType = getIntent().getStringExtra(EXTRA_PUBLICATION_TYPE);
        if (stringPublicationsType != null) {
            // valueOf throws IllegalArgumentException if the extra is not the exact name of a
            // Publication.Type constant.
            mPublicationType = Publication.Type.valueOf(stringPublicationsType);
            setTitle(sTypeToTitleMap.get(mPublicationType));
        }
    }

    private static final Map<Publication.Type, Integer> sTypeToTitleMap = new HashMap<>();

    static {
        sTypeToTitleMap.put(Publication.Type.NEWS, R.string.news_one);
        sTypeToTitleMap.put(Publication.Type.ACTION, R.string.action);
        sTypeToTitleMap.put(Publication.Type.EVENT, R.string.event);
        sTypeToTitleMap.put(Publication.Type.TOUR, R.string.tour);
        sTypeToTitleMap.put(Publication.Type.ETHNIC, R.string.ethnic);
        // HashMap accepts a null key; this entry covers getPublicationType returning null when no
        // entity has loaded.
        sTypeToTitleMap.put(null, R.string.empty);
    }


    @Override
    protected String getFragmentScreenTag() {
        return PublicationScreenFragment.TAG;
    }

    @Override
    protected BaseInfoFragment<Publication> createFragmentScreenInstance() {
        // Reads the card id with the same literal extra key that PublicationScreenFragment uses
        // when it opens a card screen.
        String cardId = getIntent().getStringExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID");
        String publicationType = getIntent().getStringExtra(EXTRA_PUBLICATION_TYPE);
        return PublicationScreenFragment.newInstance(cardId, publicationType);
    }

    @Override
    public void onFragmentReady(BaseFragment sender) {
        super.onFragmentReady(sender);
        PublicationScreenFragment fragment = (PublicationScreenFragment) sender;
        mPublicationType = fragment.getPublicationType();
        // Replaces the title from onCreate with the type of the entity the fragment actually
        // loaded.
        setTitle(sTypeToTitleMap.get(mPublicationType));
    }
}
