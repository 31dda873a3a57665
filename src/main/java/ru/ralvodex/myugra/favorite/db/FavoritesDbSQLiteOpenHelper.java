/*
 * Creates the favorites SQLite schema through Android's SQLiteOpenHelper. When the database is
 * first created, onCreate builds eleven tables and then two views. Each table comes from a static
 * method that assembles a CREATE TABLE statement from FavoritesDbContract names and runs it with
 * execSQL. Each view left-joins an entity table to addresses and then geoPoints. The view's select
 * list comes from buildEntityViewColumnsString, which calls buildColumnsString once per source
 * table and drops the address and geo point _id so the view keeps exactly one _id. Table and view
 * names are public constants so queries can refer to them.
 */
package ru.ralvodex.myugra.favorite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.Addresses;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.AudioDescriptors;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.BaseEntityColumns;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.Cards;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.FavoriteLogs;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.GeoPoints;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.ImageDescriptors;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.MagazineIssues;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.PhotoReports;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.Publications;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.RealEstateInfos;
import ru.ralvodex.myugra.favorite.db.FavoritesDbContract.SocialLinks;

public final class FavoritesDbSQLiteOpenHelper extends SQLiteOpenHelper {

  /**
   * File name used by the one-argument constructor.
   */
  public static final String DATABASE_NAME = "favorites.db";
  /**
   * Passed to SQLiteOpenHelper. A database stored with a lower version gets onUpgrade instead of
   * onCreate when it is opened.
   */
  public static final int CURRENT_VERSION = 1;

  // table names
  public static final String TABLE_CARD_IDS = "card_ids";
  public static final String TABLE_PUBLICATIONS = "publications";
  public static final String TABLE_PHOTO_REPORTS = "photoReports";
  public static final String TABLE_MAGAZINES = "magazines";
  public static final String TABLE_REAL_ESTATE_INFO_IDS = "real_estate_info_ids";
  public static final String TABLE_IMAGE_DESCRIPTORS = "imageDescriptors";
  public static final String TABLE_AUDIO_DESCRIPTORS = "audioDescriptors";
  public static final String TABLE_FAVORITE_LOGS = "favoriteLogs";
  public static final String TABLE_ADDRESSES = "addresses";
  public static final String TABLE_GEO_POINTS = "geoPoints";
  public static final String TABLE_SOCIAL_LINKS = "socialLinks";

  // list of all table names
  public static final String[] ALL_TABLES = new String[] {
      TABLE_CARD_IDS,
      TABLE_PUBLICATIONS,
      TABLE_PHOTO_REPORTS,
      TABLE_MAGAZINES,
      TABLE_REAL_ESTATE_INFO_IDS,
      TABLE_IMAGE_DESCRIPTORS,
      TABLE_AUDIO_DESCRIPTORS,
      TABLE_FAVORITE_LOGS,
      TABLE_ADDRESSES,
      TABLE_GEO_POINTS,
      TABLE_SOCIAL_LINKS
  };

  // view names
  public static final String VIEW_PUBLICATIONS_JOINED = "publicationsJoined";
  public static final String VIEW_PHOTO_REPORTS_JOINED = "photoreportsJoined";

  /**
   * Lets the caller choose the file name and version. The null factory argument selects
   * SQLiteOpenHelper's default cursor factory, and a null databaseName gives an in-memory
   * database.
   */
  public FavoritesDbSQLiteOpenHelper(Context context, String databaseName,
                                     int version) {
    super(context, databaseName, null, version);
  }

