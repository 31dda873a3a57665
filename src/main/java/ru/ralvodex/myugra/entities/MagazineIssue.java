/*
 * Extends BaseEntity with a date and an issue label for a magazine issue. getDetailedInfoText
 * renders both as one line. equals, hashCode, writeToParcel and clone each handle the inherited
 * part first and then add these two fields. The nested creator rebuilds the inherited fields
 * itself, one by one, so its read order must match what super.writeToParcel writes, followed by
 * eventDate and then issue.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Описание выпуска журнала.
 */
public final class MagazineIssue extends BaseEntity {

    public Date eventDate;
    public String issue;

    public MagazineIssue() {
        // empty
    }

    @Override
    public String getDetailedInfoText() {
        String stringDate = stringDate(this.eventDate);
        // With issue "12", the result is "12 от " followed by the text that stringDate returns for
        // eventDate.
        String s = String.format(sDetailedInfoFormat, this.issue, stringDate);

        return s;
    }

    public static final String sDetailedInfoFormat = "%s от %s";

    @Override
    protected String additionalString() {
        return ", eventDate=" + this.eventDate + ", issue=" + this.issue;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();

        final int prime = 31;
        result = prime * result + ((this.eventDate == null) ? 0 : this.eventDate.hashCode());
        result = result + ((this.issue == null) ? 0 : this.issue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object otherObject) {
        boolean equals;

        // instanceof is false for null, so null needs no separate check. The subclass fields are
        // compared only when super.equals already holds.
        if (otherObject instanceof MagazineIssue) {
            final MagazineIssue otherMagazineIssue = (MagazineIssue) otherObject;
            equals = super.equals(otherObject);
            equals = equals && AppUtils.fieldEqualsCompat(this.eventDate, otherMagazineIssue.eventDate);
            equals = equals && AppUtils.fieldEqualsCompat(this.issue, otherMagazineIssue.issue);
        }
        else {
            equals = false;
        }

        return equals;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // writeSerializable accepts a null date, and readSerializable then returns null, so
        // eventDate may be absent.
        dest.writeSerializable(this.eventDate);
        dest.writeString(this.issue);
    }
    
    @Override
    public String getEntityType() {
       return "magazine";
    }

    public static final Parcelable.Creator<MagazineIssue> CREATOR = new MagazineIssueParcelableCreator();

    private static class MagazineIssueParcelableCreator implements Parcelable.Creator<MagazineIssue> {

        @Override
        public MagazineIssue createFromParcel(Parcel source) {
            MagazineIssue magazineIssue = new MagazineIssue();

            // The creator's own class loader is used to resolve the parcelables, map and list
            // contents read below.
            final ClassLoader classLoader = getClass().getClassLoader();

            magazineIssue.id = source.readString();
            magazineIssue.parentId = source.readString();
            magazineIssue.title = source.readString();
            magazineIssue.phones = source.readString();
            magazineIssue.content = source.readString();
            magazineIssue.image = source.readParcelable(classLoader);
            magazineIssue.smallImage = source.readParcelable(classLoader);
            magazineIssue.overallRatingSum = (Integer) source.readValue(classLoader);
            magazineIssue.numberOfReviews = (Integer) source.readValue(classLoader);

            magazineIssue.address = source.readParcelable(classLoader);

            // The map and list entries are added into the collections the new instance already
            // holds rather than replacing those collections.
            magazineIssue.mSocialLinks.putAll(source.readHashMap(classLoader));
            magazineIssue.mImages.addAll(source.readArrayList(classLoader));

            magazineIssue.favorite = source.readInt() != 0;
            magazineIssue.cardTag = source.readString();

            magazineIssue.eventDate = (Date) source.readSerializable();
            magazineIssue.issue = source.readString();

            return magazineIssue;
        }

        @Override
        public MagazineIssue[] newArray(int size) {
            return new MagazineIssue[size];
        }

    }
    
    @Override
    public MagazineIssue clone() {
        MagazineIssue clone = new MagazineIssue();
        
        cloneBaseValues(clone);
        
        if (this.eventDate != null) {
            // Date is mutable, so a new instance keeps the clone from seeing later changes to the
            // original's date. A null date stays null.
            clone.eventDate = new Date(this.eventDate.getTime());
        }
        
        clone.issue = this.issue;
        
        return clone;
    }
}
