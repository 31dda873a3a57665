/*
 * Describes one server image by six nullable strings: an id, a host, a path, a file name, and
 * ready-made urls for a medium and a thumbnail version. getFileNameWithPath joins the path and
 * file name and leaves the host out. Every other method treats all six fields as the identity of
 * the descriptor. equals and hashCode combine them, clone copies them, and writeToParcel with the
 * nested creator moves them through a Parcel in one fixed order.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Image descriptor: server host, path and file name of an image, plus urls
 * of its medium size and thumbnail versions.
 */
public final class ImageDescriptor implements Parcelable, Cloneable {

    public String id;
    public String host;
    public String path;
    public String fileName;
    public String mediumFileUrl;
    public String thumbnailUrl;

    public ImageDescriptor() {
        // Leaves every field null, and callers fill the public fields afterwards.
        this(null, null, null, null, null, null);
    }
    
    /**
     * Create a fully initialized image descriptor object.
     * @param id image resource id.
     * @param host server host site.
     * @param path path to image resources on server.
     * @param fileName image file name.
     * @param mediumFileUrl url for medium size image.
     * @param thumbnailUrl url for thumbnail size image.
     */
    public ImageDescriptor(String id, String host, String path, String fileName, String mediumFileUrl, String thumbnailUrl) {
        super();
        this.id = id;
        this.host = host;
        this.path = path;
        this.fileName = fileName;
        this.mediumFileUrl = mediumFileUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getFileNameWithPath() {
        // Joins with the platform separator and does no trimming. Path "images/cards" and fileName
        // "a.jpg" give "images/cards/a.jpg", while a path that already ends in a separator
        // produces a doubled one.
        return this.path + File.separator + this.fileName;
    }
    
    @Override
    public int hashCode() {
        // Covers the same six fields as equals, so descriptors that are equal field by field also
        // hash alike. A null field contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        result = prime * result + ((this.host == null) ? 0 : this.host.hashCode());
        result = prime * result + ((this.path == null) ? 0 : this.path.hashCode());
        result = prime * result + ((this.fileName == null) ? 0 : this.fileName.hashCode());
        result = prime * result + ((this.mediumFileUrl == null) ? 0 : this.mediumFileUrl.hashCode());
        result = prime * result + ((this.thumbnailUrl == null) ? 0 : this.thumbnailUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object otherObject) {
        boolean equals;

        if (this == otherObject) {
            equals = true;
        }
        else if ((otherObject == null) || !(otherObject instanceof ImageDescriptor)) {
            equals = false;
        }
        else {
            final ImageDescriptor otherImageDescriptor = (ImageDescriptor) otherObject;
            // Fields are chained with &&, so the comparison stops at the first field that differs.
            equals = AppUtils.fieldEqualsCompat(this.id, otherImageDescriptor.id);
            equals = equals && AppUtils.fieldEqualsCompat(this.host, otherImageDescriptor.host);
            equals = equals && AppUtils.fieldEqualsCompat(this.path, otherImageDescriptor.path);
            equals = equals && AppUtils.fieldEqualsCompat(this.fileName, otherImageDescriptor.fileName);
            equals = equals && AppUtils.fieldEqualsCompat(this.mediumFileUrl, otherImageDescriptor.mediumFileUrl);
            equals = equals && AppUtils.fieldEqualsCompat(this.thumbnailUrl, otherImageDescriptor.thumbnailUrl);
        }

        return equals;
    }

    @Override
    public String toString() {
        final String toString = getClass().getSimpleName() + " [id=" + this.id + 
                ", host=" + this.host + ", path=" + this.path + ", fileName=" + this.fileName + 
                ", mediumFileUrl=" + this.mediumFileUrl + ", thumbnailUrl=" + this.thumbnailUrl + "]";

        return toString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, host, path, fileName, mediumFileUrl, thumbnailUrl, and it must
        // match the reads in createFromParcel. Swapping two lines here silently swaps the values
        // on the receiving side.
        dest.writeString(this.id);
        dest.writeString(this.host);
        dest.writeString(this.path);
        dest.writeString(this.fileName);
        dest.writeString(this.mediumFileUrl);
        dest.writeString(this.thumbnailUrl);
    }
    
    public static final Parcelable.Creator<ImageDescriptor> CREATOR 
         = new ImageDescriptorParcelableCreator();
    
    private static class ImageDescriptorParcelableCreator implements Parcelable.Creator<ImageDescriptor> {

        @Override
        public ImageDescriptor createFromParcel(Parcel source) {
            // Reads in exactly the order writeToParcel wrote the fields. writeString accepts null,
            // so null fields come back as null.
            String id = source.readString();
            String host = source.readString();
            String path = source.readString();
            String fileName = source.readString();
            String mediumFileUrl = source.readString();
            String thumbnailUrl = source.readString();
            
            ImageDescriptor cardImage = new ImageDescriptor(id, host, path, fileName, mediumFileUrl, thumbnailUrl);
            
            return cardImage;
        }

        @Override
        public ImageDescriptor[] newArray(int size) {
            return new ImageDescriptor[size];
        }
        
    }

    @Override
    public ImageDescriptor clone() {
        // All fields are immutable strings, so this shallow copy is fully independent of the
        // original.
        ImageDescriptor clone = new ImageDescriptor(this.id, this.host, this.path, this.fileName, this.mediumFileUrl, this.thumbnailUrl);
        
        return clone;
    }
}