  /**
   * Opens favorites.db at CURRENT_VERSION.
   */
  public FavoritesDbSQLiteOpenHelper(Context context) {
    this(context, DATABASE_NAME, CURRENT_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    // SQLiteOpenHelper calls this only when the database has no version yet. All tables are
    // created first and the two views last, after addresses, geoPoints and the entity tables they
    // select from.
    createTableCards(sqLiteDatabase);
    createTablePublications(sqLiteDatabase);
    createTablePhotoReports(sqLiteDatabase);
    createTableMagazines(sqLiteDatabase);
    createTableRealEstateInfos(sqLiteDatabase);
    createTableImageDescriptors(sqLiteDatabase);
    createTableAudioDescriptors(sqLiteDatabase);
    createTableFavoriteLogs(sqLiteDatabase);
    createTableAddresses(sqLiteDatabase);
    createTableGeoPoints(sqLiteDatabase);
    createTableSocialLinks(sqLiteDatabase);
    createViewPublicationsJoined(sqLiteDatabase);
    createViewPhotoreportsJoined(sqLiteDatabase);
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
  }


  // ------- creators of database structure
  private static void createTableCards(SQLiteDatabase sqLiteDatabase) {
    // Cards does not inherit BaseEntityColumns, so the shared column names come from that
    // interface. The _id column is a TEXT PRIMARY KEY, which keeps string ids unique but does not
    // alias the SQLite rowid. An insert must supply title and date_favorite_add; every other
    // column may be null.
    final String QUERY =
        new StringBuilder()
            .append("CREATE TABLE ")
                .append(TABLE_CARD_IDS)
                .append(" (")
                  .append(Cards._ID).append(" TEXT PRIMARY KEY, ")
                  .append(BaseEntityColumns.PARENT_ID).append(" TEXT, ")
                  .append(BaseEntityColumns.TITLE).append(" TEXT NOT NULL, ")
                  .append(BaseEntityColumns.CONTENT).append(" TEXT, ")
                  .append(BaseEntityColumns.OVERALL_RATING_SUM).append(" INTEGER, ")
                  .append(BaseEntityColumns.NUMBER_OF_REVIEWS).append(" INTEGER, ")
                  .append(BaseEntityColumns.ADDRESS_ID).append(" INTEGER, ")
                  .append(Cards.DESCRIPTION).append(" TEXT, ")
                  .append(Cards.DATE_FAVORITE_ADD).append(" INTEGER NOT NULL ")
                .append(")")
            .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * Besides the base entity columns, type is a required INTEGER. startDate and endDate are stored
   * as TEXT, and cardId is a plain TEXT column with no foreign key constraint.
   */
  private static void createTablePublications(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
            .append("CREATE TABLE ")
                .append(TABLE_PUBLICATIONS)
                .append(" (")
                  .append(Publications._ID).append(" TEXT PRIMARY KEY, ")
                  .append(Publications.PARENT_ID).append(" TEXT, ")
                  .append(Publications.TITLE).append(" TEXT NOT NULL, ")
                  .append(Publications.CONTENT).append(" TEXT, ")
                  .append(Publications.OVERALL_RATING_SUM).append(" INTEGER, ")
                  .append(Publications.NUMBER_OF_REVIEWS).append(" INTEGER, ")
                  .append(Publications.ADDRESS_ID).append(" INTEGER, ")
                  .append(Publications.TYPE).append(" INTEGER NOT NULL, ")
                  .append(Publications.CARD_ID).append(" TEXT, ")
                  .append(Publications.START_DATE).append(" TEXT, ")
                  .append(Publications.END_DATE).append(" TEXT, ")
                  .append(Publications.SPECIAL_FIELD).append(" TEXT, ")
                  .append(Publications.DATE_FAVORITE_ADD).append(" INTEGER NOT NULL ")
                .append(")")
            .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * Same base columns as publications, plus eventDate and specialField, both TEXT.
   */
  private static void createTablePhotoReports(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
            .append("CREATE TABLE ")
                .append(TABLE_PHOTO_REPORTS)
                .append(" (")
                .append(PhotoReports._ID).append(" TEXT PRIMARY KEY, ")
                .append(PhotoReports.PARENT_ID).append(" TEXT, ")
                .append(PhotoReports.TITLE).append(" TEXT NOT NULL, ")
                .append(PhotoReports.CONTENT).append(" TEXT, ")
                .append(PhotoReports.OVERALL_RATING_SUM).append(" INTEGER, ")
                .append(PhotoReports.NUMBER_OF_REVIEWS).append(" INTEGER, ")
                .append(PhotoReports.ADDRESS_ID).append(" INTEGER, ")
                .append(PhotoReports.EVENT_DATE).append(" TEXT, ")
                .append(PhotoReports.SPECIAL_FIELD).append(" TEXT, ")
                .append(PhotoReports.DATE_FAVORITE_ADD).append(" INTEGER NOT NULL ")
                .append(")")
                .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * Magazine rows have no addressId, which is why no joined view exists for them. Both event_date
   * and issue are stored as TEXT.
   */
  private static void createTableMagazines(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
            .append("CREATE TABLE ")
                .append(TABLE_MAGAZINES)
                .append(" (")
                  .append(MagazineIssues._ID).append(" TEXT PRIMARY KEY, ")
                  .append(MagazineIssues.PARENT_ID).append(" TEXT, ")
                  .append(MagazineIssues.TITLE).append(" TEXT NOT NULL, ")
                  .append(MagazineIssues.CONTENT).append(" TEXT, ")
                  .append(MagazineIssues.OVERALL_RATING_SUM).append(" INTEGER, ")
                  .append(MagazineIssues.NUMBER_OF_REVIEWS).append(" INTEGER, ")
                  .append(MagazineIssues.EVENT_DATE).append(" TEXT, ")
                  .append(MagazineIssues.ISSUE).append(" TEXT, ")
                  .append(MagazineIssues.DATE_FAVORITE_ADD).append(" INTEGER NOT NULL ")
                .append(")")
            .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * Stores only the id of a favorited real estate item and the time it was added.
   */
  private static void createTableRealEstateInfos(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
            .append("CREATE TABLE ")
                .append(TABLE_REAL_ESTATE_INFO_IDS)
                .append(" (")
                  .append(RealEstateInfos._ID).append(" TEXT PRIMARY KEY, ")
                  .append(RealEstateInfos.DATE_FAVORITE_ADD).append(" INTEGER NOT NULL ")
                .append(")")
            .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * There is no primary key, so one entity can own many image rows, told apart by imageIndex. The
   * columns entityId, path, fileName and imageIndex must be non-null.
   */
  private static void createTableImageDescriptors(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
            .append("CREATE TABLE ")
                .append(TABLE_IMAGE_DESCRIPTORS)
                .append("(")
                  .append(ImageDescriptors.ENTITY_ID).append(" TEXT NOT NULL, ")
                  .append(ImageDescriptors.IMAGE_ID).append(" TEXT, ")
                  .append(ImageDescriptors.HOST).append(" TEXT, ")
                  .append(ImageDescriptors.PATH).append(" TEXT NOT NULL, ")
                  .append(ImageDescriptors.FILE_NAME).append(" TEXT NOT NULL, ")
                  .append(ImageDescriptors.MEDIUM_IMAGE_URL).append(" TEXT, ")
                  .append(ImageDescriptors.IMAGE_INDEX).append(" INTEGER NOT NULL ")
                .append(")")
            .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * Here _id is a plain TEXT NOT NULL column rather than a key. The size column is declared LONG,
   * and SQLite gives it NUMERIC affinity because that type name contains none of INT, CHAR, CLOB,
   * TEXT, BLOB, REAL, FLOA or DOUB.
   */
  private static void createTableAudioDescriptors(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
                .append("CREATE TABLE ")
                .append(TABLE_AUDIO_DESCRIPTORS)
                .append("(")
                  .append(AudioDescriptors._ID).append(" TEXT NOT NULL, ")
                  .append(AudioDescriptors.ENTITY_ID).append(" TEXT NOT NULL, ")
                  .append(AudioDescriptors.PATH).append(" TEXT NOT NULL, ")
                  .append(AudioDescriptors.FILE_NAME).append(" TEXT NOT NULL, ")
                  .append(AudioDescriptors.SIZE).append(" LONG ")
                .append(")")
            .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * All three log columns are required: operation is an INTEGER code, entity_type a TEXT label and
   * operation_date an INTEGER.
   */
  private static void createTableFavoriteLogs(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
            .append("CREATE TABLE ")
                .append(TABLE_FAVORITE_LOGS)
                .append(" (")
                  .append(FavoriteLogs._ID).append(" TEXT PRIMARY KEY, ")
                  .append(FavoriteLogs.OPERATION).append(" INTEGER NOT NULL, ")
                  .append(FavoriteLogs.ENTITY_TYPE).append(" TEXT NOT NULL, ")
                  .append(FavoriteLogs.OPERATION_DATE).append(" INTEGER NOT NULL")
                .append(")")
            .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * An INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert that omits _id is assigned a new
   * id. The joined views match that value against the entity's addressId.
   */
  private static void createTableAddresses(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
            .append("CREATE TABLE ")
                .append(TABLE_ADDRESSES)
                .append(" (")
                .append(Addresses._ID).append(" INTEGER PRIMARY KEY, ")
                .append(Addresses.FIAS).append(" TEXT, ")
                .append(Addresses.EMAIL).append(" TEXT, ")
                .append(Addresses.FIRM_NAME).append(" TEXT, ")
                .append(Addresses.GEO_POINT_ID).append(" INTEGER ")
                .append(")")
                .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * Uses the same rowid-aliasing key as addresses and is referenced by addresses.geoPointId.
   * Latitude and longitude are both required and stored as TEXT.
   */
  private static void createTableGeoPoints(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
            .append("CREATE TABLE ")
                .append(TABLE_GEO_POINTS)
                .append(" (")
                  .append(GeoPoints._ID).append(" INTEGER PRIMARY KEY, ")
                  .append(GeoPoints.LATITUDE).append(" TEXT NOT NULL, ")
                  .append(GeoPoints.LONGITUDE).append(" TEXT NOT NULL")
                .append(")")
            .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * There is no key, so an entity can have any number of link rows; all three columns must be
   * non-null.
   */
  private static void createTableSocialLinks(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        new StringBuilder()
                .append("CREATE TABLE ")
                .append(TABLE_SOCIAL_LINKS)
                .append(" (")
                  .append(SocialLinks.ENTITY_ID).append(" TEXT NOT NULL, ")
                  .append(SocialLinks.SERVICE).append(" TEXT NOT NULL, ")
                  .append(SocialLinks.LINK).append(" TEXT NOT NULL")
                .append(")")
            .toString();
    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   * LEFT JOIN keeps publications that have a null or unmatched addressId, filling the address and
   * geo point columns with nulls. The second join goes through addresses.geoPointId, so geo data
   * is reachable only via an address. Every name in Publications.ALL_COLUMNS must be a real column
   * of publications, since each is selected as publications.<name>.
   */
  private static void createViewPublicationsJoined(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        "CREATE VIEW " + VIEW_PUBLICATIONS_JOINED +
            " AS SELECT" +
            " " + buildEntityViewColumnsString(TABLE_PUBLICATIONS, Publications.ALL_COLUMNS) +
            " FROM " + TABLE_PUBLICATIONS +
            " LEFT JOIN " + TABLE_ADDRESSES +
            " ON " + TABLE_PUBLICATIONS + "." + Publications.ADDRESS_ID +
            "=" + TABLE_ADDRESSES + "." + Addresses._ID +
            " LEFT JOIN " + TABLE_GEO_POINTS +
            " ON " + TABLE_ADDRESSES + "." + Addresses.GEO_POINT_ID +
            "=" + TABLE_GEO_POINTS + "." + GeoPoints._ID;

    sqLiteDatabase.execSQL(QUERY);
  }


  /**
   * Same shape as the publications view, built from photoReports and PhotoReports.ALL_COLUMNS.
   */
  private static void createViewPhotoreportsJoined(SQLiteDatabase sqLiteDatabase) {
    final String QUERY =
        "CREATE VIEW " + VIEW_PHOTO_REPORTS_JOINED +
            " AS SELECT" +
            " " + buildEntityViewColumnsString(TABLE_PHOTO_REPORTS, PhotoReports.ALL_COLUMNS) +
            " FROM " + TABLE_PHOTO_REPORTS +
            " LEFT JOIN " + TABLE_ADDRESSES +
            " ON " + TABLE_PHOTO_REPORTS + "." + PhotoReports.ADDRESS_ID +
            "=" + TABLE_ADDRESSES + "." + Addresses._ID +
            " LEFT JOIN " + TABLE_GEO_POINTS +
            " ON " + TABLE_ADDRESSES + "." + Addresses.GEO_POINT_ID +
            "=" + TABLE_GEO_POINTS + "." + GeoPoints._ID;

    sqLiteDatabase.execSQL(QUERY);
  }

  /**
   *
   * build columns string as it needed for entity views like
   * PUBLICATIONS_JOINED or PHOTO_REPORTS_JOINED
   *
   * columns source are base entity table + address and geo point tables
   *
   * @param tableName       currently inspecting table
   * @param allColumns      array of its columns
   * @return                columns string to use in view definition
   */
  private static String buildEntityViewColumnsString(String tableName, String[] allColumns) {
    // An empty exclude list keeps every listed entity column, including _id and addressId.
    List<String> exclude = Arrays.asList();
    String baseTableColumns = buildColumnsString(tableName, allColumns, exclude);
    // addresses._id and geoPoints._id are dropped because each would also appear as _id in the
    // view, clashing with the entity's _id. The link values stay visible through addressId and
    // geoPointId.
    exclude = Arrays.asList(Addresses._ID);
    String addressColumns = buildColumnsString(TABLE_ADDRESSES, Addresses.ALL_COLUMNS,
        exclude);
    exclude = Arrays.asList(GeoPoints._ID);
    String geoPointColumns = buildColumnsString(TABLE_GEO_POINTS, GeoPoints.ALL_COLUMNS,
        exclude);

    // Example for publications: publications._id AS _id, … publications.date_favorite_add AS
    // date_favorite_add, addresses.fias AS fias, addresses.email AS email, addresses.firmName AS
    // firmName, addresses.geoPointId AS geoPointId, geoPoints.latitude AS latitude,
    // geoPoints.longitude AS longitude.
    StringBuilder sb = new StringBuilder()
        .append(baseTableColumns)
        .append(", ")
        .append(addressColumns)
        .append(", ")
        .append(geoPointColumns);

    return sb.toString();
  }

  /**
   * build columns string for left joins and final select in entity's views
   *
   * @param tableName       currently inspecting table
   * @param allColumns      array of its columns
   * @param columnsToExclude        columns to exclude from source array
   *
   * @return string with columns like [tableName.column1 AS column1, tableName.column2 AS column2, ...]
   * excluding all columns in exclude list
   */
  private static String buildColumnsString(String tableName, String[] allColumns, List<String> columnsToExclude) {
    StringBuilder sb = new StringBuilder();
    // The first flag suppresses the separator before the first included column, so excluded
    // columns never leave a stray comma.
    boolean first = true;
    for (String column : allColumns) {
      // Exclusion uses List.contains, which means an exact, case-sensitive String.equals match.
      if (!columnsToExclude.contains(column)) {
        if (!first) sb.append(", ");
        first = false;
        sb.append(tableName).append(".").append(column)
            .append(" AS ").append(column);
      }
    }
    // Example: tableName geoPoints with columns _id, latitude, longitude and _id excluded gives
    // "geoPoints.latitude AS latitude, geoPoints.longitude AS longitude". An empty array, or one
    // whose columns are all excluded, gives an empty string.
    return sb.toString();
  }
}
