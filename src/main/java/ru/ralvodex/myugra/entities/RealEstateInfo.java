/*
 * Holds one real-estate listing as a mutable object: public fields carry the common data, the
 * moderation state and one group of fields per estate kind, while a private gallery list is
 * reached only through the image methods. Every field takes part in equals, hashCode, toString and
 * clone, so a new field has to be added to all four by hand to keep them consistent. clone copies
 * plain and enum values as they are but asks each image descriptor and the geo point for its own
 * clone. The IFavoriteType methods at the end expose a fixed subset of these fields under that
 * interface's names.
 */
package ru.ralvodex.myugra.entities;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Объявление по недвижимости
 */
@SuppressWarnings("javadoc")
public class RealEstateInfo implements Cloneable, IFavoriteType {
    /**
     * rest значение для типа EstateType и его дочерних классов
     */
    public static final String TYPE_REALTY = "estate";

    /**
     * Chooses which of the kind-specific field groups below describes the listing; nothing in this
     * class checks or clears the other groups when it changes.
     */
    public enum EstateType {
        FLAT, COTTAGE, STEAD, GARAGE, COMMERCE
    }

    public enum DealType {
        SALE, LEASE
    }

    public enum FlatType {
        NEW_BUILDING, OLD_BUILDING
    }

    public enum GarageType {
        GARAGE, CAR_PLACE
    }

    public enum CottageType {
        HOUSE, DACHA, COTTAGE, TOWN_HOUSE
    }

    public enum SteadType {
        LOCALITY, DACHA, AGRICULTURE, INDUSTRY
    }

    public enum FlatMaterial {
        BRICK, PANEL, BLOCK, MONOLITE, WOOD
    }

    public enum CottageMaterial {
        BRICK, TIMBER, BEAM, CERAMSIT_BLOCK, POREVIT, GAS_BLOCK, FOAM_BLOCK, SANDWICH_PANEL, FERROCONCRETE, EXPERIMENTAL
    }

    public enum GarageMaterial {
        BRICK, PANEL, BLOCK, MONOLITE, WOOD, CLINKER
    }

    /**
     * Goes with the leasePeriod field; nothing here ties it to DealType.LEASE.
     */
    public enum LeasePeriod {
        DAILY, LONG_TIME
    }

    public enum CommerceType {
        HOTEL, OFFICE, FREE_ASSIGNMENT, PRODUCTION, WAREHOUSE, COMMERCIAL
    }

    public enum CarPlaceType {
        MULTISTORE, UNDERGROUND, COVERED, OPEN_AIR
    }

    /**
     * RealEstateInfoGroup maps each of these values to a string resource and reads it from the
     * first listing of a group.
     */
    public enum ApplicationState {
        ACCEPTED, REVIEW, NEW, CHANGED, REMOVE
    }

    /**
     * Returned by getId, but equals compares every field, so two listings with the same id and
     * different titles are not equal.
     */
    public String id;
    public String title;
    public EstateType estateType;
    public DealType dealType;
    public Integer estateArea;
    public String address;
    public String city;
    public String description;
    public Integer price;
    /**
     * Kept independently of dealType, so a SALE listing may still carry a value here.
     */
    public LeasePeriod leasePeriod;
    public Integer distanceFromCity;
    public ImageDescriptor image;
    public ImageDescriptor smallImage;
    public String phone;
    public Date createdAt;
    public ApplicationState applicationState;
    public String administratorComment;
    /**
     * Part of equals and hashCode, so two snapshots of one listing that differ only in version are
     * unequal.
     */
    public Integer version;
    public GeoPoint geoPoint;
    /**
     * Primitive flags default to false on a new instance and are copied by value in clone.
     */
    public boolean archived;
    public boolean favorite;

    /**
     * The list object is final and never replaced; addImage and clearImages change its contents,
     * and clone fills the copy's own list rather than sharing this one.
     */
    private final List<ImageDescriptor> mImages = new ArrayList<>();

