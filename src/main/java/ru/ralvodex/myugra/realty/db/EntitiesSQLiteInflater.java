/*
 * Converts realty entities to and from SQLite rows: Cursor rows become RealtyCity, RealEstateInfo
 * and wrapped image and geo-point objects, and the entities become ContentValues for inserts.
 * Enums are stored as their ordinals, dates as epoch milliseconds, and booleans through
 * ContentValues, which SQLite stores as 1 or 0. The read helpers look columns up by name and
 * return null when the column is missing from the cursor or holds SQL NULL. A projection that
 * lacks a column therefore leaves the matching field null instead of failing. Child rows for
 * images and geo points carry a parentId that links them to the owning record's id.
 */
package ru.ralvodex.myugra.realty.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.Locale;

import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.realty.db.RealtyDbContract.GeoPoints;
import ru.ralvodex.myugra.realty.db.RealtyDbContract.ImageDescriptors;

import static android.provider.BaseColumns._ID;
import static ru.ralvodex.myugra.realty.db.RealtyDbContract.CityColumns.NAME;
import static ru.ralvodex.myugra.realty.db.RealtyDbContract.RealEstateInfoColumns.*;

public final class EntitiesSQLiteInflater {

    /**
     * getColumnIndex returns -1 for a column that is not in the projection; both that case and SQL
     * NULL yield null.
     */
    private static String getString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);

        String result = null;

        if (index >= 0 && !cursor.isNull(index)) {
            result = cursor.getString(index);
        }
        return result;
    }

    /**
     * Any non-zero integer reads as true, for example 2 gives true and 0 gives false; a missing
     * column or NULL gives null.
     */
    private static Boolean getBoolean(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);

        Boolean result = null;

        if (index >= 0 && !cursor.isNull(index)) {
            result = cursor.getInt(index) != 0;
        }
        return result;
    }

    private static Integer getInteger(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);

        Integer result = null;

        if (index >= 0 && !cursor.isNull(index)) {
            result = cursor.getInt(index);
        }
        return result;
    }

    /**
     * Unlike the other helpers, this checks neither for a missing column nor for NULL, so callers
     * must include the column in the projection.
     */
    private static int getInt(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);

        return cursor.getInt(index);
    }

    private static Long getLongOrNull(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);

        Long result = null;

        if (index >= 0 && !cursor.isNull(index)) {
            result = cursor.getLong(index);
        }
        return result;
    }

    /**
     * The stored value is milliseconds since the epoch, matching what
     * createContentValuesFromRealEstateInfo writes with getTime.
     */
    private static Date getDateOrNull(Cursor cursor, String columnName) {
        Long longValue = getLongOrNull(cursor, columnName);

        Date result = null;

        if (longValue != null) {
            result = new Date(longValue);
        }
        return result;
    }

    /**
     * The stored integer is an index into values: 2 gives values[2], the third constant.
     * Reordering or inserting enum constants changes the meaning of rows already stored, and an
     * ordinal at or above values.length throws ArrayIndexOutOfBoundsException.
     */
    private static <T extends Enum<T>> T getEnumValue(Cursor cursor, String columnName, T[] values) {
        T result = null;
        Integer ordinal = getInteger(cursor, columnName);

        if (ordinal != null) {
            result = values[ordinal];
        }
        return result;
    }

    /**
     * A null enum is written as SQL NULL, and getEnumValue reads that back as null, so the round
     * trip keeps null.
     */
    private static void putEnumValue(ContentValues contentValues, String key, Enum<?> value) {
        Integer ordinal = null;

        if (value != null) {
            ordinal = value.ordinal();
        }
        contentValues.put(key, ordinal);
    }

    public static RealtyCity createRealtyCityFromCursor(Cursor cursor) {
        String id = getString(cursor, _ID);
        String name = getString(cursor, NAME);

        return new RealtyCity(id, name);
    }

    /**
     * Every field is read by column name, so columns absent from the cursor leave their fields at
     * null or their defaults.
     */
    public static RealEstateInfo createRealEstateInfoFromCursor(Cursor cursor) {
        RealEstateInfo info = new RealEstateInfo();

        info.id = getString(cursor, _ID);

        info.title = getString(cursor, TITLE);
        info.estateType = getEnumValue(cursor, ESTATE_TYPE, RealEstateInfo.EstateType.values());
        info.dealType = getEnumValue(cursor, DEAL_TYPE, RealEstateInfo.DealType.values());
        info.estateArea = getInteger(cursor, ESTATE_AREA);
        info.address = getString(cursor, ADDRESS);
        // The CITY_ID column fills info.city.
        info.city = getString(cursor, CITY_ID);
        info.description = getString(cursor, DESCRIPTION);
        info.price = getInteger(cursor, PRICE);
        info.leasePeriod = getEnumValue(cursor, LEASE_PERIOD, RealEstateInfo.LeasePeriod.values());
        info.phone = getString(cursor, PHONE);
        info.createdAt = getDateOrNull(cursor, CREATED_AT);
        info.applicationState = getEnumValue(cursor, APPLICATION_STATE, RealEstateInfo.ApplicationState.values());
        info.administratorComment = getString(cursor, ADMINISTRATOR_COMMENT);
        info.version = getInteger(cursor, VERSION);

        Boolean archived = getBoolean(cursor, ARCHIVED);

        // archived is assigned only for a non-null value, so a NULL or missing column leaves the
        // default set by RealEstateInfo.
        if (archived != null) {
            //noinspection UnnecessaryUnboxing
            info.archived = archived;
        }

        info.flatType = getEnumValue(cursor, FLAT_TYPE, RealEstateInfo.FlatType.values());
        info.flatMaterial = getEnumValue(cursor, FLAT_MATERIAL, RealEstateInfo.FlatMaterial.values());
        info.roomCount = getInteger(cursor,  ROOM_COUNT);
        info.floor = getInteger(cursor, FLOOR);
        info.floorCount = getInteger(cursor, FLOOR_COUNT);
        info.cottageType = getEnumValue(cursor, COTTAGE_TYPE, RealEstateInfo.CottageType.values());

        info.cottageMaterial = getEnumValue(cursor, COTTAGE_MATERIAL, RealEstateInfo.CottageMaterial.values());
        info.distanceFromCity = getInteger(cursor, DISTANCE_FROM_CITY);
        info.landArea = getInteger(cursor, LAND_AREA);
        info.steadType = getEnumValue(cursor, STEAD_TYPE, RealEstateInfo.SteadType.values());
        info.steadArea = getInteger(cursor, STEAD_AREA);
        info.garageType = getEnumValue(cursor, GARAGE_TYPE, RealEstateInfo.GarageType.values());
        info.carPlaceType = getEnumValue(cursor, CAR_PLACE_TYPE, RealEstateInfo.CarPlaceType.values());
        info.garageMaterial = getEnumValue(cursor, GARAGE_MATERIAL, RealEstateInfo.GarageMaterial.values());

        info.secured = getBoolean(cursor, SECURED);
        info.commerceType = getEnumValue(cursor, COMMERCE_TYPE, RealEstateInfo.CommerceType.values());
        info.commerceTitle = getString(cursor, COMMERCE_TITLE);
        return info;
    }

    /**
     * imageIndex is read with the unguarded getInt, so IMAGE_INDEX must be in the cursor's
     * projection.
     */
    public static ImageDescriptorWrapper createImageDescriptorWrapperFromCursor(Cursor cursor) {
        ImageDescriptorWrapper wrapper = new ImageDescriptorWrapper();

        wrapper.parentId = getString(cursor, ImageDescriptors.PARENT_ID);

        String id = getString(cursor, ImageDescriptors.IMAGE_ID);
        String host = getString(cursor, ImageDescriptors.HOST);
        String path = getString(cursor, ImageDescriptors.PATH);
        String fileName = getString(cursor, ImageDescriptors.FILE_NAME);
        String mediumFileUrl = getString(cursor, ImageDescriptors.MEDIUM_IMAGE_URL);
        String thumbnailUrl = getString(cursor, ImageDescriptors.THUMBNAIL_IMAGE_URL);

        wrapper.descriptor = new ImageDescriptor(id, host, path, fileName, mediumFileUrl, thumbnailUrl);

        wrapper.imageIndex = getInt(cursor, ImageDescriptors.IMAGE_INDEX);

        return wrapper;
    }

    /**
     * Latitude and longitude stay strings, exactly as stored; nothing is parsed.
     */
    public static GeoPointWrapper createGeoPointWrapperFromCursor(Cursor cursor) {
        GeoPointWrapper wrapper = new GeoPointWrapper();

        wrapper.parentId = getString(cursor, GeoPoints.PARENT_ID);

        GeoPoint geoPoint = new GeoPoint();
        geoPoint.latitude = getString(cursor, GeoPoints.LATITUDE);
        geoPoint.longitude = getString(cursor, GeoPoints.LONGITUDE);

        wrapper.geoPoint = geoPoint;
        return wrapper;
    }

    /**
     * The city's id goes into the standard _ID column, which createRealtyCityFromCursor reads back
     * as a string.
     */
    public static ContentValues createContentValuesFromRealtyCity(RealtyCity city) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(_ID, city.id);
        contentValues.put(NAME, city.name);
        return contentValues;
    }

    public static ContentValues createContentValuesFromRealEstateInfo(RealEstateInfo info) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(_ID, info.id);

        contentValues.put(TITLE, info.title);
        // The lower-cased copy uses Locale.US so the result does not depend on the device locale;
        // "Flat A" becomes "flat a". title must be non-null here.
        contentValues.put(TITLE_LOOKUP, info.title.toLowerCase(Locale.US));
        putEnumValue(contentValues, ESTATE_TYPE, info.estateType);
        putEnumValue(contentValues, DEAL_TYPE, info.dealType);
        contentValues.put(ESTATE_AREA, info.estateArea);
        contentValues.put(ADDRESS, info.address);
        contentValues.put(CITY_ID, info.city);
        contentValues.put(DESCRIPTION, info.description);
        contentValues.put(PRICE, info.price);
        putEnumValue(contentValues, LEASE_PERIOD, info.leasePeriod);
        contentValues.put(PHONE, info.phone);
        // createdAt must be non-null; it is stored as epoch milliseconds.
        contentValues.put(CREATED_AT, info.createdAt.getTime());
        putEnumValue(contentValues, APPLICATION_STATE, info.applicationState);
        contentValues.put(ADMINISTRATOR_COMMENT, info.administratorComment);
        contentValues.put(VERSION, info.version);
        contentValues.put(ARCHIVED, info.archived);

        putEnumValue(contentValues, FLAT_TYPE, info.flatType);
        putEnumValue(contentValues, FLAT_MATERIAL, info.flatMaterial);
        contentValues.put(ROOM_COUNT, info.roomCount);
        contentValues.put(FLOOR, info.floor);
        contentValues.put(FLOOR_COUNT, info.floorCount);
        putEnumValue(contentValues, COTTAGE_TYPE, info.cottageType);

        putEnumValue(contentValues, COTTAGE_MATERIAL, info.cottageMaterial);
        contentValues.put(DISTANCE_FROM_CITY, info.distanceFromCity);
        contentValues.put(LAND_AREA, info.landArea);
        putEnumValue(contentValues, STEAD_TYPE, info.steadType);
        contentValues.put(STEAD_AREA, info.steadArea);
        putEnumValue(contentValues, GARAGE_TYPE, info.garageType);
        putEnumValue(contentValues, CAR_PLACE_TYPE, info.carPlaceType);
        putEnumValue(contentValues, GARAGE_MATERIAL, info.garageMaterial);

        contentValues.put(SECURED, info.secured);
        putEnumValue(contentValues, COMMERCE_TYPE, info.commerceType);
        contentValues.put(COMMERCE_TITLE, info.commerceTitle);

        return contentValues;
    }

    /**
     * parentId ties the image row to its owning record. The caller supplies imageIndex, which may
     * be one of the negative constants in ImageDescriptors.
     */
    public static ContentValues createContentValuesFromImageDescriptor(ImageDescriptor descriptor, String parentId, int imageIndex) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(ImageDescriptors.PARENT_ID, parentId);

        contentValues.put(ImageDescriptors.IMAGE_ID, descriptor.id);
        contentValues.put(ImageDescriptors.HOST, descriptor.host);
        contentValues.put(ImageDescriptors.PATH, descriptor.path);
        contentValues.put(ImageDescriptors.FILE_NAME, descriptor.fileName);
        contentValues.put(ImageDescriptors.IMAGE_INDEX, imageIndex);
        contentValues.put(ImageDescriptors.THUMBNAIL_IMAGE_URL, descriptor.thumbnailUrl);
        contentValues.put(ImageDescriptors.MEDIUM_IMAGE_URL, descriptor.mediumFileUrl);
        return contentValues;
    }

    /**
     * parentId ties the point to its owning record; the coordinates are stored as strings.
     */
    public static ContentValues createContentValuesFromGeoPoint(GeoPoint geoPoint, String parentId) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(GeoPoints.PARENT_ID, parentId);

        contentValues.put(GeoPoints.LATITUDE, geoPoint.latitude);
        contentValues.put(GeoPoints.LONGITUDE, geoPoint.longitude);
        return contentValues;
    }

    /**
     * One image row read back with the parent id and index it was stored under, so callers can
     * group images by owner and order them.
     */
    public static class ImageDescriptorWrapper {
        public ImageDescriptor descriptor;
        public int imageIndex;
        public String parentId;
    }

    /**
     * One geo-point row read back with the parent id it was stored under.
     */
    public static class GeoPointWrapper {
        public GeoPoint geoPoint;
        public String parentId;
    }
}
