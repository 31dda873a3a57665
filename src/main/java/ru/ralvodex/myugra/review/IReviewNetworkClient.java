/*
 * Declares the network calls behind the review manager: fetching reviews for the current user or
 * for an entity by ID, adding a review with a local image URI, and editing or deleting one. Each
 * call takes a bearer token, returns a String and may throw NetworkUnavailableException or
 * LowConnectionException.
 */
package ru.ralvodex.myugra.review;

import android.net.Uri;

import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Review;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

/**
 * Used by reviewManager to perform various network-related operations.
 */
public interface IReviewNetworkClient {
    String getReviewsForUser(int skip, String bearerToken)
            throws NetworkUnavailableException, LowConnectionException;

    String getReviewsForEntity(String uuId, int skip, String bearerToken)
            throws NetworkUnavailableException, LowConnectionException;

    String addReview(BaseEntity entity, Review review, Uri localImageUri, String bearerToken)
            throws NetworkUnavailableException, LowConnectionException;

    String updateReview(Review editedReview, String bearerToken)
            throws NetworkUnavailableException, LowConnectionException;

    String deleteReview(Review deletedReview, String bearerToken)
            throws NetworkUnavailableException, LowConnectionException;
}
