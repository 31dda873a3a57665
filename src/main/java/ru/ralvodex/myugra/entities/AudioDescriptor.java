/*
 * Describes a stored audio file by id, directory path, file name and size, and can be parcelled
 * and cloned. getFileNameWithPath and getFileNameWithoutDate derive strings from the name fields.
 * equals, hashCode, toString and the parcel methods all cover the same four fields in the same
 * order.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import ru.ralvodex.myugra.utils.AppUtils;

public final class AudioDescriptor implements Parcelable, Cloneable {
    /**
     * Number of characters that getFileNameWithoutDate skips after the first underscore in
     * fileName.
     */
    private static final int sTimeSymbolsCount = 9;

    public String id;
    public String path;
    public String fileName;
    public long size;

    public AudioDescriptor() {
        this(null, null, null, 0);
    }

    public AudioDescriptor(String id, String path, String filename, long size) {
        this.id = id;
        this.path = path;
        this.fileName = filename;
        this.size = size;
    }

    /**
     * Joins the two parts with the platform separator; a null path or name appears as the text
     * null.
     */
    public String getFileNameWithPath() {
        return path + File.separator + fileName;
    }

    /**
     * Drops everything up to the nine characters after the first underscore, and drops the
     * extension. For "x_12345678_name.mp3" the first '_' is at 1, so the text starts at 1 + 9 + 1
     * = 11 and ends before the '.' at 15, giving "name". A name with no '.' makes lastIndexOf
     * return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    public String getFileNameWithoutDate() {
        int dateEndIndex = this.fileName.indexOf("_");
        int extensionIndex = this.fileName.lastIndexOf(".");
        return this.fileName.substring(dateEndIndex + sTimeSymbolsCount + "_".length(), extensionIndex);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + (fileName != null ? fileName.hashCode() : 0);
        // Long.valueOf(size).hashCode() folds the 64-bit size into an int.
        result = prime * result + Long.valueOf(size).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || !(obj instanceof AudioDescriptor)) {
            result = false;
        } else {
            AudioDescriptor other = (AudioDescriptor) obj;
            result = AppUtils.fieldEqualsCompat(id, other.id);
            result = result && AppUtils.fieldEqualsCompat(path, other.path);
            result = result && AppUtils.fieldEqualsCompat(fileName, other.fileName);
            result = result && AppUtils.fieldEqualsCompat(size, other.size);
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
        string.append(", path=");
        string.append(path);
        string.append(", fileName=");
        string.append(fileName);
        string.append(", size=");
        string.append(size);
        string.append("]");
        return string.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order id, path, fileName, size must match the reads in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(path);
        dest.writeString(fileName);
        dest.writeLong(size);
    }

    public static final Parcelable.Creator<AudioDescriptor> CREATOR = new AudioDescriptorParcelableCreator();

    private static class AudioDescriptorParcelableCreator implements Parcelable.Creator<AudioDescriptor> {
        @Override
        public AudioDescriptor createFromParcel(Parcel source) {
            String id = source.readString();
            String path = source.readString();
            String fileName = source.readString();
            long size = source.readLong();
            return new AudioDescriptor(id, path, fileName, size);
        }

        @Override
        public AudioDescriptor[] newArray(int size) {
            return new AudioDescriptor[size];
        }
    }

    /**
     * All fields are strings or a primitive, so passing them to the constructor gives an
     * independent copy.
     */
    @Override
    public AudioDescriptor clone() {
        return new AudioDescriptor(id, path, fileName, size);
    }
}
