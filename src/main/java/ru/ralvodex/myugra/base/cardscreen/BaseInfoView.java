/*
 * Builds a scrolling detail screen for one entity by inflating the card layout into the inherited
 * scroll container and looking up its subviews once in the constructor. The view registers itself
 * as the click, list-item, map-preview and audio-row listener, so every user action passes through
 * it. Content comes from two sources: the entity given to setViewInfo, and a data source that
 * supplies derived strings, the map point, similar cards and whether contacts exist. Each user
 * action is reported to the listener. setListener and setDataSource must be called before a
 * non-null entity is shown, because the update and click paths use both without null checks. Audio
 * playback state is kept in mSelectedAudioListItem, which holds the one row that is loading or
 * playing.
 */
package ru.ralvodex.myugra.base.cardscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.cardscreen.audio.AudioDescriptorListAdapter;
import ru.ralvodex.myugra.base.cardscreen.audio.AudioDescriptorListItem;
import ru.ralvodex.myugra.base.list.BaseEntityListAdapter;
import ru.ralvodex.myugra.base.list.BaseEntityListItem;
import ru.ralvodex.myugra.base.ui.ExpandButton;
import ru.ralvodex.myugra.base.ui.NonScrollListView;
import ru.ralvodex.myugra.base.ui.ReviewsInfoView;
import ru.ralvodex.myugra.base.ui.ScrollViewWithUpButton;
import ru.ralvodex.myugra.catalog.cards.CardsListAdapter;
import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;

/**
 * The Integer-keyed map below is a HashMap rather than a SparseArray, so this lint check is
 * silenced; the constructor and updateViewInfo iterate its keySet, which SparseArray does not
 * offer.
 */
