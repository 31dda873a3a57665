/*
 * Declares the review module's analytics hooks; the list fragment looks this plugin up by ID from
 * the analytics manager and calls the resume and scroll hooks.
 */
package ru.ralvodex.myugra.review;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsPlugin;
import ru.ralvodex.myugra.entities.BaseEntity;

/**
 * An {@link IAnalyticsPlugin} interface extension for the Review module.
 */
public interface IReviewAnalyticsPlugin extends IAnalyticsPlugin {

    int ID = R.id.review_analytics_plugin;

    void onReviewListScreenResume(BaseEntity entity);
    void onAddReviewScreenResume(BaseEntity entity);
    void onReviewListScroll(int position);
    void onAddReviewSuccess(BaseEntity entity, int rating);
}
