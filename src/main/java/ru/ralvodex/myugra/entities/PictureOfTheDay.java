/*
 * Holds one picture-of-the-day record (an id, an image descriptor and an ordered list of
 * publications) and carries it across Android Parcels. writeToParcel and the nested creator must
 * write and read the id, the image and the publication list in the same order, because a Parcel
 * stores values without names. equals and hashCode use the same three fields, so they stay
 * consistent with each other.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.utils.AppUtils;

public class PictureOfTheDay implements Parcelable {

    public String id;
    public ImageDescriptor image;
    /**
     * Final, so the list is never replaced; getPublicationList hands out this same list, so
     * changes made through it show up here and in equals and hashCode.
     */
    private final List<Publication> mPublications = new ArrayList<>();

    public void addPublication(final Publication publication) {
        mPublications.add(publication);
    }

    public void addPublicationList(final List<Publication> publicationList) {
        mPublications.addAll(publicationList);
    }

    public List<Publication> getPublicationList() {
        return mPublications;
    }

    public Publication getPublication(final int pos) {
        return mPublications.get(pos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeParcelable(image, 0);
        // writeList stores each publication through the Parcel's generic value writer; the creator
        // reads them back with readArrayList using its own class loader.
        dest.writeList(mPublications);
    }

    public static final Parcelable.Creator<PictureOfTheDay> CREATOR = new PictureOfTheDayParcelableCreator();

    @Override
    public int hashCode() {
        // The hash is built as ((31 + id) * 31 + image) * 31 + list hash, where a null id or image
        // adds 0.
        int hash = 31;
        if (this.id != null) {
            hash += this.id.hashCode();
        }
        hash *= 31;
        if (this.image != null) {
            hash += this.image.hashCode();
        }
        hash *= 31;
        hash += this.mPublications.hashCode();
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || !(obj instanceof PictureOfTheDay)) {
            return false;
        }
        final PictureOfTheDay other = (PictureOfTheDay) obj;
        boolean result;
        result = AppUtils.fieldEqualsCompat(this.id, other.id);
        result = result && AppUtils.fieldEqualsCompat(this.image, other.image);
        result = result && this.mPublications.equals(other.mPublications);
        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [id=" + id + ", image=" + image + ", mPublications=" + mPublications + "]";
    }

    private static class PictureOfTheDayParcelableCreator implements Parcelable.Creator<PictureOfTheDay> {
        @SuppressWarnings("unchecked")
        @Override
        public PictureOfTheDay createFromParcel(final Parcel source) {
            final PictureOfTheDay pictureOfTheDay = new PictureOfTheDay();
            final ClassLoader loader = getClass().getClassLoader();

            pictureOfTheDay.id = source.readString();
            pictureOfTheDay.image = source.readParcelable(loader);
            pictureOfTheDay.mPublications.addAll(source.readArrayList(loader));
            return pictureOfTheDay;
        }

        @Override
        public PictureOfTheDay[] newArray(final int size) {
            return new PictureOfTheDay[size];
        }
    }
}
