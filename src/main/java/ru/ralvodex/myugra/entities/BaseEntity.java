/*
 * Holds the fields that content entities share: ids, title, phones, content, main and small
 * images, rating counters, an Address, social links by service, extra images and a favorite flag.
 * Address details are read through null-safe getters. Overloads that take a related Card fall back
 * to that card's values when this entity's own are empty. writeToParcel writes every field in a
 * fixed order, and cloneBaseValues copies the base state into another instance for clone
 * implementations.
 */
package ru.ralvodex.myugra.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Subclasses supply getDetailedInfoText, the extra toString text from additionalString, and clone.
 * The IFavoriteType methods at the end return base values.
 */
public abstract class BaseEntity implements Parcelable, Cloneable, IFavoriteType {
    public static final String TYPE_PHOTOREPORT = "photoreport";
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_PUBLICATION = "publication";
    public static final String TYPE_CARD = "card";

    public String id;
    public String parentId;
    public String title;
    public String phones;
    public String content;
    public ImageDescriptor image;
    public ImageDescriptor smallImage;
    public Integer overallRatingSum;
    public Integer numberOfReviews;
    public Address address;

    /**
     * Final and created in the constructor, so never null; each entry maps a service name to its
     * link.
     */
    protected final Map<String, String> mSocialLinks;
    /**
     * Extra images only; the main image lives in image and is counted separately by the
     * WithMainImage methods.
     */
    protected final List<ImageDescriptor> mImages;

    public boolean favorite;
    /**
     * Defaults to empty. It is parcelled and printed but is not part of equals or hashCode.
     */
    public String cardTag = "";

    public void addImage(ImageDescriptor imageDescriptor) {
        mImages.add(imageDescriptor);
    }

    public int getImagesCount() {
        return mImages.size();
    }

    /**
     * position indexes the extra images only, from 0 to getImagesCount() - 1; anything else throws
     * IndexOutOfBoundsException.
     */
    public ImageDescriptor getImageAt(int position) {
        return mImages.get(position);
    }

    /**
     * Adds one for a non-null main image, so three extra images plus a main image give 4.
     */
    public int getImagesCountWithMainImage() {
        int size = getImagesCount();
        if (image != null) {
            size++;
        }
        return size;
    }

    /**
     * Returns a new list with the main image first, so changing the list leaves this entity alone;
     * the descriptors inside are the same objects.
     */
    public List<ImageDescriptor> copyImagesWithMainImage() {
        List<ImageDescriptor> descriptors = new ArrayList<ImageDescriptor>();
        if (image != null) {
            descriptors.add(image);
        }
        descriptors.addAll(mImages);
        return descriptors;
    }

    /**
     * A second link for the same service replaces the first.
     */
    public void addSocialLink(String service, String link) {
        mSocialLinks.put(service, link);
    }

    public void addAllSocialLinks(Map<String, String> socialLinks) {
        mSocialLinks.putAll(socialLinks);
    }

    public String getSocialLink(String service) {
        return mSocialLinks.get(service);
    }

    /**
     * Returns a copy of the key set, so removing names from it does not drop links.
     */
    public Set<String> getSocialLinkServices() {
        return new HashSet<String>(mSocialLinks.keySet());
    }

    public BaseEntity() {
        this.mSocialLinks = new HashMap<String, String>();
        this.mImages = new ArrayList<ImageDescriptor>();
    }

