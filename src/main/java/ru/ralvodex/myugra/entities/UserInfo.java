/*
 * Holds a user's profile fields, linked social network accounts and five favourite lists: cards,
 * publications, photo reports, magazine issues and realty ids. The social accounts sit in a map
 * keyed by lowercased service name. Most favourite getters return copies, but getFavoriteCards
 * returns the live list. The copy constructor and the Parcel round trip both carry every field and
 * collection. equals and hashCode cover the profile fields and all six collections, so lists are
 * compared element by element and in order.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Объект, содержащий данные пользователя.
 */
public final class UserInfo implements Parcelable {
	
	/**
	 * Minimum age in years accepted by validateBirthDate.
	 */
	public static final int DEFAULT_AGE = 18;
	
	/** набор доступных состояний пола */
	public enum Gender {MALE, FEMALE}
	
	public String id;
	public String firstName;
	public String lastName;
	public ImageDescriptor image;
	public Gender gender;
	public DateTime birthDate;
	public String city;
	public String phone;
	public String email;
	
	/**
	 * Keys are always lowercased with Locale.US by addSocialInfo and getSocialInfo, so lookups
	 * ignore case.
	 */
	private final Map<String, SocialUserInfo> mSocialInfoMap = new HashMap<String, SocialUserInfo>();
	private final List<Card> mFavoriteCards = new ArrayList<Card>();
	private final List<Publication> mFavoritePublications = new ArrayList<Publication>();
	private final List<PhotoReport> mFavoritePhotoReports = new ArrayList<PhotoReport>();
	private final List<MagazineIssue> mFavoriteMagazineIssues = new ArrayList<MagazineIssue>();
	private final List<String> mFavoriteRealtyIds = new ArrayList<String>();
		
	public UserInfo() {
	}
	
	/**
	 * Shallow copy: the map and lists are new containers, but they hold the same element objects
	 * as the source, and image and birthDate are shared references.
	 */
	public UserInfo(UserInfo srcUserInfo) {
		this();
		
		this.id = srcUserInfo.id;
		this.firstName = srcUserInfo.firstName;
		this.lastName = srcUserInfo.lastName;
		this.image = srcUserInfo.image;
		this.gender = srcUserInfo.gender;
		this.birthDate = srcUserInfo.birthDate;
		this.city = srcUserInfo.city;
		this.phone = srcUserInfo.phone;
		this.email = srcUserInfo.email;

		this.mSocialInfoMap.putAll(srcUserInfo.mSocialInfoMap);
		this.mFavoriteCards.addAll(srcUserInfo.mFavoriteCards);
		this.mFavoritePublications.addAll(srcUserInfo.mFavoritePublications);
		this.mFavoritePhotoReports.addAll(srcUserInfo.mFavoritePhotoReports);
		this.mFavoriteMagazineIssues.addAll(srcUserInfo.mFavoriteMagazineIssues);
		this.mFavoriteRealtyIds.addAll(srcUserInfo.mFavoriteRealtyIds);

	}
	
	/**
	 * Returns false when the birth date is later than the current moment minus DEFAULT_AGE years,
	 * i.e. the user is younger than 18.
	 */
	public static boolean validateBirthDate(Calendar birthDateCalendar) {
		
		boolean result = true;
		Calendar minBirthdayDateCalendar = new GregorianCalendar();
		minBirthdayDateCalendar.setTimeInMillis(System.currentTimeMillis());
		minBirthdayDateCalendar.add(Calendar.YEAR, -UserInfo.DEFAULT_AGE);
		
		// The check is strictly "later than", so someone turning 18 at this exact moment passes; a
		// date one day later fails.
		if (birthDateCalendar.getTimeInMillis() > minBirthdayDateCalendar.getTimeInMillis()) {
			result = false;
		}
		
		return result;
	}

    public void addSocialInfo(final String socialService, SocialUserInfo socialInfo) {
        // Locale.US keeps lowercasing independent of the device locale, so a key stored on one
        // device matches on any other; a null service name throws NullPointerException.
        mSocialInfoMap.put(socialService.toLowerCase(Locale.US), socialInfo);
    }

    public Set<String> getSocialServices() {
    	
    	// A copy, so callers cannot add or remove map keys through the returned set.
    	Set<String> result = new HashSet<String>(mSocialInfoMap.keySet());
    	
    	return result;
    }

    public SocialUserInfo getSocialInfo(String socialService) {
        return mSocialInfoMap.get(socialService.toLowerCase(Locale.US));
    }
    
    public void addFavoriteCard(Card card) {
    	mFavoriteCards.add(card);
    }
    
    public void removeFavoriteCard(Card card) {
    	// Removes only the first card equal to the argument; nothing happens if it is absent.
    	mFavoriteCards.remove(card);
    }

    public List<Card> getFavoriteCards() {
    	// Unlike the other favourite getters, this returns the live list, so changes made by the
    	// caller change this user.
    	return mFavoriteCards;
    }
    
    public void addFavoriteRealtyId(String realtyId) {
    	mFavoriteRealtyIds.add(realtyId);
    }
    
    public void removeFavoriteRealtyId(String realtyId) {
    	mFavoriteRealtyIds.remove(realtyId);
    }

    public List<String> getFavoriteRealtyIds() {
    	return new ArrayList<String>(mFavoriteRealtyIds);
    }
    
    public void addFavoritePublication(Publication publication) {
    	mFavoritePublications.add(publication);
    }

    public List<Publication> getFavoritePublications() {
    	return new ArrayList<Publication>(mFavoritePublications);
    }
    
    public void addFavoritePhotoReport(PhotoReport photoReport) {
    	mFavoritePhotoReports.add(photoReport);
    }

