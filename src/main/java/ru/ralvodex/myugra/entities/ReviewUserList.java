/*
 * Holds the reviews for a card, a map from account id to author details, and server-side counters.
 * It can be copied, merged with a newer page and parcelled. Reviews stay in insertion order in an
 * ArrayList. Authors are keyed by the id each UserInfo carries, so adding a second UserInfo with
 * the same id replaces the first. writeToParcel and the nested creator share one field order, and
 * equals, hashCode and toString cover all six pieces of state.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Структура, описывающая список комментариев с дополнительной информацией об авторах
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ReviewUserList implements Parcelable {

	public ReviewUserList() {

	}

	/**
	 * Количество комментариев к соответствующей карточке на сервере
	 */
	public int total;
	/**
	 * Суммарный рейтинг комментариев к соответствующей карточке на сервере
	 */
	public int overallRatingSum;
	/**
	 * Используется для запрашивания данных начиная с s-того комментария
	 */
	public int skip;
	/**
	 * Показывает, отправлял ли текущий пользователь отзыв к карточке
	 */
	public boolean reviewAlreadySent;

	private final List<Review> mReviews = new ArrayList<Review>();
	private final Map<String, UserInfo> mUserInfoMap = new HashMap<String, UserInfo>();

	// Inserts at position and shifts later reviews right. position must be between 0 and
	// getReviewCount(), or ArrayList throws IndexOutOfBoundsException.
	public void addReview(int position, Review review) {
		mReviews.add(position, review);
	}

	public void addReview(Review review) {
		mReviews.add(review);
	}

	public void addReviews(List<Review> reviews) {
		mReviews.addAll(reviews);
	}

	public Review getReviewAt(int position) {
		return mReviews.get(position);
	}

	public int getReviewCount() {
		return mReviews.size();
	}

	public void addUserInfo(UserInfo userInfo) {
		mUserInfoMap.put(userInfo.id, userInfo);
	}

	// Returns null when no author details were added for accountId.
	public UserInfo getUserInfo(String accountId) {
		return mUserInfoMap.get(accountId);
	}

	// Replaces all of this list's state with that of reviewUserList, clearing first so no earlier
	// review or author survives. Only references are copied, so the Review and UserInfo objects
	// are shared with the source.
	public void copyFrom(ReviewUserList reviewUserList) {
		mReviews.clear();
		mUserInfoMap.clear();
		this.total = reviewUserList.total;
		this.overallRatingSum = reviewUserList.overallRatingSum;
		this.skip = reviewUserList.skip;
		this.reviewAlreadySent = reviewUserList.reviewAlreadySent;
		mReviews.addAll(reviewUserList.mReviews);
		mUserInfoMap.putAll(reviewUserList.mUserInfoMap);
	}

	// Counters and reviewAlreadySent come from the fresh list, and skip stays 0. The fresh page
	// follows the old reviews that it skipped, so a fresh first page replaces them. Author details
	// from both lists are combined.
	public static ReviewUserList merge(ReviewUserList reviewListOld, ReviewUserList reviewListFresh) {
		final ReviewUserList result = new ReviewUserList();
		result.total = reviewListFresh.total;
		result.reviewAlreadySent = reviewListFresh.reviewAlreadySent;
		result.overallRatingSum = reviewListFresh.overallRatingSum;
		// The fresh map is added second, so when both lists hold the same account id, the fresh
		// UserInfo wins.
		result.mUserInfoMap.putAll(reviewListOld.mUserInfoMap);
		result.mUserInfoMap.putAll(reviewListFresh.mUserInfoMap);
		// Example: old holds 30 reviews and fresh has skip 20 with 10 reviews. Old reviews 0 to 19
		// are kept and the fresh ones follow, 30 in all. Math.min keeps subList in range when skip
		// exceeds the old size; for example, skip 50 with 30 old reviews keeps all 30.
		result.mReviews.addAll(reviewListOld.mReviews.subList(0,
				Math.min(reviewListFresh.skip, reviewListOld.mReviews.size())));
		result.mReviews.addAll(reviewListFresh.mReviews);
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mReviews == null) ? 0 : mReviews.hashCode());
		result = prime * result + ((mUserInfoMap != null) ? mUserInfoMap.hashCode() : 0);
		result = prime * result + overallRatingSum;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + ((reviewAlreadySent) ? 1231 : 1237);
		result = prime * result + skip;
		result = prime * result + total;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;

		if (this == o) {
			return true;
		}

		if (o == null || !(o instanceof ReviewUserList)) {
			return false;
		}

		final ReviewUserList other = (ReviewUserList) o;
		result = result && (this.total == other.total);
		result = result && (this.overallRatingSum == other.overallRatingSum);
		result = result && (this.skip == other.skip);
		result = result && (this.reviewAlreadySent == other.reviewAlreadySent);
		result = result && mReviews.equals(other.mReviews);
		result = result && mUserInfoMap.equals(other.mUserInfoMap);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName())
				.append(" [total=")
				.append(total)
				.append(", overallRatingSum=")
				.append(overallRatingSum)
				.append(", skip=")
				.append(skip)
				.append(", reviewAlreadySent=")
				.append(reviewAlreadySent)
				.append(", mReviews=")
				.append(mReviews)
				.append(", mUserInfoMap=")
				.append(mUserInfoMap)
				.append("]");
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Writes total, overallRatingSum, skip, the flag as 1 or 0, the review list, then the author
	// map; createFromParcel reads them in the same order.
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.total);
		dest.writeInt(this.overallRatingSum);
		dest.writeInt(this.skip);
		dest.writeInt(this.reviewAlreadySent ? 1 : 0);
		dest.writeList(this.mReviews);
		dest.writeMap(this.mUserInfoMap);
	}

	private static class ReviewUserListParcelableCreator implements Parcelable.Creator<ReviewUserList> {
		@Override
		public ReviewUserList createFromParcel(Parcel source) {
			final ReviewUserList result = new ReviewUserList();
			// The creator's class loader is given to readArrayList and readHashMap so the Review
			// entries and the map values can be rebuilt as their own classes.
			ClassLoader classLoader = getClass().getClassLoader();
			result.total = source.readInt();
			result.overallRatingSum = source.readInt();
			result.skip = source.readInt();
			// Only 1 counts as true, which matches the 1 that writeToParcel writes for a sent
			// review.
			result.reviewAlreadySent = source.readInt() == 1;
			result.mReviews.addAll(source.readArrayList(classLoader));
			result.mUserInfoMap.putAll(source.readHashMap(classLoader));
			return result;
		}

		@Override
		public ReviewUserList[] newArray(int size) {
			return new ReviewUserList[size];
		}
	}

	@SuppressWarnings("JavaDoc")
	public static final Parcelable.Creator<ReviewUserList> CREATOR = new ReviewUserListParcelableCreator();
}
