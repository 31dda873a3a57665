/*
 * Builds and migrates the SQLite schema for cities, realty listings, their image descriptors and
 * their geo points. onCreate runs the four table builders with cities first and realties second,
 * so each table comes after the table its foreign key names. onUpgrade drops and rebuilds single
 * tables when an older schema version is opened. Each builder assembles a CREATE statement in one
 * StringBuilder and runs it, then clears the builder and reuses it for that table's index
 * statements. Cascading foreign keys tie realties to cities, and tie image descriptors and geo
 * points to realties.
 */
package ru.ralvodex.myugra.realty.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class that is used to create and upgrade
 * the realty tables.
 *
 **/
public final class RealtySQLiteOpenHelper extends SQLiteOpenHelper {


    /**
     * Index and constraint names are schema identifiers. Changing one here affects only tables
     * created afterwards, because an upgrade rebuilds only the tables named in onUpgrade.
     */
    private static final String INDEX_REALTIES_CITY_ID = "realties_cityId_idx";

    private static final String INDEX_REALTIES_TITLE_LOOKUP = "realties_title_lookup_idx";

    private static final String INDEX_IMAGE_DESCRIPTORS_IMAGE_ID = "imageDescriptors_imageId_idx";

    private static final String INDEX_IMAGE_DESCRIPTORS_PARENT_ID = "imageDescriptors_parentId_idx";

    private static final String INDEX_GEO_POINTS_PARENT_ID = "geoPoints_parentId_idx";

    /**
     * Named foreign-key constraints. Their ON DELETE CASCADE clauses take effect only when SQLite
     * foreign-key enforcement is switched on for the connection.
     */
    private static final String FOREIGN_KEY_REALTIES_CITY_ID = "realties_cityId_fk";

    private static final String FOREIGN_KEY_IMAGE_DESCRIPTORS_PARENT_ID = "imageDescriptors_parentId_fk";

    private static final String FOREIGN_KEY_GEO_POINTS_PARENT_ID = "geoPoints_parentId_fk";

    /**
     * Schema version that onUpgrade migrates towards. Raising it without adding a matching branch
     * in onUpgrade leaves existing tables as they are.
     */
    public static final int CURRENT_VERSION = 4;

    public static final String TABLE_CITIES = "cities";

    public static final String TABLE_REALTIES = "realties";

    public static final String TABLE_IMAGE_DESCRIPTORS = "imageDescriptors";

    public static final String TABLE_GEO_POINTS = "geoPoints";

    /**
     * Two database file names are defined. The constructor accepts any name, and the same
     * four-table schema is built in whichever file it opens.
     */
    public static final String DATABASE_REALTIES_NAME = "realties.db";

    public static final String DATABASE_APPLICATIONS_NAME = "applications.db";

