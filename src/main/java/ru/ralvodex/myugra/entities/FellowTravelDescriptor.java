/*
 * Mutable record of one ride-share request: who posted it, where it starts and ends, when it was
 * created and when the trip takes place, free seats, address and car details. hashCode treats
 * every reference field as possibly null. hashCode, equals, toString and the parcel pair each
 * cover all nine fields, so a new field has to be added to all of them. The parcel read order must
 * stay equal to the write order.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import hirondelle.date4j.DateTime;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * POJO, описывающий запрос на попутку.
 */
public class FellowTravelDescriptor implements Parcelable {

    public String id;
    public String createdBy;
    public String startPoint;
    public String destination;
    /**
     * createdAt and eventDateTime are date4j DateTime values. They go into the parcel through Java
     * serialization rather than as strings.
     */
    public DateTime createdAt;
    /**
     * An int, so it is added straight into the hash and compared with ==. Nothing in this class
     * limits its range.
     */
    public int freePlaceCount;
    public DateTime eventDateTime;
    public String address;
    public String carInfo;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields add 0 to the fold, so a descriptor with every field unset still gets a
        // consistent hash.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((createdBy == null) ? 0 : createdBy.hashCode());
        result = prime * result + ((startPoint == null) ? 0 : startPoint.hashCode());
        result = prime * result + ((destination == null) ? 0 : destination.hashCode());
        result = prime * result + ((createdAt == null) ? 0 : createdAt.hashCode());
        result = prime * result + freePlaceCount;
        result = prime * result + ((eventDateTime == null) ? 0 : eventDateTime.hashCode());
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((carInfo == null) ? 0 : carInfo.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FellowTravelDescriptor))
            return false;
        FellowTravelDescriptor other = (FellowTravelDescriptor) obj;
        boolean result = true;

        // Each step is and-ed onto result, so evaluation short-circuits at the first field that
        // differs.
        result = result && AppUtils.fieldEqualsCompat(this.id, other.id);
        result = result && AppUtils.fieldEqualsCompat(this.createdBy, other.createdBy);
        result = result && AppUtils.fieldEqualsCompat(this.startPoint, other.startPoint);
        result = result && AppUtils.fieldEqualsCompat(this.destination, other.destination);
        result = result && AppUtils.fieldEqualsCompat(this.createdAt, other.createdAt);
        result = result && (this.freePlaceCount == other.freePlaceCount);
        result = result && AppUtils.fieldEqualsCompat(this.eventDateTime, other.eventDateTime);
        result = result && AppUtils.fieldEqualsCompat(this.address, other.address);
        result = result && AppUtils.fieldEqualsCompat(this.carInfo, other.carInfo);

        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [id=" + id + ", createdBy=" + createdBy
                + ", startPoint=" + startPoint + ", destination=" + destination + ", createdAt="
                + createdAt + ", freePlaceCount=" + freePlaceCount + ", eventDateTime="
                + eventDateTime + ", address=" + address + ", carInfo=" + carInfo + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is four strings, a serialized DateTime, an int, another serialized
        // DateTime and two strings. createFromParcel must read the same types in the same
        // positions, or the later fields are read from the wrong data.
        dest.writeString(id);
        dest.writeString(createdBy);
        dest.writeString(startPoint);
        dest.writeString(destination);
        dest.writeSerializable(createdAt);
        dest.writeInt(freePlaceCount);
        dest.writeSerializable(eventDateTime);
        dest.writeString(address);
        dest.writeString(carInfo);
    }

    /**
     * CREATOR is the field name the Android Parcelable contract looks up when rebuilding
     * instances.
     */
    public static final Parcelable.Creator<FellowTravelDescriptor> CREATOR = new FellowTravelRequestParcelableCreator();

    private static class FellowTravelRequestParcelableCreator implements
            Parcelable.Creator<FellowTravelDescriptor> {
        @Override
        public FellowTravelDescriptor createFromParcel(Parcel source) {
            final FellowTravelDescriptor fellowTravelRequest = new FellowTravelDescriptor();
            fellowTravelRequest.id = source.readString();
            fellowTravelRequest.createdBy = source.readString();
            fellowTravelRequest.startPoint = source.readString();
            fellowTravelRequest.destination = source.readString();
            // The cast relies on writeToParcel having written a DateTime at this position.
            fellowTravelRequest.createdAt = (DateTime) source.readSerializable();
            fellowTravelRequest.freePlaceCount = source.readInt();
            fellowTravelRequest.eventDateTime = (DateTime) source.readSerializable();
            fellowTravelRequest.address = source.readString();
            fellowTravelRequest.carInfo = source.readString();
            return fellowTravelRequest;
        }

        @Override
        public FellowTravelDescriptor[] newArray(int size) {
            return new FellowTravelDescriptor[size];
        }
    }
}
