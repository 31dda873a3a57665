/*
 * Models one publication of a given kind on top of BaseEntity, adding start and end dates, a card
 * link, audio tracks and an extra text field. Publications sort with the latest start date first.
 * The type decides which date is shown and in what format. Map details fall back to a related card
 * when the publication has no geo point. writeToParcel appends these fields after the base ones,
 * and the nested creator reads both groups back in that order. clone builds a copy with new Date
 * objects and cloned audio descriptors.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.ralvodex.myugra.utils.AppUtils;

public final class Publication extends BaseEntity implements Comparable<Publication> {

    public static final String DATES_START_END_FORMAT = "%s - %s";

    // Later start dates sort first
    @Override
    public int compareTo(@NonNull Publication anotherPublication) {
        return anotherPublication.startDate.compareTo(this.startDate);
    }

    public enum Type {
        NEWS,
        ACTION,
        EVENT,
        TOUR,
        ETHNIC
    }

    /**
     * New publications default to NEWS, so getDetailedInfoText shows a date without a time unless
     * the type is changed.
     */
    public Type type = Type.NEWS;
    public String cardId;

    public Date startDate;
    public Date endDate;
    private final List<AudioDescriptor> mAudio = new ArrayList<>();

    public String specialField;

    public void addAudio(final AudioDescriptor audioDescriptor) {
        mAudio.add(audioDescriptor);
    }

    public void addAudioList(final List<AudioDescriptor> audioList) {
        mAudio.addAll(audioList);
    }

    public AudioDescriptor getAudioAt(final int pos) {
        return mAudio.get(pos);
    }

    /**
     * Returns a new list, so callers can add or remove items without touching this publication;
     * the descriptors inside are the same objects.
     */
    public List<AudioDescriptor> copyAudioDescriptors() {
        return new ArrayList<>(mAudio);
    }

    @Override
    public boolean hasAudio() {
        return mAudio.size() > 0;
    }

    public int getAudioCount() {
        return mAudio.size();
    }

    /**
     * Picks the entity that supplies map details: the related card when this publication has no
     * geo point and a card is given, otherwise this publication itself, even if it lacks a geo
     * point.
     */
    public BaseEntity getMapDetailedInfo(final Card relatedCard) {

        final GeoPoint geoPoint = getGeoPointInfo();
        if (geoPoint == null && relatedCard != null) {
            return relatedCard;
        } else {
            return this;
        }
    }

    @Override
    public String getDetailedInfoText() {

        String s = "";
        // Tour and ethnic entries get an empty string and no date at all.
        if (type == Type.ETHNIC || type == Type.TOUR) {
            return s;
        }

        final Date date;
        // Actions show when they end; news and events show when they start.
        if (type == Type.ACTION) {
            date = endDate;
        }
        else {
            date = startDate;
        }

        final String formatPattern;
        // News shows only the day, as pattern dd.MM.yyyy; every other type adds hours and minutes
        // as dd.MM.yyyy HH:mm, formatted in the device's default locale.
        if (type == Type.NEWS) {
            formatPattern = "dd.MM.yyyy";
        } else {
            formatPattern = "dd.MM.yyyy" + " " + "HH:mm";
        }

        final SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());

        // A missing date for the chosen type yields an empty string instead of a formatting error.
        if (date != null) {
            s = sdf.format(date);
        }
        return s;
    }

    @Override
    protected String additionalString() {
        return ", type=" + type + ", cardId=" + cardId + ", startDate=" + startDate + ", endDate=" + endDate
                + ", mAudio=" + mAudio + ", specialField=" + specialField;
    }

    @Override
    public int hashCode() {
        // Starts from the base-entity hash and folds in each own field with a factor of 31, with a
        // null field adding 0; the fields match those compared in equals.
        int hash = super.hashCode();
        hash *= 31;
        if (this.type != null) {
            hash += this.type.hashCode();
        }
        hash *= 31;
        if (this.cardId != null) {
            hash += this.cardId.hashCode();
        }
        hash *= 31;
        if (this.startDate != null) {
            hash += this.startDate.hashCode();
        }
        hash *= 31;
        if (this.endDate != null) {
            hash += this.endDate.hashCode();
        }
        hash *= 31;
        hash += this.mAudio.hashCode();
        hash *= 31;
        if (this.specialField != null) {
            hash += this.specialField.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof Publication) {
            boolean result;
            result = super.equals(obj);
            final Publication other = (Publication) obj;
            result = result && AppUtils.fieldEqualsCompat(this.type, other.type);
            result = result && AppUtils.fieldEqualsCompat(this.cardId, other.cardId);
            result = result && AppUtils.fieldEqualsCompat(this.startDate, other.startDate);
            result = result && AppUtils.fieldEqualsCompat(this.endDate, other.endDate);
            result = result && this.mAudio.equals(other.mAudio);
            result = result && AppUtils.fieldEqualsCompat(this.specialField, other.specialField);
            return result;
        }
        return false;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Base fields go first, and createFromParcel reads everything back in this exact order, so
        // adding or reordering a write needs the same change there.
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.type);
        dest.writeString(this.cardId);
        dest.writeSerializable(this.startDate);
        dest.writeSerializable(this.endDate);
        dest.writeList(this.mAudio);
        dest.writeString(this.specialField);
    }

    @Override
    public String getEntityType() {
        return "publication";
    }

    public static final Parcelable.Creator<Publication> CREATOR = new PublicationParcelableCreator();

    @Override
    public Publication clone() {
        final Publication other = new Publication();
        cloneBaseValues(other);

        other.type = this.type;
        other.cardId = this.cardId;
        // Dates are mutable, so each one is copied; a null date stays null in the copy.
        if (this.startDate != null) {
            other.startDate = new Date(this.startDate.getTime());
        }
        if (this.endDate != null) {
            other.endDate = new Date(this.endDate.getTime());
        }
        // Each audio descriptor is cloned, so the copy's audio list shares no descriptor objects
        // with this one.
        for (final AudioDescriptor audio : mAudio) {
            other.mAudio.add(audio.clone());
        }
        other.specialField = this.specialField;

        return other;
    }


    private static class PublicationParcelableCreator implements Parcelable.Creator<Publication> {
        @SuppressWarnings("unchecked")
        @Override
        public Publication createFromParcel(final Parcel source) {
            final Publication publication = new Publication();
            // The creator's own class loader is passed, so nested parcelables and list items of
            // app classes can be resolved.
            final ClassLoader loader = getClass().getClassLoader();

            publication.id = source.readString();
            publication.parentId = source.readString();
            publication.title = source.readString();
            publication.phones = source.readString();
            publication.content = source.readString();
            publication.image = source.readParcelable(loader);
            publication.smallImage = source.readParcelable(loader);
            publication.overallRatingSum = (Integer) source.readValue(loader);
            publication.numberOfReviews = (Integer) source.readValue(loader);
            publication.address = source.readParcelable(loader);

            // Social links and images go into the entity's existing final collections, and
            // favorite travels as an int where any non-zero value means true.
            publication.mSocialLinks.putAll(source.readHashMap(loader));
            publication.mImages.addAll(source.readArrayList(loader));
            publication.favorite = source.readInt() != 0;
            publication.cardTag = source.readString();

            publication.type = (Type) source.readSerializable();
            publication.cardId = source.readString();
            publication.startDate = (Date) source.readSerializable();
            publication.endDate = (Date) source.readSerializable();
            publication.mAudio.addAll(source.readArrayList(loader));
            publication.specialField = source.readString();

            return publication;
        }

        @Override
        public Publication[] newArray(final int size) {
            return new Publication[size];
        }
    }
}
