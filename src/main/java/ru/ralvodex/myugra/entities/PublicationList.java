/*
 * Keeps a set of publications together with an expected total count and decides whether a newly
 * loaded set should replace the current one. Lookups by id scan the list in order.
 * conditionallyUpdateTo relies on noNeedUpdateTo, which in turn relies on equals. The Parcelable
 * part writes only total and the publications, so cityId is not carried across a parcel.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.utils.AppUtils;

public class PublicationList implements Parcelable {

    public String cityId;
    /**
     * Expected number of publications, which isFullLoaded compares against the loaded count; it
     * starts at 0, so an empty new list counts as fully loaded.
     */
    public Integer total = 0;
    private final List<Publication> mPublications = new ArrayList<>();

    public void addPublication(final Publication publication) {
        mPublications.add(publication);
    }

    /**
     * Clears first, so the list then holds exactly the new items, unlike addPublicationsList,
     * which appends.
     */
    public void replacePublicationsList(final List<Publication> newPublicationsList) {
        mPublications.clear();
        mPublications.addAll(newPublicationsList);
    }

    public void addPublicationsList(final List<Publication> publicationsList) {
        mPublications.addAll(publicationsList);
    }

    public int getPublicationsCount() {
        return mPublications.size();
    }

    /**
     * Linear scan that returns the index of the first publication whose id equals the argument, or
     * -1 when none does; each stored publication needs a non-null id because equals is called on
     * it.
     */
    public int getIndexForPublicationWithId(final String id) {

        int result = -1;

        final int count = getPublicationsCount();
        for (int i = 0; i < count; i += 1) {
            final Publication p = getPublicationAtIndex(i);
            if (p.id.equals(id)) {
                result = i;
                break;
            }
        }

        return result;
    }

    public Publication getPublicationAtIndex(final int index) {
        return mPublications.get(index);
    }

    /**
     * Same scan as getIndexForPublicationWithId, but returns the publication itself, or null when
     * no id matches.
     */
    public Publication getPublicationById(final String id) {

        Publication result = null;

        final int count = getPublicationsCount();
        for (int i = 0; i < count; i += 1) {
            final Publication p = getPublicationAtIndex(i);
            if (p.id.equals(id)) {
                result = p;
                break;
            }
        }

        return result;
    }

    public List<Publication> getPublicationsList() {
        return mPublications;
    }

    /**
     * Only the publication list is replaced; total and cityId keep their current values.
     */
    public void conditionallyUpdateTo(final PublicationList newPublications) {
        if (!noNeedUpdateTo(newPublications)) {
            replacePublicationsList(newPublications.getPublicationsList());
        }
    }

    public boolean noNeedUpdateTo(final PublicationList anotherPublications) {
        // equals already checks total and the whole list, and the later checks also require both
        // lists to be non-empty; for example, two empty lists with total 0 are equal, yet this
        // returns false, so conditionallyUpdateTo still replaces.
        boolean result = this.equals(anotherPublications);
        result = result && total.equals(anotherPublications.total);
        // both lists must be non-empty and start with the same publication
        result = result && (
                this.getPublicationsCount() > 0 &&
                        anotherPublications.getPublicationsCount() > 0 &&
                        this.getPublicationAtIndex(0).equals(anotherPublications.getPublicationAtIndex(0))
        );

        return result;
    }

    public boolean isFullLoaded() {
        // Unboxes total for the comparison; for example, 20 loaded with total 45 gives false,
        // while 45 or more gives true.
        return getPublicationsCount() >= total;
    }

    @Override
    public int hashCode() {
        // Uses only total and the list; cityId is left out here and in equals.
        int hash = 31;
        if (this.total != null) {
            hash += this.total.hashCode();
        }
        hash *= 31;
        hash += this.mPublications.hashCode();

        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || !(obj instanceof PublicationList)) {
            return false;
        }

        final PublicationList other = (PublicationList) obj;
        boolean result;
        result = AppUtils.fieldEqualsCompat(this.total, other.total);
        result = result && AppUtils.fieldEqualsCompat(this.mPublications, other.mPublications);
        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [type =" + total + ", " +
                "mPublications=" + mPublications + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeValue keeps a null total as null, and the creator reads total and then the list in
        // this same order.
        dest.writeValue(total);
        dest.writeList(mPublications);
    }

    public static final Creator<PublicationList> CREATOR = new PublicationListParcelableCreator();

    private static class PublicationListParcelableCreator implements Creator<PublicationList> {
        @SuppressWarnings("unchecked")
        @Override
        public PublicationList createFromParcel(final Parcel source) {
            final ClassLoader loader = getClass().getClassLoader();
            final PublicationList publications = new PublicationList();

            publications.total = (Integer) source.readValue(loader);
            publications.mPublications.addAll(source.readArrayList(loader));

            return publications;
        }

        @Override
        public PublicationList[] newArray(final int size) {
            return new PublicationList[size];
        }
    }
}
