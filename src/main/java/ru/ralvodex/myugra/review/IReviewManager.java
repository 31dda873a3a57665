package ru.ralvodex.myugra.review;

import android.net.Uri;

import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Review;
import ru.ralvodex.myugra.entities.ReviewUserList;

/**
 * By main responsibility a reviewManager is to provide user-generated Review list for entities and
 * manage this content.
 */
public interface IReviewManager {

    /**
     * Operation type codes passed to OnOperationListener callbacks.
     */
    int OPERATION_ADD = 1;
    int OPERATION_UPDATE = 2;
    int OPERATION_DELETE = 3;

    OperationResult<ReviewUserList> getReviewUserListForUser(int skip);

    /**
     * skip is the number of reviews already loaded; results start after them.
     */
    OperationResult<ReviewUserList> getReviewUserListForEntity(String entityId, int skip);

    /**
     * Add Review to specified entity
     * @param entity entity to add review for (card or publication)
     * @param review review to add
     * @param imageUri local URI of the image that is uploaded
     * @return result of operation
     */
    OperationResult<Boolean> addReview(BaseEntity entity, Review review, Uri imageUri);

    void addReviewAsync(BaseEntity entity, Review review, Uri imageUri);

    OperationResult<Boolean> updateReview(Review editedReview);

    OperationResult<Boolean> deleteReview(Review deletedReview);

    void registerOnOperationListener(OnOperationListener operationListener);

    void unregisterOnOperationListener(OnOperationListener operationListener);

    /**
     * Registered listeners get a start call and a finish call carrying the operation code and the
     * result.
     */
    public interface OnOperationListener {
        void onOperationStart(IReviewManager sender, int operationType, Review review);

        void onOperationFinish(IReviewManager sender, int operationType, Review review, OperationResult<Boolean> result);
    }
}