    public RealtySQLiteOpenHelper(Context context, String databaseName, int databaseVersion) {
        // A null cursor factory makes SQLiteDatabase use its default cursors. The platform calls
        // onCreate or onUpgrade on the first open, comparing databaseVersion with the version
        // stored in the file.
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableCities(db);
        createTableRealties(db);
        createTableImageDescriptors(db);
        createTableGeoPoints(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative. Opening a version 2 file runs both blocks, while a version 3 file
        // runs only the realties rebuild. Each step drops the table with all its rows instead of
        // altering it, so the data stored in that table is lost.
        if (oldVersion < 3) {
            // IF EXISTS keeps the drop from failing when the table is absent.
            final String drop = "drop table IF EXISTS " + TABLE_IMAGE_DESCRIPTORS;
            db.execSQL(drop);
            createTableImageDescriptors(db);
        }
        if (oldVersion < 4) {
            // Rebuilding realties also recreates its two indices, because createTableRealties
            // issues them after the table.
            final String drop = "drop table IF EXISTS " + TABLE_REALTIES;
            db.execSQL(drop);
            createTableRealties(db);
        }
    }

    /**
     * Cities are keyed by a TEXT id, and realties.cityId references it.
     */
    private static void createTableCities(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();

        // create table ... (....)
        builder.append("CREATE TABLE ").append(TABLE_CITIES).append("(")
                .append("_id").append(" TEXT PRIMARY KEY, ")

                // name text not null
                .append("name").append(" TEXT NOT NULL")

                // end create table
                .append(");");
        final String CREATE_TABLE_QUERY = builder.toString();
        db.execSQL(CREATE_TABLE_QUERY);
    }

    /**
     * One wide table covers every estate type at once, so the columns of other types stay NULL.
     * Only _id, title, title_lookup, estateType, dealType and createdAt are required.
     */
    private static void createTableRealties(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();

        // create table ... (....)
        builder.append("CREATE TABLE ").append(TABLE_REALTIES).append(" (")
                .append("_id").append(" TEXT PRIMARY KEY, ")

                .append("title").append(" TEXT NOT NULL, ")
                .append("title_lookup").append(" TEXT NOT NULL, ")

                .append("estateType").append(" INTEGER NOT NULL, ")
                .append("dealType").append(" INTEGER NOT NULL, ")
                .append("estateArea").append(" INTEGER, ")

                .append("address").append(" TEXT, ")

                .append("cityId").append(" TEXT ")
                .append("CONSTRAINT ").append(FOREIGN_KEY_REALTIES_CITY_ID).append(" REFERENCES ")
                .append(TABLE_CITIES).append("(").append("_id").append(")")
                .append(" ON DELETE CASCADE, ")

                .append("description").append(" TEXT, ")
                .append("price").append(" INTEGER, ")
                .append("leasePeriod").append(" INTEGER, ")
                .append("distanceFromCity").append(" INTEGER, ")
                .append("phone").append(" TEXT, ")
                .append("createdAt").append(" INTEGER NOT NULL, ")
                .append("applicationState").append(" INTEGER, ")
                .append("administatorComment").append(" INTEGER, ")

                .append("version").append(" INTEGER, ")

                .append("archived").append(" INTEGER, ")
                .append("flatType").append(" INTEGER, ")
                .append("flatMaterial").append(" INTEGER, ")
                .append("roomCount").append(" INTEGER, ")
                .append("floor").append(" INTEGER, ")
                .append("floorCount").append(" INTEGER, ")

                .append("cottageType").append(" INTEGER, ")
                .append("cottageMaterial").append(" INTEGER, ")
                .append("landArea").append(" INTEGER, ")

                .append("steadType").append(" INTEGER, ")
                .append("steadArea").append(" INTEGER, ")

                .append("garageType").append(" INTEGER, ")
                .append("carPlaceType").append(" INTEGER, ")
                .append("garageMaterial").append(" INTEGER, ")
                .append("secured").append(" INTEGER, ")

                .append("commerceType").append(" INTEGER, ")
                .append("commerceTitle").append(" TEXT")

                // end create table
                .append(");");
        // The table statement has to run before the indices, because CREATE INDEX fails on a table
        // that does not exist.
        String CREATE_TABLE_QUERY = builder.toString();
        db.execSQL(CREATE_TABLE_QUERY);

        // create indices
        builder.delete(0, builder.length());
        // The builder was cleared just above. Without that, the index text would be appended to
        // the CREATE TABLE text and would no longer be a single statement for execSQL.
        builder.append("CREATE INDEX ").append(INDEX_REALTIES_CITY_ID).append(" ON ")
                .append(TABLE_REALTIES).append("(")
                .append("cityId").append(")");
        CREATE_TABLE_QUERY = builder.toString();
        db.execSQL(CREATE_TABLE_QUERY);

        builder.delete(0, builder.length());
        // Indexes title_lookup so that queries filtering or sorting on it avoid a full table scan.
        builder.append("CREATE INDEX ").append(INDEX_REALTIES_TITLE_LOOKUP).append(" ON ")
                .append(TABLE_REALTIES).append("(")
                .append("title_lookup").append(")");
        CREATE_TABLE_QUERY = builder.toString();
        db.execSQL(CREATE_TABLE_QUERY);
    }

    /**
     * Each row describes one image of one realty. parentId links it to realties._id, and path,
     * fileName and imageIndex are required.
     */
    private static void createTableImageDescriptors(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();

        // create table
        builder.append("CREATE TABLE ").append(TABLE_IMAGE_DESCRIPTORS).append("(")

                .append("parentId").append(" TEXT NOT NULL ")
                .append("CONSTRAINT ").append(FOREIGN_KEY_IMAGE_DESCRIPTORS_PARENT_ID)
                .append(" REFERENCES ").append(TABLE_REALTIES).append("(")
                .append("_id").append(")")
                .append(" ON DELETE CASCADE, ")

                .append("imageId").append(" TEXT, ")

                .append("host").append(" TEXT, ")
                .append("path").append(" TEXT NOT NULL, ")
                .append("fileName").append(" TEXT NOT NULL, ")

                .append("medium").append(" TEXT, ")
                .append("thumbnail").append(" TEXT, ")

                .append("imageIndex").append(" INTEGER NOT NULL")
                // end create table
                .append(");");
        String CREATE_TABLE_QUERY = builder.toString();
        db.execSQL(CREATE_TABLE_QUERY);

        // create indices
        builder.delete(0, builder.length());
        // Two indices are built here: one on imageId for finding a single image, and one on
        // parentId for fetching all images of a realty and for cascading deletes.
        builder.append("CREATE INDEX ").append(INDEX_IMAGE_DESCRIPTORS_IMAGE_ID).append(" ON ")
                .append(TABLE_IMAGE_DESCRIPTORS).append("(")
                .append("imageId").append(")");
        CREATE_TABLE_QUERY = builder.toString();
        db.execSQL(CREATE_TABLE_QUERY);

        builder.delete(0, builder.length());
        builder.append("CREATE INDEX ").append(INDEX_IMAGE_DESCRIPTORS_PARENT_ID).append(" ON ")
                .append(TABLE_IMAGE_DESCRIPTORS).append("(")
                .append("parentId").append(")");
        CREATE_TABLE_QUERY = builder.toString();
        db.execSQL(CREATE_TABLE_QUERY);
    }

    /**
     * Geo points hang off a realty in the same way as image descriptors. Latitude and longitude
     * are stored as TEXT, not as REAL.
     */
    private static void createTableGeoPoints(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE ").append(TABLE_GEO_POINTS).append("(")

                .append("parentId").append(" TEXT NOT NULL ")
                .append("CONSTRAINT ").append(FOREIGN_KEY_GEO_POINTS_PARENT_ID)
                .append(" REFERENCES ").append(TABLE_REALTIES).append("(")
                .append("_id").append(")")
                .append(" ON DELETE CASCADE, ")


                .append("latitude").append(" TEXT NOT NULL, ")
                .append("longitude").append(" TEXT NOT NULL ")

                .append(");");
        String CREATE_TABLE_QUERY = builder.toString();
        db.execSQL(CREATE_TABLE_QUERY);

        builder.delete(0, builder.length());
        // The parentId index serves reads of all points of one realty.
        builder.append("CREATE INDEX ").append(INDEX_GEO_POINTS_PARENT_ID).append(" ON ")
                .append(TABLE_GEO_POINTS).append("(")
                .append("parentId").append(")");
        CREATE_TABLE_QUERY = builder.toString();
        db.execSQL(CREATE_TABLE_QUERY);
    }
}
