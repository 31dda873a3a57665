/*
 * Holds one social network link for an account as four public fields. Value equality, hashing and
 * a text form are built over all four, and the fields are parcelled in a fixed order.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Сущность соц сетей для аккаунта
 *
 */
public final class SocialUserInfo implements Parcelable {

	public SocialUserInfo() { }

	/**
	 * Folds the same four fields that equals compares, using multiplier 31. Null strings count as
	 * 0, and configured counts as 1231 or 1237, like Boolean.hashCode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((profileId == null) ? 0 : profileId.hashCode());
		result = prime * result + ((userName == null) ? 0: userName.hashCode());
		result = prime * result + ((avatarImageUrl != null) ? avatarImageUrl.hashCode() : 0);
		result = prime * result + (configured ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this == o) {
			return true;
		}
		if (o == null || !(o instanceof SocialUserInfo)) {
			return false;
		}
		final SocialUserInfo other = (SocialUserInfo) o;
		result = result && AppUtils.fieldEqualsCompat(this.profileId, other.profileId);
		result = result && AppUtils.fieldEqualsCompat(this.userName, other.userName);
		result = result && AppUtils.fieldEqualsCompat(this.avatarImageUrl, other.avatarImageUrl);
		result = result && (this.configured == other.configured);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName())
				.append(" [profileId=")
				.append(profileId)
				.append(", userName=")
				.append(userName)
				.append(", avatarImageUrl=")
				.append(avatarImageUrl)
				.append(", configured=")
				.append(configured)
				.append("]");
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes profileId, userName, avatarImageUrl, then configured as 1 or 0; createFromParcel must
	 * read them in this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.profileId);
		dest.writeString(this.userName);
		dest.writeString(this.avatarImageUrl);
		dest.writeInt(this.configured ? 1 : 0);
	}

	@SuppressWarnings({"JavaDoc", "JavadocReference"})
	public static final Parcelable.Creator<SocialUserInfo> CREATOR = new SocialUserInfoParcelableCreator();

	public String profileId;
	public String userName;
	public String avatarImageUrl;
	public boolean configured;

	/**
	 * Builds instances for the Android Parcelable framework through CREATOR. newArray only
	 * allocates the array, leaving every slot null.
	 */
	private static class SocialUserInfoParcelableCreator implements Parcelable.Creator<SocialUserInfo> {
		@Override
		public SocialUserInfo createFromParcel(Parcel source) {
			final SocialUserInfo result = new SocialUserInfo();
			result.profileId = source.readString();
			result.userName = source.readString();
			result.avatarImageUrl = source.readString();
			// Any nonzero int reads as true, so the 1 written for true comes back as true.
			result.configured = source.readInt() != 0;
			return result;
		}

		@Override
		public SocialUserInfo[] newArray(int size) {
			return new SocialUserInfo[size];
		}
	}
}
