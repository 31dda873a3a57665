/*
 * Detail view for a publication that adds an audio section and a related-card list to the base
 * info view. Audio is refreshed on each base update, while the related card is pushed in by the
 * fragment once it loads.
 */
package ru.ralvodex.myugra.publication;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.base.cardscreen.BaseInfoView;
import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.Publication;

public class PublicationScreenView extends BaseInfoView<Publication> {

    public PublicationScreenView(Context context) {
        super(context);
    }

    public PublicationScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void updateViewInfo() {
        super.updateViewInfo();
        setAudioInfo();
    }

    private void setAudioInfo() {
        List<AudioDescriptor> audioDescriptors = mCardEntity.copyAudioDescriptors();
        mAudioListAdapter.setElements(audioDescriptors);
        // The audio layout is shown only when the publication has audio, but the adapter receives
        // the list either way.
        conditionallyShowView(mAudioLayout, mCardEntity.hasAudio());
    }

    public void setRelatedCardInfo(Card relatedCard) {
        // The adapter takes a list, so the single card is wrapped in a one-element list and the
        // row is always shown.
        List<Card> relatedCards = new ArrayList<>();
        relatedCards.add(relatedCard);
        mRelatedCardAdapter.setElementsList(relatedCards);
        conditionallyShowView(mRelatedCardLayout, true);
    }
}
