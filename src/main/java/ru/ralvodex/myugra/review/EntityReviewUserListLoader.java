/*
 * Fetches one page of an entity's reviews off the main thread and merges it into the list already
 * held. It then writes the new review count and rating sum onto the cached full copy of the
 * entity. The fragment creates one loader per page with the skip and its current list, and
 * destroys it when the result arrives.
 */
package ru.ralvodex.myugra.review;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.ReviewUserList;

/**
 * A {@link android.support.v4.content.Loader} that is used to load a list of Reviews of a given entity.
 */
public final class EntityReviewUserListLoader extends AsyncTaskLoader<OperationResult<ReviewUserList>> {

    private final IReviewManager mReviewManager;
    private final ICatalogManager mCatalogManager;
    private final BaseEntity mEntity;
    private final int mSkip;
    /**
     * Null on the first load; the fetched page is then returned as it is instead of being merged.
     */
    private ReviewUserList mOriginalReviewUserList;

    public EntityReviewUserListLoader(Context context, IReviewManager reviewManager,
                                      ICatalogManager catalogManager, BaseEntity entity,
                                      int skip, ReviewUserList originalReviewUserList) {
        super(context);

        this.mReviewManager = reviewManager;
        this.mCatalogManager= catalogManager;
        this.mEntity = entity;
        this.mSkip = skip;
        this.mOriginalReviewUserList = originalReviewUserList;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is kept here, so every start of the loader runs a new fetch.
        forceLoad();
    }

    @Override
    public OperationResult<ReviewUserList> loadInBackground() {
        final OperationResult<ReviewUserList> result = mReviewManager.getReviewUserListForEntity(mEntity.id, mSkip);
        if (result.resultObject != null) {
            if (mOriginalReviewUserList != null) {
                // merge gets the held list first and the new page second; the merged list becomes
                // the result object.
                result.resultObject = ReviewUserList.merge(mOriginalReviewUserList, result.resultObject);
            }

            // keep the review stats of the cached catalog entity in sync
            BaseEntity fullEntity = null;
            // Only the four type strings below have a cached full entity to update; any other
            // type, or a lookup returning null, leaves the stats untouched.
            final String entityType = mEntity.getEntityType();
            if ("card".equals(entityType)) {
                fullEntity = mCatalogManager.getCityPack().getCardById(mEntity.id);
            } else if ("publication".equals(entityType)) {
                fullEntity = mCatalogManager.getCachedFullPublicationById(mEntity.id);
            } else if ("photoreport".equals(entityType)) {
                fullEntity = mCatalogManager.getCachedFullPhotoReportById(mEntity.id);
            } else if ("magazine".equals(entityType)){
                fullEntity = mCatalogManager.getCachedFullMagazineById(mEntity.id);
            }
            if (fullEntity != null) {
                // The cached object is changed in place from the background thread, using total
                // and overallRatingSum of the result list.
                fullEntity.numberOfReviews = result.resultObject.total;
                fullEntity.overallRatingSum = result.resultObject.overallRatingSum;
            }
        }
        return result;
    }

}
