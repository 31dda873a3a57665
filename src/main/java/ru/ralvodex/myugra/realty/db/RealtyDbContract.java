/*
 * Names the SQLite columns for realty records, cities, image descriptors and geo points. It also
 * defines ALL_COLUMNS projections for each table. EntitiesSQLiteInflater reads and writes every
 * value through these names, so renaming a constant changes the column used on both paths.
 */
package ru.ralvodex.myugra.realty.db;

import android.provider.BaseColumns;

public class RealtyDbContract {

    /**
     * Columns for one realty record. Enum columns hold ordinals, CREATED_AT holds epoch
     * milliseconds, and ARCHIVED and SECURED hold 1 or 0.
     */
    public interface RealEstateInfoColumns {
        String TITLE = "title";
        /**
         * Holds a lower-cased copy of the title, written alongside TITLE on each insert.
         */
        String TITLE_LOOKUP = "title_lookup";
        String ESTATE_TYPE = "estateType";
        String DEAL_TYPE = "dealType";
        String ESTATE_AREA = "estateArea";
        String ADDRESS = "address";
        String CITY_ID = "cityId";
        String DESCRIPTION = "description";
        String PRICE = "price";
        String LEASE_PERIOD = "leasePeriod";
        String PHONE = "phone";
        String CREATED_AT = "createdAt";
        String APPLICATION_STATE = "applicationState";
        String ADMINISTRATOR_COMMENT = "administatorComment";
        String VERSION = "version";
        String ARCHIVED = "archived";

        String FLAT_TYPE = "flatType";
        String FLAT_MATERIAL = "flatMaterial";
        String ROOM_COUNT = "roomCount";
        String FLOOR = "floor";
        String FLOOR_COUNT = "floorCount";

        String COTTAGE_TYPE = "cottageType";
        String COTTAGE_MATERIAL = "cottageMaterial";
        String DISTANCE_FROM_CITY = "distanceFromCity";
        String LAND_AREA = "landArea";
        String STEAD_TYPE = "steadType";
        String STEAD_AREA = "steadArea";

        String GARAGE_TYPE = "garageType";
        String CAR_PLACE_TYPE = "carPlaceType";
        String GARAGE_MATERIAL = "garageMaterial";
        String SECURED = "secured";

        String COMMERCE_TYPE = "commerceType";
        String COMMERCE_TITLE = "commerceTitle";
    }

    public interface CityColumns {
        String NAME = "name";
    }

    public interface ImageDescriptorColumns {
        String IMAGE_ID = "imageId";
        String HOST = "host";
        String PATH = "path";
        String FILE_NAME = "fileName";
        String MEDIUM_IMAGE_URL = "medium";
        String IMAGE_INDEX = "imageIndex";
        String PARENT_ID = "parentId";
        String THUMBNAIL_IMAGE_URL = "thumbnail";
    }

    public interface GeoPointColumns {
        String PARENT_ID = "parentId";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }

    /**
     * Combines BaseColumns' _ID with NAME; the city id is stored in _ID.
     */
    public static class Cities implements BaseColumns, CityColumns {
        public static final String[] ALL_COLUMNS = {
                _ID,
                NAME,
        };
    }

    public static final class RealEstateInfos implements BaseColumns, RealEstateInfoColumns {
        /**
         * The order here differs from the declaration order, for example DISTANCE_FROM_CITY
         * follows LEASE_PERIOD. Cursor values are read by name, so the order does not matter.
         */
        public static final String[] ALL_COLUMNS = {
                _ID,
                TITLE,
                TITLE_LOOKUP,
                ESTATE_TYPE,
                DEAL_TYPE,
                ESTATE_AREA,
                ADDRESS,
                CITY_ID,
                DESCRIPTION,
                PRICE,
                LEASE_PERIOD,
                DISTANCE_FROM_CITY,
                PHONE,
                CREATED_AT,
                APPLICATION_STATE,
                ADMINISTRATOR_COMMENT,
                VERSION,
                ARCHIVED,
                FLAT_TYPE,
                FLAT_MATERIAL,
                ROOM_COUNT,
                FLOOR,
                FLOOR_COUNT,
                COTTAGE_TYPE,
                COTTAGE_MATERIAL,
                LAND_AREA,
                STEAD_TYPE,
                STEAD_AREA,
                GARAGE_TYPE,
                CAR_PLACE_TYPE,
                GARAGE_MATERIAL,
                SECURED,
                COMMERCE_TYPE,
                COMMERCE_TITLE
        };
    }

    /**
     * Does not implement BaseColumns, so image rows have no _ID in this projection and are tied to
     * their owner through PARENT_ID.
     */
    public static final class ImageDescriptors implements ImageDescriptorColumns {
        public static final String[] ALL_COLUMNS = {
                PARENT_ID,
                IMAGE_ID,
                HOST,
                PATH,
                FILE_NAME,
                IMAGE_INDEX,
                MEDIUM_IMAGE_URL
        };
        /**
         * Special values for IMAGE_INDEX; both are negative.
         */
        public static final int MAIN_IMAGE_INDEX = -1;
        public static final int SMALL_IMAGE_INDEX = -2;
    }

    /**
     * Points are stored without an _ID and are tied to their owning record through PARENT_ID.
     */
    public static final class GeoPoints implements GeoPointColumns {
        public static final String[] ALL_COLUMNS = {
                PARENT_ID,
                LATITUDE,
                LONGITUDE
        };
    }
}
