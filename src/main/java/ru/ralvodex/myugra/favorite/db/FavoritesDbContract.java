/*
 * Defines the table, column and view names used by the favorites SQLite database as string
 * constants. Constants are grouped in interfaces: FavoriteColumns supplies date_favorite_add,
 * BaseEntityColumns adds the shared entity fields, and each per-kind interface extends one of
 * these. Final classes then combine an interface with Android's BaseColumns to gain _id;
 * ImageDescriptors and SocialLinks are the only classes that do not. Every class exposes
 * ALL_COLUMNS, an ordered array of names usable as a query projection. The two view classes list
 * entity, address and geo point names together, so a joined row can be read with a single array.
 */
package ru.ralvodex.myugra.favorite.db;

import android.provider.BaseColumns;

/**
 * A set of interfaces that document names (tables, columns, views)
 * that are used by the database that hold favorite entities
 */
public final class FavoritesDbContract {

  /**
   * Column shared by every favorite entity
   */
  public interface FavoriteColumns {
    /**
     * The open helper stores this as INTEGER NOT NULL in all five entity tables: card ids,
     * publications, photo reports, magazines and real estate ids.
     */
    String DATE_FAVORITE_ADD = "date_favorite_add";
  }

  /**
   * Base entity columns
   */
  public interface BaseEntityColumns extends FavoriteColumns {
    /**
     * Publications, photo reports and magazine issues inherit these names. The card table also
     * declares these columns, but it reads the names from this interface directly, because
     * CardColumns does not extend it.
     */
    String PARENT_ID = "parentId";
    String TITLE = "title";
    String CONTENT = "content";
    String OVERALL_RATING_SUM = "overallRatingSum";
    String NUMBER_OF_REVIEWS = "numberOfReviews";
    /**
     * Holds the INTEGER _id of an addresses row, and the joined views match it against
     * addresses._id. MagazineIssues inherits this name, but neither its ALL_COLUMNS nor the
     * magazines table includes it.
     */
    String ADDRESS_ID = "addressId";
  }

  public interface CardColumns extends FavoriteColumns {
    String DESCRIPTION = "description";
  }

  public interface PublicationColumns extends BaseEntityColumns {
    String TYPE = "type";
    String CARD_ID = "cardId";
    String START_DATE = "startDate";
    String END_DATE = "endDate";
    /**
     * Same name and value as PhotoReportColumns.SPECIAL_FIELD. It is declared in both interfaces
     * because they share only BaseEntityColumns, not each other.
     */
    String SPECIAL_FIELD = "specialField";
  }

  public interface PhotoReportColumns extends BaseEntityColumns {
    String EVENT_DATE = "eventDate";
    String SPECIAL_FIELD = "specialField";
  }

  public interface MagazineIssueColumns extends BaseEntityColumns {
    /**
     * Spelled with an underscore, unlike PhotoReportColumns.EVENT_DATE (eventDate), so the two
     * kinds store event dates under different column names.
     */
    String EVENT_DATE = "event_date";
    String ISSUE = "issue";
  }

  /**
   * Adds nothing beyond date_favorite_add; the real estate table keeps only an id and that date.
   */
  public interface RealEstateInfoColumns extends FavoriteColumns {
  }

  /**
   * Image rows have no _id of their own and are tied to their owning entity only through entityId.
   */
  public interface ImageDescriptorColumns {
    String ENTITY_ID = "entityId";
    String IMAGE_ID = "imageId";
    String HOST = "host";
    String PATH = "path";
    String FILE_NAME = "fileName";
    /**
     * The Java name and the column name differ: the constant is MEDIUM_IMAGE_URL, but the column
     * is called medium.
     */
    String MEDIUM_IMAGE_URL = "medium";
    String IMAGE_INDEX = "imageIndex";

  }

  public interface AudioDescriptorColumns {
    String ENTITY_ID = "entityId";
    String PATH = "path";
    String FILE_NAME = "fileName";
    String SIZE = "size";
  }

  public interface FavoriteLogColumns {
    String OPERATION = "operation";
    String ENTITY_TYPE = "entity_type";
    String OPERATION_DATE = "operation_date";
  }

  public interface AddressColumns {
    String FIAS = "fias";
    String EMAIL = "email";
    String FIRM_NAME = "firmName";
    String GEO_POINT_ID = "geoPointId";
  }

  public interface GeoPointColumns {
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
  }

  public interface SocialLinksColumns {
    String ENTITY_ID = "entityId";
    String SERVICE = "service";
    String LINK = "link";
  }

