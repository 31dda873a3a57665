/*
 * Sends review events to Google Analytics through the tracking helpers of GoogleAnalyticsPlugin.
 * It records screen views for the review list and add-review screens, and events for scroll depth
 * and added reviews.
 */
package ru.ralvodex.myugra.review;

import com.google.android.gms.analytics.HitBuilders;

import ru.ralvodex.myugra.analytics.GoogleAnalyticsPlugin;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;
import ru.ralvodex.myugra.entities.BaseEntity;

/**
 * A Google Analytics {@link IReviewAnalyticsPlugin} implementation.
 */
public final class ReviewGoogleAnalyticsPlugin extends GoogleAnalyticsPlugin
        implements IReviewAnalyticsPlugin {

    /**
     * Used both in screen names and as the event category.
     */
    private static final String REVIEWS = "Отзывы";
    private static final String ADD = "Добавление";

    public ReviewGoogleAnalyticsPlugin(GoogleTrackerWrapper googleTrackerWrapper) {
        super(googleTrackerWrapper);
    }

    @Override
    public void onReviewListScreenResume(BaseEntity entity) {
        final String screenName = buildReviewListScreenName(entity);
        trackScreen(screenName);
    }

    @Override
    public void onAddReviewScreenResume(BaseEntity entity) {
        final String screenName = buildAddReviewScreenName(entity);
        trackScreen(screenName);
    }

    @Override
    public void onReviewListScroll(int position) {
        final String category = REVIEWS;
        final String action = "Скрол";
        // The position becomes the event label; for example, 12 is sent as "12". The fragment
        // calls this only with increasing depths.
        final String label = String.valueOf(position);

        trackEvent(category, action, label);
    }

    @Override
    public void onAddReviewSuccess(BaseEntity entity, int rating) {
        final String category = REVIEWS;
        final String action = "Добавление отзыва";
        final String label = entity.title;

        final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        // The rating goes into the custom dimension at INDEX_RATING from the base class, and the
        // label carries the entity title.
        eventBuilder.setCustomDimension(INDEX_RATING, String.valueOf(rating));

        trackEvent(category, action, label, eventBuilder);
    }

    /**
     * Joins fixed parts with " - "; for a title "Museum" the result is "Карточка - Museum -
     * Отзывы".
     */
    private static String buildReviewListScreenName(BaseEntity entity) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Карточка")
                .append(" - ")
                .append(entity.title)
                .append(" - ")
                .append(REVIEWS);
        return sb.toString();
    }

    /**
     * Same text as the list screen name with " - " and ADD appended, so both screen names start
     * the same way.
     */
    private static String buildAddReviewScreenName(BaseEntity entity) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Карточка")
                .append(" - ")
                .append(entity.title)
                .append(" - ")
                .append(REVIEWS)
                .append(" - ")
                .append(ADD);
        return sb.toString();
    }
}