    /**
     * Flat-only fields; the cottage, stead, garage and commerce groups below follow the same
     * pattern and all are compared, hashed and cloned whatever estateType holds.
     */
    public FlatType flatType;
    public FlatMaterial flatMaterial;
    public Integer roomCount;
    public Integer floor;
    public Integer floorCount;

    public CottageType cottageType;
    public CottageMaterial cottageMaterial;
    public Integer landArea;

    public SteadType steadType;
    public Integer steadArea;

    public GarageType garageType;
    public CarPlaceType carPlaceType;
    public GarageMaterial garageMaterial;
    public Boolean secured;

    public CommerceType commerceType;
    public String commerceTitle;

    /**
     * Returns a fresh ArrayList, so adding or removing entries in the result leaves the gallery
     * unchanged, but the descriptors inside are the same objects.
     */
    public List<ImageDescriptor> copyImages() {
        return new ArrayList<>(mImages);
    }

    /**
     * Accepts duplicates and keeps insertion order; entries should be non-null because clone calls
     * clone on each one.
     */
    public void addImage(ImageDescriptor imageDescriptor) {
        mImages.add(imageDescriptor);
    }

    @SuppressWarnings("unused")
    public int getImagesCount() {
        return mImages.size();
    }

    /**
     * Delegates to List.get, so an index outside 0 to getImagesCount() minus one throws
     * IndexOutOfBoundsException.
     */
    public ImageDescriptor getImageAt(int index) {
        return mImages.get(index);
    }

    @SuppressWarnings("unused")
    public void clearImages() {
        mImages.clear();
    }

    /**
     * True when the gallery has at least one entry or the main image is set; smallImage alone does
     * not count.
     */
    public boolean hasImages() {
        return !mImages.isEmpty() || image != null;
    }

    public boolean hasGeoPoint() {
        return geoPoint != null;
    }

    /**
     * Trims before testing, so an address of only spaces, such as "   ", becomes "" and yields
     * false, the same as null.
     */
    public Boolean hasAddress() {
        String address = this.address;
        if (address != null) {
            address = address.trim();
        }
        return !TextUtils.isEmpty(address);
    }