    public List<PhotoReport> getFavoritePhotoReports() {
    	return new ArrayList<PhotoReport>(mFavoritePhotoReports);
    }

    public void addFavoriteMagazineIssue(MagazineIssue magazineIssue) {
    	mFavoriteMagazineIssues.add(magazineIssue);
    }

    public List<MagazineIssue> getFavoriteMagazineIssues() {
    	return new ArrayList<MagazineIssue>(mFavoriteMagazineIssues);
    }

    public void clearFavoritesList() {
    	// Empties all five favourite lists but keeps the profile fields and the linked social
    	// accounts.
    	mFavoriteCards.clear();
    	mFavoritePublications.clear();
    	mFavoritePhotoReports.clear();
    	mFavoriteMagazineIssues.clear();
    	mFavoriteRealtyIds.clear();
    }
    
    public String getFullUserName() {
    	
    	// With firstName "Ivan" and lastName "Petrov" the result is "Ivan Petrov"; a null lastName
    	// leaves just the first name.
    	String result = firstName;
    	
    	if (lastName != null) {
    		result += " " + lastName;
    	}
    	
    	return result;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((image == null) ? 0 : image.hashCode());
		result = prime * result + ((gender == null) ? 0 : gender.hashCode());
		result = prime * result + ((birthDate == null) ? 0 : birthDate.hashCode());
		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result + ((phone == null) ? 0 : phone.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + mSocialInfoMap.hashCode();
		result = prime * result + mFavoriteCards.hashCode();
		result = prime * result + mFavoritePublications.hashCode();
		result = prime * result + mFavoritePhotoReports.hashCode();
		result = prime * result + mFavoriteMagazineIssues.hashCode();
		result = prime * result + mFavoriteRealtyIds.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}
		
		if (obj == null || !(obj instanceof UserInfo)) {
			return false;
		}
		
		UserInfo other = (UserInfo) obj;
		
		return AppUtils.fieldEqualsCompat(id, other.id) &&
				AppUtils.fieldEqualsCompat(firstName, other.firstName) &&
				AppUtils.fieldEqualsCompat(lastName, other.lastName) &&
				AppUtils.fieldEqualsCompat(image, other.image) &&
				AppUtils.fieldEqualsCompat(gender, other.gender) &&
				AppUtils.fieldEqualsCompat(birthDate, other.birthDate) &&
				AppUtils.fieldEqualsCompat(city, other.city) &&
				AppUtils.fieldEqualsCompat(phone, other.phone) &&
				AppUtils.fieldEqualsCompat(email, other.email) &&
				mSocialInfoMap.equals(other.mSocialInfoMap) &&
				mFavoriteCards.equals(other.mFavoriteCards) &&
				mFavoritePublications.equals(other.mFavoritePublications) &&
				mFavoritePhotoReports.equals(other.mFavoritePhotoReports) &&
				mFavoriteMagazineIssues.equals(other.mFavoriteMagazineIssues) &&
				mFavoriteRealtyIds.equals(other.mFavoriteRealtyIds);
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() +
			" [id=" + id +
			", firstName=" + firstName +
			", lastName=" + lastName +
			", image=" + image +
			", gender=" + gender +
			", birthDate=" + birthDate +
			", city=" + city +
			", phone=" + phone +
			", email=" + email +
			", mSocialInfoMap=" + mSocialInfoMap +
			", mFavoriteCardsJson=" + mFavoriteCards +
			", mFavoritePublications=" + mFavoritePublications +
			", mFavoritePhotoReports=" + mFavoritePhotoReports +
			", mFavoriteMagazineIssues=" + mFavoriteMagazineIssues +
			", mFavoriteRealtyIds=" + mFavoriteRealtyIds +
			"]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel; gender and birthDate go in as Serializable
		// and are cast back when read.
		dest.writeString(id);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeParcelable(image, 0);
		dest.writeSerializable(gender);
		dest.writeSerializable(birthDate);
		dest.writeString(city);
		dest.writeString(phone);
		dest.writeString(email);
		
		dest.writeMap(mSocialInfoMap);
		dest.writeList(mFavoriteCards);
		dest.writeList(mFavoritePublications);
		dest.writeList(mFavoritePhotoReports);
		dest.writeList(mFavoriteMagazineIssues);
		dest.writeList(mFavoriteRealtyIds);
	}

	private static class UserInfoParcelableCreator implements Parcelable.Creator<UserInfo> {
		
		@Override
		public UserInfo createFromParcel(Parcel source) {
			UserInfo result = new UserInfo();
			// The creator's class loader lets the Parcel rebuild the ImageDescriptor and the
			// elements of the map and lists.
			ClassLoader classLoader = getClass().getClassLoader();
			
			result.id = source.readString();
			result.firstName = source.readString();
			result.lastName = source.readString();
			result.image = source.readParcelable(classLoader);
			result.gender = (Gender)source.readSerializable();
			result.birthDate = (DateTime)source.readSerializable();
			result.city = source.readString();
			result.phone = source.readString();
			result.email = source.readString();
			
			// readHashMap and readArrayList return raw collections, whose contents are copied into
			// the final fields created by the field initialisers.
			result.mSocialInfoMap.putAll( source.readHashMap(classLoader) );
			result.mFavoriteCards.addAll( source.readArrayList(classLoader) );
			result.mFavoritePublications.addAll( source.readArrayList(classLoader) );
			result.mFavoritePhotoReports.addAll( source.readArrayList(classLoader) );
			result.mFavoriteMagazineIssues.addAll( source.readArrayList(classLoader) );
			result.mFavoriteRealtyIds.addAll( source.readArrayList(classLoader) );
			
			return result;
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	}
	
	public static final Parcelable.Creator<UserInfo> CREATOR = new UserInfoParcelableCreator();
    	
}
