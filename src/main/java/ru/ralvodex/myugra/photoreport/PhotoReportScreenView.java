package ru.ralvodex.myugra.photoreport;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import ru.ralvodex.myugra.base.cardscreen.BaseInfoView;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.Publication;

/**
 * Binds a photo report to the shared info view. After the base fills the common fields, the
 * related publications go into the related events adapter, and that section is shown only when the
 * list is not empty.
 */
public class PhotoReportScreenView extends BaseInfoView<PhotoReport> {

    public PhotoReportScreenView(Context context) {
        this(context, null);
    }

    public PhotoReportScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoReportScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void updateViewInfo() {
        super.updateViewInfo();
        // This runs after the base update, so the related events section is filled once the common
        // fields are already in place.
        setRelatedEventsInfo();
    }

    private void setRelatedEventsInfo() {
        List<Publication> relatedEvents = mCardEntity.getRelatedEventForAdapter();
        mRelatedEventsAdapter.setElementsList(relatedEvents);
        // Calling size() here means getRelatedEventForAdapter must return a list, not null. For
        // example, an empty list hides the section.
        conditionallyShowView(mRelatedEventsLayout, relatedEvents.size() > 0);
    }

}
