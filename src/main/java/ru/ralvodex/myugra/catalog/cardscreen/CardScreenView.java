/*
 * Fills a card detail screen from the card entity held by BaseInfoView. On each info update it
 * sets the work-time block, the latest related action, the related news, events, tours and ethnics
 * lists, the audio list and a caption next to the image. Each section is shown or hidden by
 * whether the card has data for it. The action found during an update is kept in a field, so a
 * later click on the action view hands that same publication to the listener.
 */
package ru.ralvodex.myugra.catalog.cardscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.cardscreen.BaseInfoView;
import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.WorkTimeInterval;
import ru.ralvodex.myugra.entities.WorkTimeWeek;
import ru.ralvodex.myugra.utils.AppUtils;

public class CardScreenView extends BaseInfoView<Card> {

    /**
     * Set again on every updateViewInfo and null when the card has no action; onClick reads it
     * back.
     */
    protected Publication mRelatedAction;

    public CardScreenView(Context context) {
        this(context, null);
    }

    public CardScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the other clicks; the action view forwards whatever action the
        // last update stored.
        super.onClick(v);
        if(v.getId() == R.id.card_screen_action) {
            mListener.onRelatedPublicationClick(this, mRelatedAction);
        }
    }

    @Override
    protected void updateViewInfo() {
        // The base update runs first; the setters below then read mCardEntity and the inherited
        // section views.
        super.updateViewInfo();

        setWorkTimeInfo();
        setRelatedActionInfo();
        setRelatedNewsInfo();
        setRelatedEventsInfo();
        setRelatedToursInfo();
        setRelatedEthnicsInfo();
        setAudioInfo();
        setTextOrHideView(mImageTextRight, mCardEntity.specialField);

    }

    private void setWorkTimeInfo() {

        WorkTimeWeek cardWorkTime = mCardEntity.workTime;
        WorkTimeInterval lunchTime = mCardEntity.lunch;
        // A week object with no work times counts the same as none: the section is hidden and its
        // texts are left as they were.
        boolean hasWorkTime = cardWorkTime !=null && cardWorkTime.hasWorkTimesInfo();

        if (hasWorkTime) {

            String weekWorkTimeString = cardWorkTime.getAllWeekWorkTime(getContext(), lunchTime);
            mWorktimeText.setText(AppUtils.getStringOrEmptyLine(weekWorkTimeString));

            String isOpenNowString = cardWorkTime.getIfOpenNowString(getContext(), lunchTime);
            mWorktimeTitle.setText(AppUtils.getStringOrEmptyLine(isOpenNowString));

        }

        conditionallyShowView(mWorktimeLayout, hasWorkTime);
        // Collapses the work-time section on every update, so an expanded state does not carry
        // over to newly bound data.
        mWorktimeExpand.setExpandedState(false);
    }

    private void setRelatedActionInfo() {
        mRelatedAction = mCardEntity.getLastAction();
        if (mRelatedAction != null) {
            mActionInfoView.setTitle(mRelatedAction.title);
            mActionInfoView.setDetailedText(mRelatedAction.getDetailedInfoText());
        }
        conditionallyShowView(mActionInfoView, mRelatedAction);

    }

    private void setRelatedNewsInfo() {
        List<Publication> relatedNews = mCardEntity.getRelatedNewsList();
        mRelatedNewsAdapter.setElementsList(relatedNews);
        // Shown only when the list has at least one element; an empty list is still passed to the
        // adapter before the section is hidden.
        conditionallyShowView(mRelatedNewsLayout, relatedNews.size() > 0);
    }


    private void setRelatedEventsInfo() {
        List<Publication> relatedEvents = mCardEntity.getRelatedEventsList();
        mRelatedEventsAdapter.setElementsList(relatedEvents);
        conditionallyShowView(mRelatedEventsLayout, relatedEvents.size() > 0);

    }

    private void setRelatedToursInfo() {
        List<Publication> relatedTours =  mCardEntity.getRelatedToursList();
        mRelatedToursAdapter.setElementsList(relatedTours);
        conditionallyShowView(mRelatedToursLayout, relatedTours.size() > 0);

    }


    private void setRelatedEthnicsInfo() {
        List<Publication> relatedEthnics =  mCardEntity.getRelatedEthnicsList();
        mRelatedEthnicsAdapter.setElementsList(relatedEthnics);
        conditionallyShowView(mRelatedEthnicsLayout, relatedEthnics.size() > 0);
    }

    private void setAudioInfo() {
        List<AudioDescriptor> audioDescriptors = mCardEntity.copyAudioDescriptors();
        mAudioListAdapter.setElements(audioDescriptors);
        // Visibility follows hasAudio, not the size of the copied descriptor list.
        conditionallyShowView(mAudioLayout, mCardEntity.hasAudio());
    }


}
