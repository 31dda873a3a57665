/*
 * Holds the criteria of one realty search as public fields and gives the filter value semantics;
 * most fields are boxed or enum-typed and can therefore hold null. equals, hashCode, clone and the
 * parcel code each walk the same field list. A field added to the class must be added to all of
 * them, or filters that differ only in that field will compare equal, lose it on copy, or lose it
 * when passed between Android components. writeToParcel and createFromParcel must also keep one
 * order, since a Parcel is read back by position.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ralvodex.myugra.utils.AppUtils;

public final class RealtyFilter implements Parcelable {

    public static final int MAX_ROOM_COUNT_FOR_EQUALITY = 9;

    /**
     * Floor restriction for flats; like the other enums here, it travels through the parcel as a
     * Serializable value and may be null.
     */
    public enum FlatFloorType {
        NOT_FIRST,
        NOT_LAST,
        NOT_UTTERMOST
    }

    public enum Sort {
        DATE,
        PRICE
    }

    public String title;
    public RealEstateInfo.EstateType estateType;
    public RealEstateInfo.DealType dealType;
    /**
     * Range bounds are boxed Integers, so each end can be left null on its own; the class stores
     * them as given and never orders or checks them against each other.
     */
    public Integer minEstateArea;
    public Integer maxEstateArea;
    public Integer minPrice;
    public Integer maxPrice;
    public String cityId;
    public Sort sort;
    /**
     * Primitive, so it defaults to false and is never null; writeValue boxes it, and
     * createFromParcel unboxes the Boolean it reads.
     */
    public boolean hasPhoto;
    public RealEstateInfo.LeasePeriod leasePeriod;
    public Integer minDistanceToCity;
    /**
     * toString prints this field under the label maxDistanceToCity.
     */
    public Integer maxDistanceFromCity;
    /**
     * Both constructors set this to false, so a new filter starts non-null here. clone and
     * createFromParcel then overwrite it with the source value, which may be null.
     */
    public Boolean archived;

    public Integer roomCount;

    /**
     * Fields from here down belong to particular estate types (flat, cottage, stead, garage and
     * commerce groups). They are independent public fields and keep their values when estateType
     * changes.
     */
    public RealEstateInfo.FlatType flatType;
    public FlatFloorType flatFloorType;
    public Integer minFloorCount;
    public Integer maxFloorCount;
    public RealEstateInfo.FlatMaterial flatMaterial;

    public RealEstateInfo.CottageType cottageType;

    public RealEstateInfo.SteadType steadType;

    public RealEstateInfo.GarageType garageType;
    public RealEstateInfo.GarageMaterial garageMaterial;

    public RealEstateInfo.CommerceType commerceType;

    public Boolean secured;

    /**
     * Delegates with a null estate type, so archived is still set to false.
     */
    public RealtyFilter() {
        this(null);
    }

    public RealtyFilter(RealEstateInfo.EstateType estateType) {
        this.estateType = estateType;
        this.archived = false;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order equals compares them, with null counting as 0. It
        // starts at 31 plus the title hash, then computes result = 31 * result + fieldHash for
        // each later field. With a null title the first step gives 31, and a null estateType then
        // gives 31 * 31 = 961. Enum hashes come from object identity, so the value is stable only
        // within one process and should not be stored.
        final int prime = 31;
        int result = prime + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((estateType == null) ? 0 : estateType.hashCode());
        result = prime * result + ((dealType == null) ? 0 : dealType.hashCode());
        result = prime * result + ((minEstateArea == null) ? 0 : minEstateArea.hashCode());
        result = prime * result + ((maxEstateArea == null) ? 0 : maxEstateArea.hashCode());
        result = prime * result + ((minPrice == null) ? 0 : minPrice.hashCode());
        result = prime * result + ((maxPrice == null) ? 0 : maxPrice.hashCode());
        result = prime * result + ((cityId == null) ? 0 : cityId.hashCode());
        result = prime * result + ((sort == null) ? 0 : sort.hashCode());
        // Boolean's hash is 1231 for true and 1237 for false.
        result = prime * result + Boolean.valueOf(hasPhoto).hashCode();
        result = prime * result + ((leasePeriod == null) ? 0 : leasePeriod.hashCode());
        result = prime * result + ((minDistanceToCity == null) ? 0 : minDistanceToCity.hashCode());
        result = prime * result + ((maxDistanceFromCity == null) ? 0 : maxDistanceFromCity.hashCode());
        result = prime * result + ((archived == null) ? 0 : archived.hashCode());
        result = prime * result + ((roomCount == null) ? 0 : roomCount.hashCode());
        result = prime * result + ((flatType == null) ? 0 : flatType.hashCode());
        result = prime * result + ((flatFloorType == null) ? 0 : flatFloorType.hashCode());
        result = prime * result + ((minFloorCount == null) ? 0 : minFloorCount.hashCode());
        result = prime * result + ((maxFloorCount == null) ? 0 : maxFloorCount.hashCode());
        result = prime * result + ((flatMaterial == null) ? 0 : flatMaterial.hashCode());
        result = prime * result + ((cottageType == null) ? 0 : cottageType.hashCode());
        result = prime * result + ((steadType == null) ? 0 : steadType.hashCode());
        result = prime * result + ((garageType == null) ? 0 : garageType.hashCode());
        result = prime * result + ((garageMaterial == null) ? 0 : garageMaterial.hashCode());
        result = prime * result + ((secured == null) ? 0 : secured.hashCode());
        result = prime * result + ((commerceType == null) ? 0 : commerceType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Each step ANDs onto result with &&, so after the first differing field the remaining
        // comparisons are skipped. Top-level enums are compared with ==, which is exact since each
        // constant exists once; the other fields go through AppUtils.fieldEqualsCompat. The class
        // is final, so instanceof admits only RealtyFilter itself.
        boolean result;
        if (this == obj) {
            result = true;
        } else if ((obj == null) || !(obj instanceof RealtyFilter)) {
            result = false;
        } else {
            RealtyFilter o = (RealtyFilter) obj;

            result = AppUtils.fieldEqualsCompat(title, o.title);
            result = result && (estateType == o.estateType);
            result = result && (dealType == o.dealType);
            result = result && AppUtils.fieldEqualsCompat(minEstateArea, o.minEstateArea);
            result = result && AppUtils.fieldEqualsCompat(maxEstateArea, o.maxEstateArea);
            result = result && AppUtils.fieldEqualsCompat(minPrice, o.minPrice);
            result = result && AppUtils.fieldEqualsCompat(maxPrice, o.maxPrice);
            result = result && AppUtils.fieldEqualsCompat(cityId, o.cityId);
            result = result && (sort == o.sort);
            result = result && (hasPhoto == o.hasPhoto);
            result = result && (leasePeriod == o.leasePeriod);
            result = result && AppUtils.fieldEqualsCompat(minDistanceToCity, o.minDistanceToCity);
            result = result && AppUtils.fieldEqualsCompat(maxDistanceFromCity, o.maxDistanceFromCity);
            result = result && AppUtils.fieldEqualsCompat(archived, o.archived);
            result = result && AppUtils.fieldEqualsCompat(roomCount, o.roomCount);
            result = result && AppUtils.fieldEqualsCompat(flatType, o.flatType);
            result = result && AppUtils.fieldEqualsCompat(flatFloorType, o.flatFloorType);
            result = result && AppUtils.fieldEqualsCompat(minFloorCount, o.minFloorCount);
            result = result && AppUtils.fieldEqualsCompat(maxFloorCount, o.maxFloorCount);
            result = result && AppUtils.fieldEqualsCompat(flatMaterial, o.flatMaterial);
            result = result && AppUtils.fieldEqualsCompat(cottageType, o.cottageType);
            result = result && AppUtils.fieldEqualsCompat(steadType, o.steadType);
            result = result && AppUtils.fieldEqualsCompat(garageType, o.garageType);
            result = result && AppUtils.fieldEqualsCompat(garageMaterial, o.garageMaterial);
            result = result && AppUtils.fieldEqualsCompat(secured, o.secured);
            result = result && AppUtils.fieldEqualsCompat(commerceType, o.commerceType);
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints every field in equals order; string concatenation turns unset fields into the
        // text null.
        return this.getClass().getSimpleName() + " [" +
                "title=" + title + ", " +
                "estateType=" + estateType + ", " +
                "dealType=" + dealType + ", " +
                "minEstateArea=" + minEstateArea + ", " +
                "maxEstateArea=" + maxEstateArea + ", " +
                "minPrice=" + minPrice + ", " +
                "maxPrice=" + maxPrice + ", " +
                "cityId=" + cityId + ", " +
                "sort=" + sort + ", " +
                "hasPhoto=" + hasPhoto + ", " +
                "leasePeriod=" + leasePeriod + ", " +
                "minDistanceToCity=" + minDistanceToCity + ", " +
                "maxDistanceToCity=" + maxDistanceFromCity + ", " +
                "archived=" + archived + ", " +
                "roomCount=" + roomCount + ", " +
                "flatType=" + flatType + ", " +
                "flatFloorType=" + flatFloorType + ", " +
                "minFloorCount=" + minFloorCount + ", " +
                "maxFloorCount=" + maxFloorCount + ", " +
                "flatMaterial=" + flatMaterial + ", " +
                "cottageType=" + cottageType + ", " +
                "steadType=" + steadType + ", " +
                "garageType=" + garageType + ", " +
                "garageMaterial=" + garageMaterial + ", " +
                "secured=" + secured + ", " +
                "commerceType=" + commerceType + "" +
                "]";
    }

    @Override
    public RealtyFilter clone() {
        RealtyFilter clone = new RealtyFilter();
        clone.title = this.title;
        clone.estateType = this.estateType;
        clone.dealType = this.dealType;
        clone.minEstateArea = this.minEstateArea;
        clone.maxEstateArea = this.maxEstateArea;
        clone.minPrice = this.minPrice;
        clone.maxPrice = this.maxPrice;
        clone.cityId = this.cityId;
        clone.sort = this.sort;
        clone.hasPhoto = this.hasPhoto;
        clone.leasePeriod = this.leasePeriod;
        clone.minDistanceToCity = this.minDistanceToCity;
        clone.maxDistanceFromCity = this.maxDistanceFromCity;
        clone.archived = this.archived;
        clone.roomCount = this.roomCount;
        clone.flatType = this.flatType;
        clone.flatFloorType = this.flatFloorType;
        clone.minFloorCount = this.minFloorCount;
        clone.maxFloorCount = this.maxFloorCount;
        clone.flatMaterial = this.flatMaterial;
        clone.cottageType = this.cottageType;
        clone.steadType = this.steadType;
        clone.garageType = this.garageType;
        clone.garageMaterial = this.garageMaterial;
        clone.secured = this.secured;
        clone.commerceType = this.commerceType;
        return clone;
    }

    /**
     * Rebuilds a filter by reading values in exactly the order writeToParcel wrote them. A
     * mismatch would cast a value into the wrong field and throw ClassCastException, or silently
     * swap same-typed fields such as minPrice and maxPrice.
     */
    private static class RealtyFilterParcelableCreator implements Creator<RealtyFilter> {

        @Override
        public RealtyFilter createFromParcel(Parcel p) {
            RealtyFilter o = new RealtyFilter();

            // The creator's own class loader is passed to readValue so the enum classes can be
            // resolved when their serialized values are read back.
            ClassLoader cl = getClass().getClassLoader();
            o.title = p.readString();
            o.estateType = (RealEstateInfo.EstateType) p.readValue(cl);
            o.dealType = (RealEstateInfo.DealType) p.readValue(cl);
            o.minEstateArea = (Integer) p.readValue(cl);
            o.maxEstateArea = (Integer) p.readValue(cl);
            o.minPrice = (Integer) p.readValue(cl);
            o.maxPrice = (Integer) p.readValue(cl);
            o.cityId = p.readString();
            o.sort = (Sort) p.readValue(cl);
            // The cast value is auto-unboxed into the primitive field. writeToParcel always writes
            // a non-null boxed boolean at this position, so a parcel it wrote never yields null
            // here.
            o.hasPhoto = (Boolean) p.readValue(cl);
            o.leasePeriod = (RealEstateInfo.LeasePeriod) p.readValue(cl);
            o.minDistanceToCity = (Integer) p.readValue(cl);
            o.maxDistanceFromCity = (Integer) p.readValue(cl);
            o.archived = (Boolean) p.readValue(cl);
            o.roomCount = (Integer) p.readValue(cl);
            o.flatType = (RealEstateInfo.FlatType) p.readValue(cl);
            o.flatFloorType = (FlatFloorType) p.readValue(cl);
            o.minFloorCount = (Integer) p.readValue(cl);
            o.maxFloorCount = (Integer) p.readValue(cl);
            o.flatMaterial = (RealEstateInfo.FlatMaterial) p.readValue(cl);
            o.cottageType = (RealEstateInfo.CottageType) p.readValue(cl);
            o.steadType = (RealEstateInfo.SteadType) p.readValue(cl);
            o.garageType = (RealEstateInfo.GarageType) p.readValue(cl);
            o.garageMaterial = (RealEstateInfo.GarageMaterial) p.readValue(cl);
            o.secured = (Boolean) p.readValue(cl);
            o.commerceType = (RealEstateInfo.CommerceType) p.readValue(cl);

            return o;
        }

        @Override
        public RealtyFilter[] newArray(int size) {
            return new RealtyFilter[size];
        }

    }

    /**
     * Android looks up this public static CREATOR field when it needs to rebuild a RealtyFilter
     * from a Parcel.
     */
    public static final Parcelable.Creator<RealtyFilter> CREATOR = new RealtyFilterParcelableCreator();

    @Override
    public int describeContents() {
        // Returns 0 because the filter writes no file descriptors into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(title);
        p.writeValue(estateType);
        p.writeValue(dealType);
        p.writeValue(minEstateArea);
        p.writeValue(maxEstateArea);
        p.writeValue(minPrice);
        p.writeValue(maxPrice);
        p.writeString(cityId);
        p.writeValue(sort);
        p.writeValue(hasPhoto);
        p.writeValue(leasePeriod);
        p.writeValue(minDistanceToCity);
        p.writeValue(maxDistanceFromCity);
        p.writeValue(archived);
        p.writeValue(roomCount);
        p.writeValue(flatType);
        p.writeValue(flatFloorType);
        p.writeValue(minFloorCount);
        p.writeValue(maxFloorCount);
        p.writeValue(flatMaterial);
        p.writeValue(cottageType);
        p.writeValue(steadType);
        p.writeValue(garageType);
        p.writeValue(garageMaterial);
        p.writeValue(secured);
        p.writeValue(commerceType);
    }

}