    /**
     * Formats as day.month.four-digit year in the default locale; a null date gives "". A new
     * formatter per call means no SimpleDateFormat instance is shared between threads.
     */
    public static String stringDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return date != null ? formatter.format(date) : "";
    }

    /**
     * Both this and hasWorkTime return false in this class; overrides can decide otherwise.
     */
    public boolean hasAudio() {
        return false;
    }

    public boolean hasWorkTime() {
        return false;
    }

    public boolean hasEmail() {
        return !TextUtils.isEmpty(getContactEmail());
    }

    public boolean hasPhones() {
        return !TextUtils.isEmpty(phones);
    }

    /**
     * Uses this entity's phones unless that list is empty, then the related card's. With no phones
     * and a null card, the result is an empty list.
     */
    public List<String> getPhonesList(Card relatedCard) {
        List<String> result = getPhonesList();
        if (result.isEmpty() && relatedCard != null) {
            result = relatedCard.getPhonesList();
        }
        return result;
    }

    /**
     * Splits on commas without trimming, so "1, 2" gives "1" and " 2". The split result from
     * Arrays.asList is fixed-size, so add or remove on it throws UnsupportedOperationException.
     * The empty case returns a modifiable ArrayList.
     */
    public List<String> getPhonesList() {
        List<String> result = new ArrayList<String>();
        if (!AppUtils.isStringEmpty(phones)) {
            String[] resultArray = phones.split(",");
            result = Arrays.asList(resultArray);
        }
        return result;
    }

    public boolean hasFirmName() {
        return !TextUtils.isEmpty(getFirmNameInfo());
    }

    public boolean hasFias() {
        return !TextUtils.isEmpty(getFiasInfo());
    }

    /**
     * True when any address part or the phones value is set; phones count here even though they
     * are not stored in address.
     */
    public boolean hasAddress() {
        return hasEmail() || getGeoPointInfo() != null || hasFirmName() || hasFias() || hasPhones();
    }

    /**
     * Mixes the same fields that equals compares, multiplying by 31 at each step; favorite adds
     * 1231 or 1237, like Boolean.hashCode.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((parentId == null) ? 0 : parentId.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((phones == null) ? 0 : phones.hashCode());
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        result = prime * result + ((image == null) ? 0 : image.hashCode());
        result = prime * result + ((smallImage == null) ? 0 : smallImage.hashCode());
        result = prime * result + ((overallRatingSum == null) ? 0 : overallRatingSum.hashCode());
        result = prime * result + ((numberOfReviews == null) ? 0 : numberOfReviews.hashCode());
        result = prime * result + (address != null ? address.hashCode() : 0);
        result = prime * result + mSocialLinks.hashCode();
        result = prime * result + mImages.hashCode();
        result = prime * result + (favorite ? 1231 : 1237);
        return result;
    }

    /**
     * instanceof admits any subclass, and only base fields are compared. Two entities of different
     * subclasses with equal base fields are therefore equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || !(obj instanceof BaseEntity)) {
            result = false;
        } else {
            BaseEntity other = (BaseEntity) obj;
            result = AppUtils.fieldEqualsCompat(id, other.id);
            result = result && AppUtils.fieldEqualsCompat(parentId, other.parentId);
            result = result && AppUtils.fieldEqualsCompat(title, other.title);
            result = result && AppUtils.fieldEqualsCompat(phones, other.phones);
            result = result && AppUtils.fieldEqualsCompat(content, other.content);
            result = result && AppUtils.fieldEqualsCompat(image, other.image);
            result = result && AppUtils.fieldEqualsCompat(smallImage, other.smallImage);
            result = result && AppUtils.fieldEqualsCompat(overallRatingSum, other.overallRatingSum);
            result = result && AppUtils.fieldEqualsCompat(numberOfReviews, other.numberOfReviews);
            result = result && AppUtils.fieldEqualsCompat(address, other.address);
            result = result && mSocialLinks.equals(other.mSocialLinks);
            result = result && mImages.equals(other.mImages);
            result = result && (favorite == other.favorite);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append(getClass().getSimpleName());
        string.append(" [");
        string.append("id=");
        string.append(id);
        string.append(", parentId=");
        string.append(parentId);
        string.append(", title=");
        string.append(title);
        string.append(", phones=");
        string.append(phones);
        string.append(", content=");
        string.append(content);
        string.append(", image=");
        string.append(image);
        string.append(", smallImage=");
        string.append(smallImage);
        string.append(", overallRatingSum=");
        string.append(overallRatingSum);
        string.append(", numberOfReviews=");
        string.append(numberOfReviews);
        string.append(", address=");
        string.append(address);
        string.append(", mSocialLinks=");
        string.append(mSocialLinks);
        string.append(", mImages=");
        string.append(mImages);
        string.append(", favorite=");
        string.append(favorite);
        string.append(", cardTag=");
        string.append(cardTag);
        // Appended straight after cardTag; no separator is added here.
        string.append(additionalString());
        string.append("]");
        return string.toString();
    }

    public abstract String getDetailedInfoText();

    protected abstract String additionalString();

    public String getContentString(Context context) {
        return content;
    }

    /**
     * Null when there is no address. Otherwise returns Address.getAddressString, which may put the
     * firm name on its own line.
     */
    public final String getAddressString() {
        String result = null;
        if (address != null) {
            result = address.getAddressString();
        }
        return result;
    }

    /**
     * Each of these getters reads one Address field and returns null when address is null, so
     * callers need no null check on address.
     */
    public final String getContactEmail() {
        String email = null;
        if (address != null) {
            email = address.email;
        }
        return email;
    }

    public final String getFirmNameInfo() {
        String firmName = null;
        if (address != null) {
            firmName = address.firmName;
        }
        return firmName;
    }

    public final String getFiasInfo() {
        String fias = null;
        if (address != null) {
            fias = address.fias;
        }
        return fias;
    }

    public final GeoPoint getGeoPointInfo() {
        GeoPoint geoPoint = null;
        if (address != null) {
            geoPoint = address.geoPoint;
        }
        return geoPoint;
    }

    /**
     * Prefers this entity's address text. If that is null or empty by AppUtils.isStringEmpty and a
     * card is given, it uses the card's no-argument getAddressString, so the fallback goes only
     * one level.
     */
    public final String getAddressString(Card relatedCard) {
        String result = null;
        if (address != null) {
            result = address.getAddressString();
        }
        if (AppUtils.isStringEmpty(result) && relatedCard != null) {
            result = relatedCard.getAddressString();
        }
        return result;
    }

    /**
     * Same fallback rule as above, for email here and for firm name below.
     */
    public final String getContactEmail(Card relatedCard) {
        String result = getContactEmail();
        if (AppUtils.isStringEmpty(result) && relatedCard != null) {
            result = relatedCard.getContactEmail();
        }
        return result;
    }

    public final String getFirmNameInfo(Card relatedCard) {
        String result = getFirmNameInfo();
        if (AppUtils.isStringEmpty(result) && relatedCard != null) {
            result = relatedCard.getFirmNameInfo();
        }
        return result;
    }

    /**
     * Falls back only when this entity has no point at all, since a GeoPoint is checked just for
     * null.
     */
    public final GeoPoint getGeoPointInfo(Card relatedCard) {
        GeoPoint result = getGeoPointInfo();
        if (result == null && relatedCard != null) {
            result = relatedCard.getGeoPointInfo();
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out in declaration order with cardTag last, and any reader must take them back in
     * exactly this order. writeValue keeps null Integers as null, and favorite is sent as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(title);
        dest.writeString(phones);
        dest.writeString(content);
        dest.writeParcelable(image, 0);
        dest.writeParcelable(smallImage, 0);
        dest.writeValue(overallRatingSum);
        dest.writeValue(numberOfReviews);
        dest.writeParcelable(address, 0);
        dest.writeMap(mSocialLinks);
        dest.writeList(mImages);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeString(cardTag);
    }

    /**
     * Copies base state into other, which is normally a fresh instance. Images and address are
     * cloned, while strings and Integers are shared because they are immutable. Social links and
     * images are added to whatever other already holds, so a non-empty target ends up with mixed
     * contents.
     */
    protected void cloneBaseValues(BaseEntity other) {
        other.id = id;
        other.parentId = parentId;
        other.title = title;
        other.phones = phones;
        other.content = content;
        if (image != null) {
            other.image = image.clone();
        }
        if (smallImage != null) {
            other.smallImage = smallImage.clone();
        }
        other.overallRatingSum = overallRatingSum;
        other.numberOfReviews = numberOfReviews;
        if (address != null) {
            other.address = address.clone();
        }
        other.mSocialLinks.putAll(mSocialLinks);
        for (ImageDescriptor imageToClone : mImages) {
            other.mImages.add(imageToClone.clone());
        }
        other.favorite = favorite;
    }

    /**
     * Subclasses must implement this and may narrow the return type to their own class.
     */
    @Override
    public abstract BaseEntity clone();

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDetailInfoText() {
        return content;
    }

    @Override
    public ImageDescriptor getImg() {
        return image;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Base values for IFavoriteType: a price of 0 here and, below, no creation date.
     */
    @Override
    public int getPrice() {
        return 0;
    }

    @Override
    public Date getCreateAt() {
        return null;
    }
}