  /**
   * Projection for the card_ids table, limited to _id and date_favorite_add.
   */
  public static final class Cards implements BaseColumns, CardColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        BaseColumns._ID,
        DATE_FAVORITE_ADD
    };
  }

  public static final class Publications implements BaseColumns, PublicationColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        BaseColumns._ID,
        PARENT_ID,
        TITLE,
        CONTENT,
        OVERALL_RATING_SUM,
        NUMBER_OF_REVIEWS,
        ADDRESS_ID,
        TYPE,
        CARD_ID,
        START_DATE,
        END_DATE,
        SPECIAL_FIELD,
        DATE_FAVORITE_ADD
    };
  }

  public static final class PhotoReports implements BaseColumns, PhotoReportColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        BaseColumns._ID,
        PARENT_ID,
        TITLE,
        CONTENT,
        OVERALL_RATING_SUM,
        NUMBER_OF_REVIEWS,
        ADDRESS_ID,
        EVENT_DATE,
        SPECIAL_FIELD,
        DATE_FAVORITE_ADD
    };
  }

  public static final class MagazineIssues implements BaseColumns, MagazineIssueColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        BaseColumns._ID,
        PARENT_ID,
        TITLE,
        CONTENT,
        OVERALL_RATING_SUM,
        NUMBER_OF_REVIEWS,
        EVENT_DATE,
        ISSUE,
        DATE_FAVORITE_ADD
    };
  }

  public static final class RealEstateInfos implements BaseColumns, RealEstateInfoColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        BaseColumns._ID,
        DATE_FAVORITE_ADD
    };
  }

  public static final class ImageDescriptors implements ImageDescriptorColumns {
    /**
     * Marker values for the imageIndex column. Both are negative, so neither can equal an index of
     * zero or more, and they differ from each other.
     */
    public static final int MAIN_IMAGE_INDEX = -1;
    public static final int SMALL_IMAGE_INDEX = -2;

    /**
     * This order differs from the table declaration, which puts medium before imageIndex. A
     * projection selects columns by name, so the order only fixes the cursor positions.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        ENTITY_ID,
        IMAGE_ID,
        HOST,
        PATH,
        FILE_NAME,
        IMAGE_INDEX,
        MEDIUM_IMAGE_URL
    };
  }

  public static final class AudioDescriptors implements BaseColumns, AudioDescriptorColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        BaseColumns._ID,
        ENTITY_ID,
        PATH,
        FILE_NAME,
        SIZE
    };
  }

  public static final class FavoriteLogs implements BaseColumns, FavoriteLogColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        BaseColumns._ID,
        OPERATION,
        ENTITY_TYPE,
        OPERATION_DATE
    };
  }

  public static final class Addresses implements BaseColumns, AddressColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        BaseColumns._ID,
        FIAS,
        EMAIL,
        FIRM_NAME,
        GEO_POINT_ID
    };
  }

  public static final class GeoPoints implements BaseColumns, GeoPointColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        BaseColumns._ID,
        LATITUDE,
        LONGITUDE
    };
  }

  /**
   * Like image rows, social link rows carry no _id, and any number of rows may share one entityId.
   */
  public static final class SocialLinks implements SocialLinksColumns {
    public static final String[] ALL_COLUMNS = new String[] {
        ENTITY_ID,
        SERVICE,
        LINK
    };
  }

  /**
   * Entity views joined with address and geo point columns
   */
  public static final class PublicationsView implements BaseColumns, PublicationColumns,
    AddressColumns, GeoPointColumns {

    /**
     * Names readable from the publicationsJoined view: entity columns first, then fias, email,
     * firmName and geoPointId, then latitude and longitude. This is the same order the open helper
     * uses for the view's select list. It has a single _id, belonging to the publication, because
     * the view drops the address and geo point _id.
     */
    public static final String[] ALL_COLUMNS;

    static {
      ALL_COLUMNS = new String[] {
          _ID,
          PARENT_ID,
          TITLE,
          CONTENT,
          OVERALL_RATING_SUM,
          NUMBER_OF_REVIEWS,
          ADDRESS_ID,
          TYPE,
          START_DATE,
          END_DATE,
          DATE_FAVORITE_ADD,
          FIAS,
          EMAIL,
          FIRM_NAME,
          GEO_POINT_ID,
          LATITUDE,
          LONGITUDE
      };
    }
  }

  /**
   * Mirrors PublicationsView for the photoreportsJoined view: photo report columns, then address
   * columns, then latitude and longitude, with one _id that comes from the photo report.
   */
  public static final class PhotoReportsView implements BaseColumns, PhotoReportColumns,
      AddressColumns, GeoPointColumns {

    public static final String[] ALL_COLUMNS;

    static {
      ALL_COLUMNS = new String[] {
          _ID,
          PARENT_ID,
          TITLE,
          CONTENT,
          OVERALL_RATING_SUM,
          NUMBER_OF_REVIEWS,
          ADDRESS_ID,
          EVENT_DATE,
          DATE_FAVORITE_ADD,
          FIAS,
          EMAIL,
          FIRM_NAME,
          GEO_POINT_ID,
          LATITUDE,
          LONGITUDE
      };
    }
  }

  public FavoritesDbContract() {}
}