    @Override
    public int hashCode() {
        // Folds each field in with the usual multiply-by-31 scheme, using 0 for null; for example,
        // with id "a" (hash 97) the first step gives 31 * 1 + 97 = 128.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((estateType == null) ? 0 : estateType.hashCode());
        result = prime * result + ((dealType == null) ? 0 : dealType.hashCode());
        result = prime * result + ((estateArea == null) ? 0 : estateArea.hashCode());
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((city == null) ? 0 : city.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((price == null) ? 0 : price.hashCode());
        result = prime * result + ((leasePeriod == null) ? 0 : leasePeriod.hashCode());
        result = prime * result + ((distanceFromCity == null) ? 0 : distanceFromCity.hashCode());
        result = prime * result + ((image == null) ? 0 : image.hashCode());
        result = prime * result + ((smallImage == null) ? 0 : smallImage.hashCode());
        result = prime * result + ((mImages == null) ? 0 : mImages.hashCode());
        result = prime * result + ((phone == null) ? 0 : phone.hashCode());
        result = prime * result + ((createdAt == null) ? 0 : createdAt.hashCode());
        result = prime * result + ((applicationState == null) ? 0 : applicationState.hashCode());
        result = prime * result + ((administratorComment == null) ? 0 : administratorComment.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        result = prime * result + ((geoPoint == null) ? 0 : geoPoint.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false, keeping the
        // primitive flags consistent with the boxed ones.
        result = prime * result + (archived ? 1231 : 1237);
        result = prime * result + (favorite ? 1231 : 1237);
        result = prime * result + ((flatType == null) ? 0 : flatType.hashCode());
        result = prime * result + ((flatMaterial == null) ? 0 : flatMaterial.hashCode());
        result = prime * result + ((roomCount == null) ? 0 : roomCount.hashCode());
        result = prime * result + ((floor == null) ? 0 : floor.hashCode());
        result = prime * result + ((floorCount == null) ? 0 : floorCount.hashCode());
        result = prime * result + ((cottageType == null) ? 0 : cottageType.hashCode());
        result = prime * result + ((cottageMaterial == null) ? 0 : cottageMaterial.hashCode());
        result = prime * result + ((landArea == null) ? 0 : landArea.hashCode());
        result = prime * result + ((steadType == null) ? 0 : steadType.hashCode());
        result = prime * result + ((steadArea == null) ? 0 : steadArea.hashCode());
        result = prime * result + ((garageType == null) ? 0 : garageType.hashCode());
        result = prime * result + ((carPlaceType == null) ? 0 : carPlaceType.hashCode());
        result = prime * result + ((garageMaterial == null) ? 0 : garageMaterial.hashCode());
        result = prime * result + ((secured == null) ? 0 : secured.hashCode());
        result = prime * result + ((commerceType == null) ? 0 : commerceType.hashCode());
        result = prime * result + ((commerceTitle == null) ? 0 : commerceTitle.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof rather than a class comparison, so an instance of a subclass can be
        // equal to this one when all fields match.
        if (!(obj instanceof RealEstateInfo)) {
            return false;
        }
        final RealEstateInfo other = (RealEstateInfo) obj;
        // Enum fields are compared with == and the rest through AppUtils.fieldEqualsCompat; the
        // chain stops at the first field that differs.
        return AppUtils.fieldEqualsCompat(id, other.id)
                && AppUtils.fieldEqualsCompat(title, other.title)
                && estateType == other.estateType
                && dealType == other.dealType
                && AppUtils.fieldEqualsCompat(estateArea, other.estateArea)
                && AppUtils.fieldEqualsCompat(address, other.address)
                && AppUtils.fieldEqualsCompat(city, other.city)
                && AppUtils.fieldEqualsCompat(description, other.description)
                && AppUtils.fieldEqualsCompat(price, other.price)
                && leasePeriod == other.leasePeriod
                && AppUtils.fieldEqualsCompat(distanceFromCity, other.distanceFromCity)
                && AppUtils.fieldEqualsCompat(image, other.image)
                && AppUtils.fieldEqualsCompat(smallImage, other.smallImage)
                && AppUtils.fieldEqualsCompat(mImages, other.mImages)
                && AppUtils.fieldEqualsCompat(phone, other.phone)
                && AppUtils.fieldEqualsCompat(createdAt, other.createdAt)
                && applicationState == other.applicationState
                && AppUtils.fieldEqualsCompat(administratorComment, other.administratorComment)
                && AppUtils.fieldEqualsCompat(version, other.version)
                && AppUtils.fieldEqualsCompat(geoPoint, other.geoPoint)
                && archived == other.archived
                && favorite == other.favorite
                && flatType == other.flatType
                && flatMaterial == other.flatMaterial
                && AppUtils.fieldEqualsCompat(roomCount, other.roomCount)
                && AppUtils.fieldEqualsCompat(floor, other.floor)
                && AppUtils.fieldEqualsCompat(floorCount, other.floorCount)
                && cottageType == other.cottageType
                && cottageMaterial == other.cottageMaterial
                && AppUtils.fieldEqualsCompat(landArea, other.landArea)
                && steadType == other.steadType
                && AppUtils.fieldEqualsCompat(steadArea, other.steadArea)
                && garageType == other.garageType
                && carPlaceType == other.carPlaceType
                && garageMaterial == other.garageMaterial
                && AppUtils.fieldEqualsCompat(secured, other.secured)
                && commerceType == other.commerceType
                && AppUtils.fieldEqualsCompat(commerceTitle, other.commerceTitle);
    }

    @Override
    public String toString() {
        // Prints every field, including the full gallery through the list's own toString, so the
        // text grows with the number of images.
        return getClass().getSimpleName() + " [id=" + id + ", title=" + title + ", estateType=" + estateType
                + ", dealType=" + dealType + ", estateArea=" + estateArea + ", address=" + address + ", city="
                + city + ", description=" + description + ", price=" + price + ", leasePeriod=" + leasePeriod
                + ", distanceFromCity=" + distanceFromCity + ", image=" + image
                + ", smallImage=" + smallImage + ", mImages=" + mImages + ", phone="
                + phone + ", createdAt=" + createdAt + ", applicationState="
                + applicationState + ", administratorComment=" + administratorComment
                + ", version=" + version + ", geoPoint=" + geoPoint
                + ", archived=" + archived + ", favorite=" + favorite + ", flatType="
                + flatType + ", flatMaterial=" + flatMaterial + ", roomCount=" + roomCount
                + ", floor=" + floor + ", floorCount=" + floorCount
                + ", cottageType=" + cottageType + ", cottageMaterial=" + cottageMaterial
                + ", landArea=" + landArea + ", steadType=" + steadType + ", steadArea=" + steadArea
                + ", garageType=" + garageType + ", carPlaceType=" + carPlaceType
                + ", garageMaterial=" + garageMaterial + ", secured=" + secured
                + ", commerceType=" + commerceType + ", commerceTitle=" + commerceTitle + "]";
    }

    @Override
    public RealEstateInfo clone() {
        // Builds the copy through the constructor instead of super.clone, so the copy gets its own
        // empty gallery list before the loop fills it.
        final RealEstateInfo cloned = new RealEstateInfo();
        cloned.id = id;
        cloned.title = title;
        cloned.estateType = estateType;
        cloned.dealType = dealType;
        cloned.estateArea = estateArea;
        cloned.address = address;
        cloned.city = city;
        cloned.description = description;
        cloned.price = price;
        cloned.leasePeriod = leasePeriod;
        cloned.distanceFromCity = distanceFromCity;
        // Each nested object is cloned only when present, leaving the copy's field null otherwise.
        if (image != null) {
            cloned.image = image.clone();
        }
        if (smallImage != null) {
            cloned.smallImage = smallImage.clone();
        }
        // Clones every descriptor in order, so the copy's gallery has the same size and order but
        // holds separate descriptor objects.
        for (ImageDescriptor imageToClone: mImages) {
            cloned.mImages.add(imageToClone.clone());
        }
        cloned.phone = phone;
        // The copy refers to the same Date object, so changing that Date through either listing
        // affects both.
        cloned.createdAt = createdAt;
        cloned.applicationState = applicationState;
        cloned.administratorComment = administratorComment;
        cloned.version = version;
        if (geoPoint != null) {
            cloned.geoPoint = geoPoint.clone();
        }
        cloned.archived = archived;
        cloned.favorite = favorite;
        cloned.flatType = flatType;
        cloned.flatMaterial = flatMaterial;
        cloned.roomCount = roomCount;
        cloned.floor = floor;
        cloned.floorCount = floorCount;
        cloned.cottageType = cottageType;
        cloned.cottageMaterial = cottageMaterial;
        cloned.landArea = landArea;
        cloned.steadType = steadType;
        cloned.steadArea = steadArea;
        cloned.garageType = garageType;
        cloned.carPlaceType = carPlaceType;
        cloned.garageMaterial = garageMaterial;
        cloned.secured = secured;
        cloned.commerceType = commerceType;
        cloned.commerceTitle = commerceTitle;
        return cloned;
    }

    @Override
    public String getEntityType() {
        // Always the same constant for every real-estate listing, whatever its kind.
        return TYPE_REALTY;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDetailInfoText() {
        return description;
    }

    @Override
    public ImageDescriptor getImg() {
        // Returns the small image, not the main one, as the picture shown for this entry.
        return smallImage;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getPrice() {
        // Unboxes price to int, so callers should use this only once price is non-null.
        return price;
    }

    @Override
    public Date getCreateAt() {
        return createdAt;
    }
}
