/*
 * Holds the contact part of an entity: fias text, email, firm name and a GeoPoint, all public and
 * possibly null. getAddressString joins the firm name and fias for display, and equals and
 * hashCode use the same four fields. The Parcelable creator reads the fields back in the order
 * writeToParcel writes them. clone shares the strings and clones the GeoPoint.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ralvodex.myugra.utils.AppUtils;

public final class Address implements Parcelable, Cloneable {
    public String fias;
    public String email;
    public String firmName;
    public GeoPoint geoPoint;

    public Address() {
    }

    public Address(String fias, String email, String firmname, GeoPoint point) {
        this.fias = fias;
        this.email = email;
        this.firmName = firmname;
        this.geoPoint = point;
    }


    /**
     * Returns fias alone unless firmName is non-empty; then the firm name comes first, followed by
     * a space and a line break. For example, firmName "A" and fias "B" give "A \nB". With no firm
     * name and a null fias, the result is null.
     */
    public String getAddressString() {
        String result = fias;
        if (firmName != null && firmName.length() > 0) {
            result = String.format("%s \n%s", firmName, fias);
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fias == null) ? 0 : fias.hashCode());
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((firmName == null) ? 0 : firmName.hashCode());
        result = prime * result + (geoPoint != null ? geoPoint.hashCode() : 0);
        return result;
    }

    /**
     * Compares field by field through AppUtils.fieldEqualsCompat and stops at the first mismatch;
     * only Address instances can be equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null || !(obj instanceof Address)) {
            result = false;
        } else {
            Address other = (Address) obj;
            result = AppUtils.fieldEqualsCompat(fias, other.fias);
            result = result && AppUtils.fieldEqualsCompat(email, other.email);
            result = result && AppUtils.fieldEqualsCompat(firmName, other.firmName);
            result = result && AppUtils.fieldEqualsCompat(geoPoint, other.geoPoint);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append(getClass().getSimpleName());
        string.append(" [");
        string.append("fias=");
        string.append(fias);
        string.append(", email=");
        string.append(email);
        string.append(", firmName=");
        string.append(firmName);
        string.append(", geoPoint=");
        string.append(geoPoint);
        string.append("]");
        return string.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is fias, email, firmName, geoPoint. createFromParcel reads in the same order, so
     * both must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fias);
        dest.writeString(email);
        dest.writeString(firmName);
        dest.writeParcelable(geoPoint, 0);
    }

    public static final Parcelable.Creator<Address> CREATOR = new AddressParcelableCreator();

    private static class AddressParcelableCreator implements Parcelable.Creator<Address> {
        @Override
        public Address createFromParcel(Parcel source) {
            Address address = new Address();
            // The creator's own class loader is handed to readParcelable, so the GeoPoint class
            // can be found while unparcelling.
            ClassLoader cl = getClass().getClassLoader();

            address.fias = source.readString();
            address.email = source.readString();
            address.firmName = source.readString();
            address.geoPoint = source.readParcelable(cl);

            return address;
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    }

    /**
     * Strings are immutable and shared. The GeoPoint is cloned, so changing the copy's point
     * leaves this one untouched, and a null point stays null.
     */
    @Override
    public Address clone() {
        GeoPoint point = null;
        if (geoPoint != null) {
            point = geoPoint.clone();
        }

        Address clone = new Address(fias, email, firmName, point);

        return clone;
    }
}