@SuppressLint("UseSparseArrays")
public class BaseInfoView<T extends BaseEntity> extends ScrollViewWithUpButton
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        CardMapPreView.ICardMapPreViewListener,
        AudioDescriptorListItem.IAudioListItemListener {
    /**
     * These callbacks are fired from onClick, onItemClick, the map and audio callbacks, and the
     * one-shot layout pass. Every one except onContentDescriptionDrawn passes this view as sender.
     */
    public interface IBaseInfoViewListener<T extends BaseEntity> {
        void onMainImageClick(BaseInfoView<T> sender);
        void onImageLeftInfoClick(BaseInfoView<T> sender);
        void onSocialServiceLinkClick(BaseInfoView<T> sender, String serviceName);
        void onExpandButtonClick(BaseInfoView<T> sender, boolean isChecked);
        void onContactButtonClick(BaseInfoView<T> sender);
        void onSimilarCardClick(BaseInfoView<T> sender, Card entity);
        void onRelatedPublicationClick(BaseInfoView<T> sender, Publication entity);
        void onRelatedCardClick(BaseInfoView<T> sender, Card entity);
        void onMapPreviewClick(BaseInfoView<T> sender);
        void onAudioListExpandClick(BaseInfoView<T> sender);
        void onPlayAudioClick(BaseInfoView<T> sender, AudioDescriptor descriptor);
        void onStopAudioLoadAndPlay(BaseInfoView<T> sender);
        void onPauseAudio(BaseInfoView<T> sender);
        /**
         * Receives the progress value exactly as the audio row reported it in
         * onPlayerPositionChanged, paired with that row's descriptor.
         */
        void onAudioPositionChanged(BaseInfoView<T> sender,
                                    AudioDescriptor descriptor, int positionMs);
        /**
         * Fired once per updateViewInfo, after the next layout pass, with true when the content
         * text is truncated and the expand button is shown.
         */
        void onContentDescriptionDrawn(boolean isExpandButtonVisible);
        /**
         * Fired only when the work-time section opens, not when it closes.
         */
        void onWorkTimeExpandClick(BaseInfoView<T> sender);
        void onReviewsClick(BaseInfoView<T> sender);
    }

    /**
     * Queried only during updateViewInfo and its helpers, and re-read on each update with nothing
     * cached. A null or empty string hides the matching text view, and a null geo point hides the
     * map preview.
     */
    public interface IBaseInfoViewDataSource<T extends BaseEntity> {
        String getImageInfoLeft(BaseInfoView<T> sender);
        String getImageInfoRight(BaseInfoView<T> sender);
        String getAddressString(BaseInfoView<T> sender);
        GeoPoint getMapGeoPoint(BaseInfoView<T> sender);
        List<Card> getSimilarCards(BaseInfoView<T> sender);
        boolean hasContactInfo(BaseInfoView<T> sender);
    }

    /**
     * Line limit for the collapsed content text. onGlobalLayout also uses it as the threshold for
     * deciding whether that text was truncated.
     */
    protected final static int sContentMaxLines = 5;

    /**
     * The entity currently shown. When it is null, setViewInfo leaves the views unchanged.
     */
    protected T mCardEntity;

    /**
     * Maps social button view ids to service names. Each name serves as the key for the entity's
     * getSocialLink and as the argument to onSocialServiceLinkClick. Every id here must exist in
     * the inflated layout, or the constructor's setOnClickListener call is made on null. The map
     * is static, so all instances share it.
     */
    protected final static Map<Integer, String> sViewIdsToSocialServices = new HashMap<>();
    static {
        sViewIdsToSocialServices.put(R.id.card_screen_facebook_button, "Facebook");
        sViewIdsToSocialServices.put(R.id.card_screen_twitter_button, "Twitter");
        sViewIdsToSocialServices.put(R.id.card_screen_instagram_button, "Instagram");
        sViewIdsToSocialServices.put(R.id.card_screen_vk_button, "Vkontakte");
        sViewIdsToSocialServices.put(R.id.card_screen_site, "WWW");
        sViewIdsToSocialServices.put(R.id.card_screen_video, "YouTube");
    }

    protected IBaseInfoViewListener<T> mListener;
    protected IBaseInfoViewDataSource<T> mDataSource;

    protected final CardMapPreView mMapPreview;
    protected final BaseEntityListItem mActionInfoView;

    protected final ImageView mMainImage;
    protected final ViewGroup mImageTextContainer;
    protected final TextView mImageTextLeft;
    protected final TextView mImageTextRight;
    protected final TextView mTitleText;
    protected final ReviewsInfoView mReviewsInfoView;
    protected final TextView mAddressText;
    protected final TextView mImageCountText;

    protected final TextView mContentText;
    protected final ExpandButton mContentExpand;

    protected final RelativeLayout mWorktimeLayout;
    protected final TextView mWorktimeTitle;
    protected final TextView mWorktimeText;
    protected final ExpandButton mWorktimeExpand;

    protected final RelativeLayout mContactButton;
    protected final RelativeLayout mSimilarCardsLayout;

    protected final NonScrollListView mSimilarCardsList;
    protected final CardsListAdapter mSimilarCardsAdapter;
    protected final View mSimilarCardsDivider;
    protected final ExpandButton mSimilarCardsExpand;

    protected final RelativeLayout mRelatedNewsLayout;
    protected final NonScrollListView mRelatedNewsList;
    protected final BaseEntityListAdapter<Publication> mRelatedNewsAdapter;
    protected final View mRelatedNewsDivider;
    protected final ExpandButton mRelatedNewsExpand;

    protected final RelativeLayout mRelatedEventsLayout;
    protected final NonScrollListView mRelatedEventsList;
    protected final BaseEntityListAdapter<Publication> mRelatedEventsAdapter;
    protected final View mRelatedEventsDivider;
    protected final ExpandButton mRelatedEventsExpand;

    protected final RelativeLayout mRelatedToursLayout;
    protected final NonScrollListView mRelatedToursList;
    protected final BaseEntityListAdapter<Publication> mRelatedToursAdapter;
    protected final View mRelatedToursDivider;
    protected final ExpandButton mRelatedToursExpand;

    protected final RelativeLayout mRelatedEthnicsLayout;
    protected final NonScrollListView mRelatedEthnicsList;
    protected final BaseEntityListAdapter<Publication> mRelatedEthnicsAdapter;
    protected final View mRelatedEthnicsDivider;
    protected final ExpandButton mRelatedEthnicsExpand;

    protected final RelativeLayout mRelatedCardLayout;
    protected final NonScrollListView mRelatedCardList;
    protected final BaseEntityListAdapter<Card> mRelatedCardAdapter;
    protected final View mRelatedCardDivider;
    protected final ExpandButton mRelatedCardExpand;

    protected final RelativeLayout mAudioLayout;
    protected final NonScrollListView mAudioDescriptorsList;
    protected final AudioDescriptorListAdapter mAudioListAdapter;
    protected final View mAudioDivider;
    protected  final  ExpandButton mAudioExpand;
    /**
     * The audio row that is loading or playing, or null when none is. It is set in
     * onPlayButtonClick and cleared by stopAudioLoadAndPlay and updateViewOnPlayerCompletion.
     */
    protected AudioDescriptorListItem mSelectedAudioListItem;

    public BaseInfoView(Context context) {
        this(context, null);
    }

    public BaseInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout must be inflated into the inherited scroll container before any findViewById
        // below, because every lookup searches the content added here.
        LayoutInflater.from(getContext()).inflate(R.layout.card_screen_layout, mScrollView);

        mMapPreview = (CardMapPreView)findViewById(R.id.card_screen_map_preview);
        mMapPreview.setOnClickListener(this);
        // Map taps reach mListener through this preview-level callback (onMapPreViewClick);
        // onClick has no branch for the preview's id.
        mMapPreview.setListener(this);

        mActionInfoView = (BaseEntityListItem)findViewById(R.id.card_screen_action);
        mActionInfoView.setBackgroundResource(R.color.card_screen_action_bg);
        mActionInfoView.setOnClickListener(this);

        mMainImage = (ImageView)findViewById(R.id.card_screen_image);
        mMainImage.setOnClickListener(this);

        mImageTextContainer = (ViewGroup)findViewById(R.id.card_screen_image_info);
        mImageTextLeft = (TextView)findViewById(R.id.card_screen_image_info_left);
        mImageTextLeft.setOnClickListener(this);
        mImageTextRight = (TextView)findViewById(R.id.card_screen_image_info_right);
        mTitleText = (TextView)findViewById(R.id.card_screen_title);
        mReviewsInfoView = (ReviewsInfoView)findViewById(R.id.card_screen_reviews);
        mReviewsInfoView.setOnClickListener(this);
        mAddressText = (TextView)findViewById(R.id.card_screen_address);
        mImageCountText = (TextView)findViewById(R.id.card_screen_image_count);

        // Uses the same keys that updateViewInfo later walks to show or hide each service button.
        for (Integer viewId: sViewIdsToSocialServices.keySet()) {
            View serviceView = findViewById(viewId);
            serviceView.setOnClickListener(this);
        }

        mContentText = (TextView)findViewById(R.id.card_screen_content);

        mContentExpand = (ExpandButton)findViewById(R.id.card_screen_content_expand);
        mContentExpand.setOnClickListener(this);
        // While collapsed, the button limits the content text to sContentMaxLines. The button's
        // own visibility is decided later in onGlobalLayout, once the line count is known.
        mContentExpand.addDependentTextViewWithMaxLines(mContentText, sContentMaxLines);

        mWorktimeLayout = (RelativeLayout)findViewById(R.id.card_screen_worktime);
        // The whole work-time row is the click target, and onClick routes it to mWorktimeExpand,
        // which shows or hides the work-time text.
        mWorktimeLayout.setOnClickListener(this);

        mWorktimeTitle = (TextView)findViewById(R.id.card_screen_worktime_title);
        mWorktimeText = (TextView)findViewById(R.id.card_screen_worktime_text);
        mWorktimeExpand = (ExpandButton)findViewById(R.id.card_screen_worktime_expand);
        mWorktimeExpand.addVisibilityDependentView(mWorktimeText);

        mContactButton = (RelativeLayout)findViewById(R.id.card_screen_contact);
        mContactButton.setOnClickListener(this);

        mSimilarCardsLayout = (RelativeLayout)findViewById(R.id.card_screen_similar);
        mSimilarCardsLayout.setOnClickListener(this);

        mSimilarCardsList = (NonScrollListView)findViewById(R.id.card_screen_similar_list);
        // The similar-cards list starts empty; setSimilarCardsInfo fills it from the data source.
        mSimilarCardsAdapter = new CardsListAdapter(R.color.color12);
        mSimilarCardsList.setAdapter(mSimilarCardsAdapter);
        mSimilarCardsList.setOnItemClickListener(this);
        mSimilarCardsDivider = findViewById(R.id.card_screen_similar_divider);

        mSimilarCardsExpand = (ExpandButton)findViewById(R.id.card_screen_similar_expand);
        // The list follows the button's expanded state, and the divider is registered as a
        // gone-dependent view, so one header click updates both.
        mSimilarCardsExpand.addVisibilityDependentView(mSimilarCardsList);
        mSimilarCardsExpand.addGoneDependentView(mSimilarCardsDivider);

        // Each related section repeats the similar-cards pattern: a clickable header that onClick
        // matches by id, a non-scrolling list whose taps reach onItemClick, and an ExpandButton
        // that owns the list and its divider. This class fills none of these adapters and only
        // refreshes them through updateEntitiesLists.
        mRelatedNewsLayout = (RelativeLayout)findViewById(R.id.card_screen_related_news);
        mRelatedNewsLayout.setOnClickListener(this);

        mRelatedNewsList = (NonScrollListView)findViewById(R.id.card_screen_related_news_list);
        mRelatedNewsAdapter = new BaseEntityListAdapter<>(R.color.color12);
        mRelatedNewsList.setAdapter(mRelatedNewsAdapter);
        mRelatedNewsList.setOnItemClickListener(this);
        mRelatedNewsDivider = findViewById(R.id.card_screen_related_news_divider);

        mRelatedNewsExpand = (ExpandButton)findViewById(R.id.card_screen_related_news_expand);
        mRelatedNewsExpand.addVisibilityDependentView(mRelatedNewsList);
        mRelatedNewsExpand.addGoneDependentView(mRelatedNewsDivider);

        mRelatedEventsLayout = (RelativeLayout)findViewById(R.id.card_screen_related_events);
        mRelatedEventsLayout.setOnClickListener(this);

        mRelatedEventsList = (NonScrollListView)findViewById(R.id.card_screen_related_events_list);
        mRelatedEventsAdapter = new BaseEntityListAdapter<>(R.color.color12);
        mRelatedEventsList.setAdapter(mRelatedEventsAdapter);
        mRelatedEventsList.setOnItemClickListener(this);
        mRelatedEventsDivider = findViewById(R.id.card_screen_related_events_divider);

        mRelatedEventsExpand = (ExpandButton)findViewById(R.id.card_screen_related_events_expand);
        mRelatedEventsExpand.addVisibilityDependentView(mRelatedEventsList);
        mRelatedEventsExpand.addGoneDependentView(mRelatedEventsDivider);

        mRelatedToursLayout = (RelativeLayout)findViewById(R.id.card_screen_related_tours);
        mRelatedToursLayout.setOnClickListener(this);

        mRelatedToursList = (NonScrollListView)findViewById(R.id.card_screen_related_tours_list);
        mRelatedToursAdapter = new BaseEntityListAdapter<>(R.color.color12);
        mRelatedToursList.setAdapter(mRelatedToursAdapter);
        mRelatedToursList.setOnItemClickListener(this);
        mRelatedToursDivider = findViewById(R.id.card_screen_related_tours_divider);

        mRelatedToursExpand = (ExpandButton)findViewById(R.id.card_screen_related_tours_expand);
        mRelatedToursExpand.addVisibilityDependentView(mRelatedToursList);
        mRelatedToursExpand.addGoneDependentView(mRelatedToursDivider);

        mRelatedEthnicsLayout = (RelativeLayout)findViewById(R.id.card_screen_related_ethnics);
        mRelatedEthnicsLayout.setOnClickListener(this);

        mRelatedEthnicsList = (NonScrollListView)findViewById(R.id.card_screen_related_ethnics_list);
        mRelatedEthnicsAdapter =  new BaseEntityListAdapter<>(R.color.color12);
        mRelatedEthnicsList.setAdapter(mRelatedEthnicsAdapter);
        mRelatedEthnicsList.setOnItemClickListener(this);
        mRelatedEthnicsDivider = findViewById(R.id.card_screen_related_ethnics_divider);

        mRelatedEthnicsExpand = (ExpandButton)findViewById(R.id.card_screen_related_ethnics_expand);
        mRelatedEthnicsExpand.addVisibilityDependentView(mRelatedEthnicsList);
        mRelatedEthnicsExpand.addGoneDependentView(mRelatedEthnicsDivider);

        mRelatedCardLayout = (RelativeLayout)findViewById(R.id.card_screen_related_cards);
        mRelatedCardLayout.setOnClickListener(this);

        mRelatedCardList = (NonScrollListView)findViewById(R.id.card_screen_related_cards_list);
        mRelatedCardAdapter = new BaseEntityListAdapter<>(R.color.color12);
        mRelatedCardList.setAdapter(mRelatedCardAdapter);
        mRelatedCardList.setOnItemClickListener(this);
        mRelatedCardDivider = findViewById(R.id.card_screen_related_cards_divider);

        mRelatedCardExpand = (ExpandButton)findViewById(R.id.card_screen_related_cards_expand);
        mRelatedCardExpand.addVisibilityDependentView(mRelatedCardList);
        mRelatedCardExpand.addGoneDependentView(mRelatedCardDivider);

        mAudioLayout = (RelativeLayout)findViewById(R.id.card_screen_audio);
        mAudioLayout.setOnClickListener(this);

        mAudioDescriptorsList = (NonScrollListView)findViewById(R.id.card_screen_audio_list);
        // The adapter is given this view, which implements
        // AudioDescriptorListItem.IAudioListItemListener. Audio row taps arrive at onItemClick,
        // but no branch there matches this list.
        mAudioListAdapter = new AudioDescriptorListAdapter(this);
        mAudioDescriptorsList.setAdapter(mAudioListAdapter);
        mAudioDescriptorsList.setOnItemClickListener(this);
        mAudioDivider = findViewById(R.id.card_screen_audio_divider);

        mAudioExpand = (ExpandButton)findViewById(R.id.card_screen_audio_expand);
        mAudioExpand.addVisibilityDependentView(mAudioDescriptorsList);
        mAudioExpand.addGoneDependentView(mAudioDivider);

    }

    /**
     * Must be set before any click or content update, since mListener is dereferenced without a
     * null check.
     */
    public void setListener(IBaseInfoViewListener<T> listener) {
        mListener = listener;
    }

    /**
     * Must be set before setViewInfo receives a non-null entity, since updateViewInfo calls it
     * unconditionally.
     */
    public void setDataSource(IBaseInfoViewDataSource<T> dataSource) {
        mDataSource = dataSource;
    }

    /**
     * A null entity is stored, but the view is not refreshed, so the earlier content stays
     * visible.
     */
    public void setViewInfo(T entity) {
        mCardEntity = entity;
        if (mCardEntity != null) {
            updateViewInfo();
        }
    }

    /**
     * Fills every section from the entity and data source, then registers a one-shot layout
     * listener that decides whether the content needs an expand button. Each call adds a fresh
     * listener, and each one removes itself after its first layout.
     */
    protected void updateViewInfo() {
        Debug.logMessage(this, "Now we will update info in Publication's View");
        setTextOrHideView(mImageTextLeft, mDataSource.getImageInfoLeft(this));
        setTextOrHideView(mImageTextRight, mDataSource.getImageInfoRight(this));

        // The image info strip hides only when both sides are hidden. For example, a left value
        // with a null right value keeps it visible.
        if (mImageTextLeft.getVisibility() != View.VISIBLE
                && mImageTextRight.getVisibility() != View.VISIBLE) {
            mImageTextContainer.setVisibility(View.GONE);
        } else {
            mImageTextContainer.setVisibility(View.VISIBLE);
        }
        setTextOrHideView(mTitleText, mCardEntity.title);
        // The count is turned into text with "" + int, so it is never empty and setTextOrHideView
        // always shows it. The next call hides it again for a count of 0, while a count of 3 shows
        // "3".
        int fullImageCount = mCardEntity.getImagesCountWithMainImage();
        setTextOrHideView(mImageCountText, "" + fullImageCount);
        conditionallyShowView(mImageCountText, fullImageCount > 0);
        String contentText = mCardEntity.getContentString(getContext());
        setTextOrHideView(mContentText, contentText);

        // Each service button is visible only when the entity returns a non-empty link for that
        // service's name.
        for (Integer viewId: sViewIdsToSocialServices.keySet()) {
            View serviceView = findViewById(viewId);
            String serviceName = sViewIdsToSocialServices.get(viewId);
            String serviceLink = mCardEntity.getSocialLink(serviceName);
            conditionallyShowView(serviceView, serviceLink);
        }
        setAddressInfo();
        setSimilarCardsInfo();

        conditionallyShowView(mContactButton, mDataSource.hasContactInfo(this));

        // A null rating sum counts as 0. Combined with a review count, it gives the average below.
        int overallRating;
        if (mCardEntity.overallRatingSum != null) {
            overallRating = mCardEntity.overallRatingSum;
        } else {
            overallRating = 0;
        }
        Debug.logMessage(this, "card=" + mCardEntity);
        int numberOfReviews;
        // Null, zero or negative review counts all become 0, which protects the division that
        // follows.
        if (mCardEntity.numberOfReviews != null
                && mCardEntity.numberOfReviews > 0) {
            numberOfReviews = mCardEntity.numberOfReviews;
        } else {
            numberOfReviews = 0;
        }
        float averageRating;
        // Float division. For example, a sum of 14 over 4 reviews gives 3.5; with no reviews the
        // average is 0.
        if (numberOfReviews != 0) {
            averageRating = overallRating * 1.f / numberOfReviews;
        } else {
            averageRating = 0;
        }
        mReviewsInfoView.setViewInfo(averageRating, numberOfReviews);

        //So we can correctly draw the "More" button and correctly get IsEllipsized state
        getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListenerImpl(this));
    }

    /**
     * The map preview is hidden when the geo point is null, but it is still handed that point
     * afterwards.
     */
    protected void setAddressInfo() {
        String addressString = mDataSource.getAddressString(this);
        setTextOrHideView(mAddressText, addressString);

        GeoPoint cardGeoPoint = mDataSource.getMapGeoPoint(this);
        conditionallyShowView(mMapPreview, cardGeoPoint);
        mMapPreview.setCurrentEntityPoint(getContext(), cardGeoPoint);
    }

    /**
     * Visibility is decided before the text is set. Both steps normalise the string through
     * AppUtils.getStringOrEmptyLine.
     */
    protected void setTextOrHideView(TextView textView, String text) {
        conditionallyShowView(textView, text);
        textView.setText(AppUtils.getStringOrEmptyLine(text));
    }

    /**
     * Any non-null object shows the view, and strings must also be non-empty after
     * getStringOrEmptyLine. For example, "" gives GONE, "a" gives VISIBLE, and a non-null GeoPoint
     * gives VISIBLE. A boolean argument binds at compile time to the overload below.
     */
    protected void conditionallyShowView(View view, Object itemField) {
        boolean showFlag = itemField != null;
        if (showFlag && itemField.getClass().equals(String.class)) {
            if (AppUtils.getStringOrEmptyLine(itemField).length() > 0) {
                showFlag = true;
            } else {
                showFlag = false;
            }
        }
        conditionallyShowView(view, showFlag);
    }

    protected void conditionallyShowView(View view, boolean show) {
        // Uses GONE rather than INVISIBLE, so hidden sections take no layout space.
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        if (view == mContactButton) {
            Debug.logMessage(this, "Contacts view is " + mContactButton.getVisibility());
        }
    }

    public void setMainImage(Bitmap bitmap) {
        mMainImage.setImageBitmap(bitmap);
    }

    public void setActionImage(Bitmap bitmap) {
        mActionInfoView.setImageBitmap(bitmap);
    }

    /**
     * The adapter always receives the list, but the section shows only for a non-empty list when
     * the entity's cardTag is non-null and not "taksy". It reads mCardEntity, so it needs an
     * entity to have been set.
     */
    public void setSimilarCardsInfo() {
        List<Card> similarCards = mDataSource.getSimilarCards(this);
        mSimilarCardsAdapter.setElementsList(similarCards);
        conditionallyShowView(mSimilarCardsLayout,
                similarCards != null 
                        && similarCards.size() > 0
                        && mCardEntity.cardTag != null
                        && !mCardEntity.cardTag.equals("taksy"));
    }

    /**
     * Only tells the adapters to redraw their current data. No lists are fetched, and the audio
     * adapter is left out.
     */
    public void updateEntitiesLists() {
        mRelatedNewsAdapter.notifyDataSetChanged();
        mRelatedEventsAdapter.notifyDataSetChanged();
        mRelatedToursAdapter.notifyDataSetChanged();
        mRelatedEthnicsAdapter.notifyDataSetChanged();
        mSimilarCardsAdapter.notifyDataSetChanged();
        mRelatedCardAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null when no audio row is active.
     */
    public AudioDescriptorListItem getSelectedAudioListItem() {
        return mSelectedAudioListItem;
    }

    /**
     * Needs an active row, because mSelectedAudioListItem is dereferenced without a check.
     * Afterwards the next play tap on any row starts a fresh selection.
     */
    public void updateViewOnPlayerCompletion() {
        mSelectedAudioListItem.setDefaultState();
        mSelectedAudioListItem = null;
    }

    /**
     * The inherited button begins to appear once the scroll passes the main image's height, which
     * is 0 before layout.
     */
    @Override
    protected int getButtonStartVisibleScrollY() {
        return mMainImage.getHeight();
    }

    /**
     * The superclass handles the click first, then the view id is dispatched. Social service ids
     * are checked before any other branch.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Integer viewId = v.getId();
        if (sViewIdsToSocialServices.containsKey(viewId)) {
            mListener.onSocialServiceLinkClick(this, sViewIdsToSocialServices.get(viewId));
        } else if (viewId == mMainImage.getId()) {
            mListener.onMainImageClick(this);
        } else if (viewId == R.id.card_screen_content_expand) {
            // The state flips before it is reported, so the listener receives the new expanded
            // value.
            mContentExpand.changeExpandedState();
            mListener.onExpandButtonClick(this, mContentExpand.getExpandedState());
        } else if (viewId == R.id.card_screen_worktime) {
            mWorktimeExpand.changeExpandedState();
            if (mWorktimeExpand.getExpandedState()) {
                mListener.onWorkTimeExpandClick(this);
            }
        } else if (viewId == R.id.card_screen_contact) {
            mListener.onContactButtonClick(this);
        } else if (viewId == R.id.card_screen_similar) {
            // The similar and related headers only toggle their own section and never notify the
            // listener.
            mSimilarCardsExpand.changeExpandedState();
        } else if (viewId == R.id.card_screen_related_news) {
            mRelatedNewsExpand.changeExpandedState();
        } else if (viewId == R.id.card_screen_related_events) {
            mRelatedEventsExpand.changeExpandedState();
        } else if (viewId == R.id.card_screen_related_tours) {
            mRelatedToursExpand.changeExpandedState();
        } else if (viewId == R.id.card_screen_related_ethnics) {
            mRelatedEthnicsExpand.changeExpandedState();
        } else if (viewId == R.id.card_screen_related_cards) {
            mRelatedCardExpand.changeExpandedState();
        } else if (viewId == R.id.card_screen_audio) {
            mAudioExpand.changeExpandedState();
            // Like work time, the audio list notifies the listener only when it opens.
            if (mAudioExpand.getExpandedState()) {
                mListener.onAudioListExpandClick(this);
            }
        } else if (viewId == R.id.card_screen_image_info_left) {
            mListener.onImageLeftInfoClick(this);
        } else if (viewId == R.id.card_screen_reviews) {
            mListener.onReviewsClick(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the parent list's id and uses the position directly as the adapter index.
        // Related news, events, tours and ethnics all feed the same publication callback.
        if (parent.getId() == mRelatedNewsList.getId()) {
            Publication publication = mRelatedNewsAdapter.getItem(position);
            mListener.onRelatedPublicationClick(this, publication);
        } else  if (parent.getId() == mRelatedEventsList.getId()) {
            Publication publication = mRelatedEventsAdapter.getItem(position);
            mListener.onRelatedPublicationClick(this, publication);
        } else  if (parent.getId() == mRelatedToursList.getId()) {
            Publication publication = mRelatedToursAdapter.getItem(position);
            mListener.onRelatedPublicationClick(this, publication);
        } else  if (parent.getId() == mRelatedEthnicsList.getId()) {
            Publication publication = mRelatedEthnicsAdapter.getItem(position);
            mListener.onRelatedPublicationClick(this, publication);
        } else  if (parent.getId() == mSimilarCardsList.getId()) {
            Card selectedCard = mSimilarCardsAdapter.getItem(position);
            mListener.onSimilarCardClick(this, selectedCard);
        } else  if (parent.getId() == mRelatedCardList.getId()) {
            Card selectedCard = mRelatedCardAdapter.getItem(position);
            mListener.onRelatedCardClick(this, selectedCard);
        }
    }

    @Override
    public void onMapPreViewClick(CardMapPreView sender) {
        mListener.onMapPreviewClick(this);
    }

    /**
     * Rows are matched by position, not by object. With nothing selected, the tapped row is
     * selected, shows progress and is reported. When a different row is active, that row is reset
     * first and the tapped one takes over. Tapping the row that is already active does nothing.
     */
    @Override
    public void onPlayButtonClick(AudioDescriptorListItem sender) {
        if (mSelectedAudioListItem != null
                && mSelectedAudioListItem.getPosition() != sender.getPosition()) {
            mSelectedAudioListItem.setDefaultState();
        }
        if (mSelectedAudioListItem == null
                || mSelectedAudioListItem.getPosition() != sender.getPosition()) {
            mSelectedAudioListItem = sender;
            mSelectedAudioListItem.showProgress();
            mListener.onPlayAudioClick(this, sender.getDescriptor());
        }
    }

    @Override
    public void onStopButtonClick(AudioDescriptorListItem sender) {
        stopAudioLoadAndPlay();
    }

    @Override
    public void onProgressCancelClick(AudioDescriptorListItem sender) {
        stopAudioLoadAndPlay();
    }

    /**
     * Needs an active row, since it resets mSelectedAudioListItem without a null check. The
     * selection is cleared before the listener is told.
     */
    protected void stopAudioLoadAndPlay() {
        mSelectedAudioListItem.setDefaultState();
        mSelectedAudioListItem = null;
        mListener.onStopAudioLoadAndPlay(this);
    }

    @Override
    public void onPlayerPositionChangeStart(AudioDescriptorListItem sender) {
        mListener.onPauseAudio(this);
    }

    @Override
    public void onPlayerPositionChanged(AudioDescriptorListItem sender, int progress) {
        mListener.onAudioPositionChanged(this, sender.getDescriptor(), progress);
    }

    /**
     * Runs once after the next global layout, when the content text's line count and Layout are
     * available, then unregisters itself.
     */
    private class OnGlobalLayoutListenerImpl implements ViewTreeObserver.OnGlobalLayoutListener {
        private final View mView;

        public OnGlobalLayoutListenerImpl(View view) {
            mView = view;
        }
        @Override
        @SuppressWarnings("deprecation")
        public void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the deprecated name of removeOnGlobalLayoutListener,
            // hence the suppression. Removing the listener first keeps later layouts from
            // re-running this check.
            mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            boolean ellipsized = false;
            int linesCount = mContentText.getLineCount();
            // Empty or hidden content reports fewer lines than the limit, so getLayout is read
            // only once at least five lines exist. With five lines and an ellipsis on the last
            // one, or with more than five lines, the text counts as truncated.
            if (linesCount >= sContentMaxLines) {
                int ellipsisCount = mContentText.getLayout().
                        getEllipsisCount(linesCount - 1);
                ellipsized = ellipsisCount > 0 || linesCount > sContentMaxLines;
            }
            // The expand button appears only for truncated content, and the listener receives the
            // same flag.
            mContentExpand.setVisibility(ellipsized ? VISIBLE : GONE);
            mListener.onContentDescriptionDrawn(ellipsized);
        }
    }

}
