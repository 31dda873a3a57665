/*
 * Holds one review as public mutable fields and turns it into a Parcel and back. Value equality,
 * hashing and a text form are built over the same eight fields. The copy constructor gives a
 * second instance whose dates are separate objects, so changing a date on one doesn't touch the
 * other. writeToParcel and the nested creator must stay in step: each field is written and read in
 * one fixed order, so adding a field means changing both, along with equals, hashCode and
 * toString.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import ru.ralvodex.myugra.utils.AppUtils;

public final class Review implements Parcelable {

	public Review() {

	}

	/**
	 * Strings are immutable, so copying their references is enough. imageDescriptor is copied by
	 * reference, so both reviews share one ImageDescriptor object. A null date stays null, because
	 * a new Date is built only when the source has one.
	 */
	public Review(Review reviewToCopy) {
		this.id = reviewToCopy.id;
		this.parentId = reviewToCopy.parentId;
		this.content = reviewToCopy.content;
		this.imageDescriptor = reviewToCopy.imageDescriptor;
		this.rating = reviewToCopy.rating;
		this.createdBy = reviewToCopy.createdBy;
		if (reviewToCopy.createdAt != null) {
			this.createdAt = new Date(reviewToCopy.createdAt.getTime());
		}
		if (reviewToCopy.updatedAt != null) {
			this.updatedAt = new Date(reviewToCopy.updatedAt.getTime());
		}
	}

	/**
	 * Folds the same fields that equals compares, using multiplier 31, so equal reviews give equal
	 * hashes. A null field counts as 0 and rating is added as it is.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((parentId == null) ? 0 : parentId.hashCode());
		result = prime * result + ((content == null) ? 0 : content.hashCode());
		result = prime * result + ((imageDescriptor == null) ? 0 : imageDescriptor.hashCode());
		result = prime * result + rating;
		result = prime * result + ((createdBy == null) ? 0 : createdBy.hashCode());
		result = prime * result + ((createdAt == null) ? 0 : createdAt.hashCode());
		result = prime * result + ((updatedAt == null) ? 0 : updatedAt.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;

		if (this == o) {
			return true;
		}

		if (o == null || !(o instanceof Review)) {
			return false;
		}

		final Review other = (Review) o;
		result = result && AppUtils.fieldEqualsCompat(this.id, other.id);
		result = result && AppUtils.fieldEqualsCompat(this.parentId, other.parentId);
		result = result && AppUtils.fieldEqualsCompat(this.content, other.content);
		result = result && AppUtils.fieldEqualsCompat(this.imageDescriptor, other.imageDescriptor);
		result = result && (this.rating == other.rating);
		result = result && AppUtils.fieldEqualsCompat(this.createdBy, other.createdBy);
		result = result && AppUtils.fieldEqualsCompat(this.createdAt, other.createdAt);
		result = result && AppUtils.fieldEqualsCompat(this.updatedAt, other.updatedAt);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName())
				.append(" [id=")
				.append(id)
				.append(", parentId=")
				.append(parentId)
				.append(", content=")
				.append(content)
				.append(", imageDescriptor=")
				.append(imageDescriptor)
				.append(", rating=")
				.append(rating)
				.append(", createdBy=")
				.append(createdBy)
				.append(", createdAt=")
				.append(createdAt)
				.append(", updatedAt=")
				.append(updatedAt)
				.append("]");
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the wire format that createFromParcel reads back: three strings, the
	 * image parcelable, rating, createdBy, then the two dates as Serializable objects.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.parentId);
		dest.writeString(this.content);
		dest.writeParcelable(this.imageDescriptor, 0);
		dest.writeInt(this.rating);
		dest.writeString(this.createdBy);
		dest.writeSerializable(this.createdAt);
		dest.writeSerializable(this.updatedAt);
	}

	@SuppressWarnings({"JavaDoc", "JavadocReference"})
	public static final Parcelable.Creator<Review> CREATOR = new ReviewParcelableCreator();

	public String id;
	public String parentId;
	public String content;
	public ImageDescriptor imageDescriptor;
	public int rating;
	public String createdBy;

	public Date createdAt;
	public Date updatedAt;

	private static class ReviewParcelableCreator implements Parcelable.Creator<Review> {
		@Override
		public Review createFromParcel(Parcel source) {
			final Review result = new Review();
			// The creator's class loader is passed so readParcelable can find the ImageDescriptor
			// class when it rebuilds the object.
			ClassLoader classLoader = getClass().getClassLoader();
			result.id = source.readString();
			result.parentId = source.readString();
			result.content = source.readString();
			result.imageDescriptor = source.readParcelable(classLoader);
			result.rating = source.readInt();
			result.createdBy = source.readString();
			// readSerializable returns Object, so the dates are cast back to Date; a null written
			// for a missing date reads back as null.
			result.createdAt = (Date) source.readSerializable();
			result.updatedAt = (Date) source.readSerializable();
			return result;
		}

		@Override
		public Review[] newArray(int size) {
			return new Review[size];
		}
	}
}
