/*
 * Holds a latitude and longitude pair as two strings, so any text can be stored and numeric
 * parsing happens only when needed. isValid checks that both values parse as doubles.
 * convertForYandexMaps performs the same parse to build the map library's own point type, so
 * callers should check validity before converting. Equality, hashing, cloning and parceling all
 * cover the same two fields, in latitude-then-longitude order.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * A geographic point. Represents a point with latitude and longitude and
 * provides some conversion methods.
 * 
 * @see ru.yandex.yandexmapkit.utils.GeoPoint - Yandex implementation of GeoPoint, suitable for 
 * usage on map objects.
 */
public class GeoPoint implements Parcelable, Cloneable {

    public String latitude;
    public String longitude;

    public GeoPoint() {
        this(null, null);
    }
    
    public GeoPoint(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Parsing is the test. Double.valueOf throws NumberFormatException for text such as "abc" and
     * NullPointerException for null, and both are caught here. So "61.0" and "69.5" give true,
     * while a missing longitude gives false.
     */
    public boolean isValid() {
        boolean valid = true;

        try {
            Double.valueOf(latitude);
            Double.valueOf(longitude);
        }
        catch (Exception e) {
            valid = false;
        }

        return valid;
    }
    
    public ru.yandex.yandexmapkit.utils.GeoPoint convertForYandexMaps() {
        // Unlike isValid, nothing is caught here, so an unparsable or null coordinate throws out
        // of this method.
        final double doubleLatitude = Double.valueOf(this.latitude);
        final double doubleLongitude = Double.valueOf(this.longitude);

        return new ru.yandex.yandexmapkit.utils.GeoPoint(
                doubleLatitude, doubleLongitude);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.latitude == null) ? 0 : this.latitude.hashCode());
        result = prime * result + ((this.longitude == null) ? 0 : this.longitude.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object otherObject) {
        boolean equals;

        if (this == otherObject) {
            equals = true;
        }
        else if ((otherObject == null) || !(otherObject instanceof GeoPoint)) {
            equals = false;
        }
        else {
            final GeoPoint otherGeoPoint = (GeoPoint) otherObject;
            equals = AppUtils.fieldEqualsCompat(this.latitude, otherGeoPoint.latitude);
            equals = equals && AppUtils.fieldEqualsCompat(this.longitude, otherGeoPoint.longitude);
        }
        return equals;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [latitude=" + this.latitude + ", longitude="
                + this.longitude + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The creator reads latitude and then longitude, so both sides must keep this order.
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
    }
    
    public static final Parcelable.Creator<GeoPoint> CREATOR 
        = new GeoPointParcelableCreator();
    
    private static class GeoPointParcelableCreator implements Parcelable.Creator<GeoPoint> {

        @Override
        public GeoPoint createFromParcel(Parcel source) {
            String latitude = source.readString();
            String longitude = source.readString();
            
            GeoPoint geoPoint = new GeoPoint(latitude, longitude);
            
            return geoPoint;
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
        
    }
    
    @Override
    public GeoPoint clone() {
        // Strings are immutable, so sharing the references still gives an independent copy.
        GeoPoint clone = new GeoPoint(this.latitude, this.longitude);
        
        return clone;
    }
}
