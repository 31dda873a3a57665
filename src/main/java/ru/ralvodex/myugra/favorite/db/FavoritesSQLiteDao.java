/*
 * Stores favorite cards, publications, photo reports, magazine issues and realty ids in a local
 * SQLite database, together with their images, audio, social links, addresses, geo points and an
 * operation log. Each public method gets its own database handle from the open helper and closes
 * it in a finally block. Writes run inside a transaction that is committed only when the private
 * insert chain returns a non-negative row id, so a failed child row rolls back the whole entity.
 * Inserts write the geo point first, then the address, then the entity row, then its image, audio,
 * social link and log rows; deletes remove child rows before the rows they point through. Reads
 * load entity rows, newest favorite first for the lists, and then attach child rows by scanning
 * each child table and matching entityId against a map of the loaded entities.
 */
package ru.ralvodex.myugra.favorite.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvodex.myugra.entities.Address;
import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.FavoriteLog;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.Publication;

/**
 * Keeps no open connection between calls: every method fetches a fresh readable or writable
 * database and closes it before returning, so callers never hold a handle.
 */
public final class FavoritesSQLiteDao implements IFavoritesDao {
    
    /**
     * The only state the DAO keeps; it is shared by every call and supplies each database handle.
     */
    private final FavoritesDbSQLiteOpenHelper mSqliteOpenHelper;
    
    public FavoritesSQLiteDao(FavoritesDbSQLiteOpenHelper sqliteOpenHelper) {
        mSqliteOpenHelper = sqliteOpenHelper;
    }
    
    /*
     Cards
    */
    
    @Override
    public List<Card> getCards() {
        // Returns an empty list, never null, when card_ids has no rows. Cards come from the plain
        // table, and inflateCardFromCursor reads only the base fields and description, so no
        // address is built for them.
        List<Card> cards = new ArrayList<Card>();
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String table = "card_ids";
            String orderBy = "date_favorite_add DESC";
            cursor = db.query(table, null, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Card card = inflateCardFromCursor(cursor);
                    cards.add(card);
                    cursor.moveToNext();
                }
                // Child rows are attached only after every entity row is loaded, so each bind pass
                // scans its child table once for the whole list; when moveToFirst fails these
                // extra queries are skipped.
                bindEntitiesWithImages(db, cards);
                bindEntitiesWithAudio(db, cards);
                bindEntitiesWithSocialLinks(db, cards);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closing here is fine for the returned list because every field has already been
            // copied out of the cursor into plain objects.
            db.close();
        }
        return cards;
    }
    
    /**
     * Returns the card row id, or a negative value when the address, the card row or any image or
     * social link row failed. In that case the transaction ends without being marked successful,
     * and every row written so far is rolled back.
     */
    @Override
    public long insertCard(Card card, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            long id = insertCardIdInternal(db, card, log);
            if (id >= 0) {
                db.setTransactionSuccessful();
            }
            return id;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    private long insertCardIdInternal(SQLiteDatabase db, Card card, boolean log) {
        Long addressId = null;
        // The address goes in first because its generated row id is stored in the card row as
        // addressId.
        if (card.address != null) {
            addressId = insertAddressInternal(db, card.address);
        }
        
        long id = -1;
        // Proceeds when there was no address or its insert gave a valid id; a failed address
        // leaves id at -1, so the caller rolls back.
        if (addressId == null || addressId >= 0) {
            String table = "card_ids";
            ContentValues values = createContentValuesFromCard(card, addressId);
            id = insertEntityInternal(db, table, values, card, log);
        }
        
        if (id >= 0 && log) {
            FavoriteLog favoriteLog = new FavoriteLog(card.id, FavoriteLog.OPERATION_ADD, "card");
            insertFavoriteLogInternal(db, favoriteLog);
        }
        
        return id;
    }
    
    @Override
    public int deleteCard(String cardId, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        int deletedRows = 0;
        db.beginTransaction();
        try {
            String table = "card_ids";
            String whereClause = "_id = ? ";
            String[] whereArgs = new String[] { cardId };
            // Children are deleted before the card row because both subqueries reach the address
            // through the card row's addressId, and geo points go first because their subquery
            // also passes through addresses. Example: card X with addressId 5, whose address has
            // geoPointId 9, removes geo point 9, then address 5, then row X.
            db.delete("geoPoints", "_id IN (SELECT geoPointId FROM addresses WHERE _id IN "
                    + "(SELECT addressId FROM card_ids WHERE _id = ?))", whereArgs);
            db.delete("addresses", "_id IN (SELECT addressId FROM card_ids WHERE _id = ?)", whereArgs);
            db.delete("imageDescriptors", "entityId = ? ", whereArgs);
            db.delete("socialLinks", "entityId = ? ", whereArgs);
            // Only the card row counts toward the returned number, so a missing card yields 0 even
            // though child rows matched by entityId may still have been removed.
            deletedRows += db.delete(table, whereClause, whereArgs);
            // The delete is logged even when no card row matched.
            if (log) {
                FavoriteLog favoriteLog = new FavoriteLog(cardId, FavoriteLog.OPERATION_DELETE, "card");
                insertFavoriteLogInternal(db, favoriteLog);
            }
            // Committed unconditionally, unlike the inserts, so deleting zero rows is still a
            // successful transaction.
            db.setTransactionSuccessful();
            return deletedRows;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    @Override
    public boolean hasCard(String id) {
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        try {
            String table = "card_ids";
            // True only when exactly one row carries this id.
            return hasEntity(db, table, id);
        } finally {
            db.close();
        }
    }
    
    /*
     Publications
    */
    
    @Override
    public List<Publication> getPublications() {
        List<Publication> publications = new ArrayList<Publication>();
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Reads publicationsJoined rather than the publications table because
            // inflatePublicationFromCursor also reads addressId and the address and geo point
            // columns from the same row.
            String table = "publicationsJoined";
            String orderBy = "date_favorite_add DESC";
            cursor = db.query(table, null, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Publication publication = inflatePublicationFromCursor(cursor);
                    publications.add(publication);
                    cursor.moveToNext();
                }
                bindEntitiesWithImages(db, publications);
                bindEntitiesWithAudio(db, publications);
                bindEntitiesWithSocialLinks(db, publications);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return publications;
    }
    
    @Override
    public Publication getPublicationById(String id) {
        // Stays null when no row has this id, and null is what the method then returns.
        Publication publication = null;
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String table = "publicationsJoined";
            String selection = "_id = ?";
            String[] selectionArgs = new String[] { id };
            cursor = db.query(table, null, selection, selectionArgs, null, null, null);

            // Only the first matching row is used.
            if (cursor.moveToFirst()) {
                publication = inflatePublicationFromCursor(cursor);
                // Wrapped in a one-element list so the bind helpers written for whole lists can be
                // reused; they still scan their entire child tables.
                List<Publication> publications = Collections.singletonList(publication);
                bindEntitiesWithImages(db, publications);
                bindEntitiesWithAudio(db, publications);
                bindEntitiesWithSocialLinks(db, publications);
            }
            return publication;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }
    
    @Override
    public long insertPublication(Publication publication, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Same commit rule as insertCard, except that a non-negative id here also requires
            // every audio row to have been written.
            long id = insertPublicationInternal(db, publication, log);
            if (id >= 0) {
                db.setTransactionSuccessful();
            }
            return id;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    private long insertPublicationInternal(SQLiteDatabase db, Publication publication, boolean log) {
        Long addressId = null;
        // The address row comes first so its id can be stored in the publication row.
        if (publication.address != null) {
            addressId = insertAddressInternal(db, publication.address);
        }
        
        long id = -1;
        // Null means there is no address to link; a negative value means its insert failed and the
        // publication row is skipped.
        if (addressId == null || addressId >= 0) {
            String table = "publications";
            ContentValues values = createContentValuesFromPublication(publication, addressId);
            id = insertEntityInternal(db, table, values, publication, log);
        }

        // Audio rows are written after insertEntityInternal has already added the images, links
        // and log row. All of them share the caller's transaction, so returning -1 here still
        // undoes them.
        if (id >= 0) {
            int audioCount = publication.getAudioCount();
            for (int i = 0; i < audioCount; i++) {
                AudioDescriptor descriptor = publication.getAudioAt(i);
                long audioId = insertAudioDescriptorInternal(db, descriptor, publication.id, i);
                if (audioId < 0) {
                    return -1;
                }
            }
        }
        return id;
    }
    
    @Override
    public int deletePublication(Publication publication, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The address and geo point ids are read from the joined view before any delete,
            // because once the publication row is gone the view can no longer supply them.
            AddressGeoPointIds addressGeoPointIds =
                    getAddressGeoPointIds(db, "publicationsJoined", publication.id);
            // The returned count sums rows from every table touched, unlike deleteCard, which
            // counts only the card row.
            int deletedRows = deleteEntityInternal(db, "publications", publication,
                                                   addressGeoPointIds, log);
            db.setTransactionSuccessful();
            return deletedRows;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    @Override
    public boolean hasPublication(String id) {
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        try {
            String table = "publications";
            // Checks the base table, not the joined view.
            return hasEntity(db, table, id);
        } finally {
            db.close();
        }
    }
    
    /*
     PhotoReports
    */
    
    @Override
    public List<PhotoReport> getPhotoReports() {
        List<PhotoReport> photoReports = new ArrayList<PhotoReport>();
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Photo reports get image and social link passes but no audio pass.
            String table = "photoreportsJoined";
            String orderBy = "date_favorite_add DESC";
            cursor = db.query(table, null, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    PhotoReport photoReport = inflatePhotoReportFromCursor(cursor);
                    photoReports.add(photoReport);
                    cursor.moveToNext();
                }
                bindEntitiesWithImages(db, photoReports);
                // Skipped together with the image pass when the query returned no rows.
                bindEntitiesWithSocialLinks(db, photoReports);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return photoReports;
    }
    
    @Override
    public PhotoReport getPhotoReportById(String id) {
        PhotoReport photoReport = null;
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String table = "photoreportsJoined";
            String selection = "_id = ?";
            String[] selectionArgs = new String[] { id };
            cursor = db.query(table, null, selection, selectionArgs, null, null, null);
            // Builds only the first matching row and binds its children through a one-element
            // list.
            if (cursor.moveToFirst()) {
                photoReport = inflatePhotoReportFromCursor(cursor);
                List<PhotoReport> photoReports = Collections.singletonList(photoReport);
                bindEntitiesWithImages(db, photoReports);
                bindEntitiesWithSocialLinks(db, photoReports);
            }
            return photoReport;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }
    
    @Override
    public long insertPhotoReport(PhotoReport photoReport, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Commits only for a non-negative id; there are no audio rows here, so the chain is
            // address, entity row, images, links and log.
            long id = insertPhotoReportInternal(db, photoReport, log);
            if (id >= 0) {
                db.setTransactionSuccessful();
            }
            return id;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    private long insertPhotoReportInternal(SQLiteDatabase db, PhotoReport photoReport, boolean log) {
        Long addressId = null;
        if (photoReport.address != null) {
            addressId = insertAddressInternal(db, photoReport.address);
        }
        
        long id = -1;
        // Skips the photo report row when the address insert failed, leaving id at -1 so the
        // caller rolls back.
        if (addressId == null || addressId >= 0) {
            String table = "photoReports";
            ContentValues values = createContentValuesFromPhotoReport(photoReport, addressId);
            id = insertEntityInternal(db, table, values, photoReport, log);
        }
        return id;
    }
    
    @Override
    public int deletePhotoReport(PhotoReport photoReport, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Same order as deletePublication: the ids come from photoreportsJoined first, then
            // the rows are deleted.
            AddressGeoPointIds addressGeoPointIds =
                    getAddressGeoPointIds(db, "photoreportsJoined",
                                          photoReport.id);
            int deletedRows = deleteEntityInternal(db, "photoReports", photoReport,
                                                   addressGeoPointIds, log);
            db.setTransactionSuccessful();
            return deletedRows;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    @Override
    public boolean hasPhotoReport(String id) {
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        try {
            String table = "photoReports";
            // Checks the photoReports base table for exactly one matching row.
            return hasEntity(db, table, id);
        } finally {
            db.close();
        }
    }
    
    /*
     Magazine Issues
    */
    
    @Override
    public List<MagazineIssue> getMagazineIssues() {
        List<MagazineIssue> magazines = new ArrayList<MagazineIssue>();
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Magazine issues are read straight from their own table; no address is read for them.
            String table = "magazines";
            String orderBy = "date_favorite_add DESC";
            cursor = db.query(table, null, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    MagazineIssue magazineIssue = inflateMagazineIssueFromCursor(cursor);
                    magazines.add(magazineIssue);
                    cursor.moveToNext();
                }
                // Binds images and social links; magazine issues get no audio pass.
                bindEntitiesWithImages(db, magazines);
                bindEntitiesWithSocialLinks(db, magazines);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return magazines;
    }
    
    @Override
    public MagazineIssue getMagazineIssueById(String id) {
        MagazineIssue magazineIssue = null;
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String table = "magazines";
            String selection = "_id = ?";
            String[] selectionArgs = new String[] { id };
            // Looks up by _id without ordering; only the first row found is used below.
            cursor = db.query(table, null, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                magazineIssue = inflateMagazineIssueFromCursor(cursor);
                List<MagazineIssue> magazineIssues = Collections.singletonList(magazineIssue);
                bindEntitiesWithImages(db, magazineIssues);
                bindEntitiesWithSocialLinks(db, magazineIssues);
            }
            return magazineIssue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }
    
    @Override
    public long insertMagazineIssue(MagazineIssue magazineIssue, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            long id = insertMagazineIssueInternal(db, magazineIssue, log);
            if (id >= 0) {
                db.setTransactionSuccessful();
            }
            return id;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    private long insertMagazineIssueInternal(SQLiteDatabase db, MagazineIssue magazineIssue, boolean log) {
        String table = "magazines";
        // No address step: the values are built with a null addressId, so insertEntityInternal is
        // the whole chain.
        ContentValues values = createContentValuesFromMagazineIssues(magazineIssue);
        return insertEntityInternal(db, table, values, magazineIssue, log);
    }
    
    @Override
    public int deleteMagazineIssue(MagazineIssue magazineIssue, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Passing null ids skips the address and geo point delete inside deleteEntityInternal.
            int deletedRows = deleteEntityInternal(db, "magazines",
                                                   magazineIssue, null, log);
            db.setTransactionSuccessful();
            return deletedRows;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    @Override
    public boolean hasMagazineIssue(String id) {
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        try {
            String table = "magazines";
            return hasEntity(db, table, id);
        } finally {
            db.close();
        }
    }
    
    /*
     Realty
    */
    
    @Override
    public List<String> getRealtyIds() {
        List<String> realtyIds = new ArrayList<String>();
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String table = "real_estate_info_ids";
            String orderBy = "date_favorite_add DESC";
            cursor = db.query(table, null, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Only the _id column is read; a realty favorite stores nothing but its id and
                    // the time it was added.
                    String RealtyId = getString(cursor, "_id");
                    realtyIds.add(RealtyId);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return realtyIds;
    }

    @Override
    public long insertRealtyId(String realtyId, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            long id = insertRealtyIdInternal(db, realtyId, log);
            if (id >= 0) {
                db.setTransactionSuccessful();
            }
            return id;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private long insertRealtyIdInternal(SQLiteDatabase db, String realtyId, boolean log) {
        String table = "real_estate_info_ids";
        ContentValues values = createContentValuesFromRealtyId(realtyId);
        // The ignore policy keeps a repeated id from throwing, and both the log row and the commit
        // depend on a non-negative return.
        long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (id >= 0 && log) {
            // Logged under the entity type string estate, which readers of the log see as the type
            // of this favorite.
            FavoriteLog favoriteLog = new FavoriteLog(realtyId, FavoriteLog.OPERATION_ADD, "estate");
            insertFavoriteLogInternal(db, favoriteLog);
        }

        return id;
    }

    @Override
    public int deleteRealtyId(String realtyId, boolean log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        int deletedRows = 0;
        db.beginTransaction();
        try {
            String table = "real_estate_info_ids";
            String whereClause = "_id = ? ";
            String[] whereArgs = new String[] { realtyId };
            // Counts only the realty row; the delete is still logged when nothing matched.
            deletedRows += db.delete(table, whereClause, whereArgs);
            if (log) {
                FavoriteLog favoriteLog = new FavoriteLog(realtyId, FavoriteLog.OPERATION_DELETE, "estate");
                insertFavoriteLogInternal(db, favoriteLog);
            }
            db.setTransactionSuccessful();
            return deletedRows;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public boolean hasRealty(String id) {
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        try {
            String table = "real_estate_info_ids";
            return hasEntity(db, table, id);
        } finally {
            db.close();
        }
    }
    
    /*
     FavoriteLogs
    */
    
    @Override
    public List<FavoriteLog> getFavoriteLogs() {
        List<FavoriteLog> logs = new ArrayList<FavoriteLog>();
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String table = "favoriteLogs";
            String orderBy = "operation_date DESC";
            // Newest operation first, using the operation_date stamped when each log row was
            // written.
            cursor = db.query(table, null, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    FavoriteLog log = inflateFavoriteLogFromCursor(cursor);
                    logs.add(log);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return logs;
    }
    
    @Override
    public int deleteFavoriteLog(FavoriteLog log) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String table = "favoriteLogs";
            String whereClause = "_id = ?";
            // Deletes by the log's id, the same value createContentValuesFromFavoriteLog writes as
            // _id.
            String[] whereArgs = new String[] { log.id };
            int deletedRows = db.delete(table, whereClause, whereArgs);
            db.setTransactionSuccessful();
            return deletedRows;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    @Override
    public int deleteAll() {
        int deletedRows = 0;
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Empties every table listed in ALL_TABLES in one transaction, so either all are
            // cleared or none is; the result is the total number of rows removed across them.
            for (String table : FavoritesDbSQLiteOpenHelper.ALL_TABLES) {
                deletedRows += db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
            return deletedRows;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    /*
    Common
    */
    
    private long insertEntityInternal(SQLiteDatabase db, String table, ContentValues values, BaseEntity entity,
                                      boolean log) {
        // The entity row goes first. Every child insert below is guarded by id >= 0, so when the
        // entity insert gives a negative id no children are written and that id is returned
        // unchanged.
        final long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        
        // Index -1 marks the main image
        if (id >= 0 && entity.image != null) {
            // The main image is stored under the MAIN_IMAGE_INDEX marker so bindEntitiesWithImages
            // can route it back to entity.image.
            long imageId = insertImageDescriptorInternal(db, entity.image, entity.id, FavoritesDbContract.ImageDescriptors.MAIN_IMAGE_INDEX);
            if (imageId < 0) {
                return -1;
            }
        }
        
        // Index -2 marks the small image
        if (id >= 0 && entity.smallImage != null) {
            long smallImageId = insertImageDescriptorInternal(db, entity.smallImage, entity.id,
                                                              FavoritesDbContract.ImageDescriptors.SMALL_IMAGE_INDEX);
            if (smallImageId < 0) {
                return -1;
            }
        }
        
        // Gallery images take their list position 0, 1, 2 and so on as imageIndex, which cannot
        // clash with the negative markers; reading them back in ascending index order restores the
        // list order.
        if (id >= 0) {
            int imageCount = entity.getImagesCount();
            for (int i = 0; i < imageCount; i++) {
                ImageDescriptor descriptor = entity.getImageAt(i);
                long imageId = insertImageDescriptorInternal(db, descriptor, entity.id, i);
                if (imageId < 0) {
                    return -1;
                }
            }
        }

        if (id >= 0) {
            // Writes one row per service; a failing row gives a negative id and aborts the entity.
            for (String service : entity.getSocialLinkServices()) {
                String link = entity.getSocialLink(service);
                long linkId = insertSocialLink(db, entity.id, service, link);
                if (linkId < 0) {
                    return -1;
                }
            }
        }
        
        // The add is logged last, only after every child row succeeded, using the entity's own
        // type string.
        if (id >= 0 && log) {
            FavoriteLog favoriteLog = new FavoriteLog(entity.id, FavoriteLog.OPERATION_ADD, entity.getEntityType());
            insertFavoriteLogInternal(db, favoriteLog);
        }
        
        // A child failure above returns -1 without undoing earlier rows here; the rollback relies
        // on the caller not calling setTransactionSuccessful.
        return id;
    }
    
    private long insertImageDescriptorInternal(SQLiteDatabase db, ImageDescriptor descriptor, String entityId,
                                               int imageIndex) {
        final String table = "imageDescriptors";
        ContentValues values = createContentValuesFromImageDescriptor(descriptor, entityId, imageIndex);
        // Returns the new row id or a negative value, which insertEntityInternal treats as
        // failure.
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
    
    private long insertAudioDescriptorInternal(SQLiteDatabase db, AudioDescriptor descriptor, String entityId,
                                               int audioIndex) {
        final String table = "audioDescriptors";
        ContentValues values = createContentValuesFromAudioDescriptor(descriptor, entityId, audioIndex);
        // Same ignore policy as image rows; the audio index argument sets no column in the values
        // built for this row.
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private long insertSocialLink(SQLiteDatabase db, String entityId, String service, String link) {
        final String table = "socialLinks";
        ContentValues values = createContentValuesFromSocialServiceLink(entityId, service, link);
        // Plain insert, unlike the other child inserts, which use the ignore policy; it returns -1
        // on failure rather than throwing.
        return db.insert(table, null, values);
    }
    
    private long insertFavoriteLogInternal(SQLiteDatabase db, FavoriteLog favoriteLog) {
        String table = "favoriteLogs";
        ContentValues values = createContentValuesFromFavoriteLog(favoriteLog);
        // With the replace policy, a log row whose key collides with an existing row overwrites
        // it, so the newest operation for that key wins instead of the insert failing.
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    private long insertAddressInternal(SQLiteDatabase db, Address address) {
        Long geoPointId = null;
        if (address.geoPoint != null) {
            // The geo point is inserted first so its row id can be stored in the address as
            // geoPointId.
            geoPointId = insertGeoPointInternal(db, address.geoPoint);
        }
        
        long id = -1;
        // A failed geo point leaves id at -1 and skips the address, which in turn makes the entity
        // insert fail.
        if (geoPointId == null || geoPointId >= 0) {
            String table = "addresses";
            ContentValues values = createContentValuesFromAddress(address, geoPointId);
            id = db.insert(table, null, values);
        }
        return id;
    }
    
    private long insertGeoPointInternal(SQLiteDatabase db, GeoPoint geoPoint) {
        String table = "geoPoints";
        ContentValues values = createContentValuesFromGeoPoint(geoPoint);
        return db.insert(table, null, values);
    }
    
    private int deleteEntityInternal(SQLiteDatabase db, String entityTable, BaseEntity entity,
                                     AddressGeoPointIds addressGeoPointIds, boolean log) {
        int deletedRows = 0;
        
        // Null for magazine issues; otherwise holds ids that were read before anything was
        // deleted.
        if (addressGeoPointIds != null) {
            deletedRows += deleteAddressGeoPoint(db, addressGeoPointIds);
        }
        
        String[] whereArgs = new String[] { entity.id };
        
        String table = "imageDescriptors";
        String whereClause = "entityId = ? ";
        // Child rows are removed before the entity row, all matched by entityId equal to the
        // entity's id.
        deletedRows += db.delete(table, whereClause, whereArgs);
        
        table = "audioDescriptors";
        whereClause = "entityId = ? ";
        deletedRows += db.delete(table, whereClause, whereArgs);

        table = "socialLinks";
        whereClause = "entityId = ? ";
        deletedRows += db.delete(table, whereClause, whereArgs);

        table = entityTable;
        whereClause = "_id = ? ";
        // The entity row is deleted after its children; its count is added to the running total.
        deletedRows += db.delete(table, whereClause, whereArgs);
        
        // The delete log is written whether or not any row was removed.
        if (log) {
            FavoriteLog favoriteLog = new FavoriteLog(entity.id, FavoriteLog.OPERATION_DELETE, entity.getEntityType());
            insertFavoriteLogInternal(db, favoriteLog);
        }
        
        return deletedRows;
    }
    
    private int deleteAddressGeoPoint(SQLiteDatabase db, AddressGeoPointIds addressGeoPointIds) {
        int deletedRows = 0;
        
        String whereClause = "_id = ? ";
        String[] whereArgs;
        String table;

        // Either id may be null, for example when the entity had no address or its address had no
        // geo point; each delete runs only for an id that is present.
        if (addressGeoPointIds.geoPointId != null) {
            table = "geoPoints";
            whereArgs = new String[] { String.valueOf(addressGeoPointIds.geoPointId) };
            deletedRows += db.delete(table, whereClause, whereArgs);
        }

        if (addressGeoPointIds.addressId != null) {
            table = "addresses";
            whereArgs = new String[] { String.valueOf(addressGeoPointIds.addressId) };
            deletedRows += db.delete(table, whereClause, whereArgs);
        }

        return deletedRows;
    }
    
    /**
     * Holds the columns shared by every favorite entity. addressId is left out entirely when null,
     * so that column keeps its default instead of getting an explicit value.
     */
    private static ContentValues createContentValuesFromEntity(BaseEntity entity, Long addressId) {
        ContentValues values = new ContentValues();
        values.put("_id", entity.id);
        values.put("parentId", entity.parentId);
        values.put("title", entity.title);
        values.put("content", entity.content);
        values.put("overallRatingSum", entity.overallRatingSum);
        values.put("numberOfReviews", entity.numberOfReviews);
        // The insert time in milliseconds is what the list queries sort on, newest first.
        values.put("date_favorite_add", System.currentTimeMillis());
        if (addressId != null) {
            values.put("addressId", addressId);
        }
        return values;
    }
    
    private static ContentValues createContentValuesFromCard(Card card, Long addressId) {
        ContentValues values = createContentValuesFromEntity(card, addressId);
        values.put("_id", card.id);
        values.put("description", card.description);
        values.put("date_favorite_add", System.currentTimeMillis());
        return values;
    }
    
    private static ContentValues createContentValuesFromPublication(Publication publication, Long addressId) {
        ContentValues values = createContentValuesFromEntity(publication, addressId);
        // Stored as the enum ordinal, so reading it back depends on Publication.Type keeping its
        // constants in the same order, because inflatePublicationFromCursor indexes values() with
        // it.
        values.put("type", publication.type.ordinal());
        values.put("cardId", publication.cardId);
        // Dates become epoch milliseconds through getTime, with null kept as SQL NULL;
        // getDateOrNull reverses this.
        values.put("startDate",
                   publication.startDate != null ? publication.startDate.getTime() : null);
        values.put("endDate",
                   publication.endDate != null ? publication.endDate.getTime() : null);
        values.put("specialField", publication.specialField);
        return values;
    }
    
    private static ContentValues createContentValuesFromPhotoReport(PhotoReport photoReport, Long addressId) {
        ContentValues values = createContentValuesFromEntity(photoReport, addressId);
        values.put("eventDate",
                   photoReport.eventDate != null ? photoReport.eventDate.getTime() : null);
        values.put("specialField", photoReport.specialField);
        return values;

    }
    
    private static ContentValues createContentValuesFromMagazineIssues(MagazineIssue magazineIssue) {
        ContentValues values = createContentValuesFromEntity(magazineIssue, null);
        // Magazine issues use the event_date column, not eventDate as photo reports do, and
        // inflateMagazineIssueFromCursor reads the same name.
        values.put("event_date",
                   magazineIssue.eventDate != null ? magazineIssue.eventDate.getTime() : null);
        values.put("issue", magazineIssue.issue);
        return values;
    }

    private static ContentValues createContentValuesFromRealtyId(String realtyId) {
        ContentValues values = new ContentValues();
        // Realty rows hold only the id and the add time that getRealtyIds sorts on.
        values.put("_id", realtyId);
        values.put("date_favorite_add", System.currentTimeMillis());
        return values;
    }

    private static ContentValues createContentValuesFromImageDescriptor(ImageDescriptor descriptor, String entityId,
                                                                        int imageIndex) {
        ContentValues values = new ContentValues();
        values.put("entityId", entityId);
        values.put("imageId", descriptor.id);
        values.put("host", descriptor.host);
        values.put("path", descriptor.path);
        values.put("fileName", descriptor.fileName);
        // imageIndex holds the main or small image marker, or the position in the gallery.
        values.put("imageIndex", imageIndex);
        return values;
    }
    
    private static ContentValues createContentValuesFromAudioDescriptor(AudioDescriptor descriptor, String entityId,
                                                                        int audioIndex) {
        ContentValues values = new ContentValues();
        // The descriptor's own id is the row key, and entityId links the row to its owner.
        values.put("_id", descriptor.id);
        values.put("entityId", entityId);
        values.put("path", descriptor.path);
        values.put("fileName", descriptor.fileName);
        values.put("size", descriptor.size);
        return values;
    }
    
    private static ContentValues createContentValuesFromFavoriteLog(FavoriteLog favoriteLog) {
        ContentValues values = new ContentValues();
        values.put("_id", favoriteLog.id);
        values.put("operation", favoriteLog.operation);
        values.put("entity_type", favoriteLog.entityType);
        // The operation date is stamped here, at write time, not taken from the log object.
        values.put("operation_date", System.currentTimeMillis());
        return values;
    }
    
    private static ContentValues createContentValuesFromAddress(Address address, Long geoPointId) {
        ContentValues values = new ContentValues();
        values.put("fias", address.fias);
        values.put("email", address.email);
        values.put("firmName", address.firmName);
        // geoPointId may be null, which stores SQL NULL for an address without a geo point.
        values.put("geoPointId", geoPointId);
        return values;
    }
    
    private static ContentValues createContentValuesFromGeoPoint(GeoPoint geoPoint) {
        ContentValues values = new ContentValues();
        values.put("latitude", geoPoint.latitude);
        values.put("longitude", geoPoint.longitude);
        return values;
    }

    private static ContentValues createContentValuesFromSocialServiceLink(String entityId, String service, String link) {
        ContentValues values = new ContentValues();
        values.put("entityId", entityId);
        values.put("service", service);
        values.put("link", link);
        return values;
    }

    private AddressGeoPointIds getAddressGeoPointIds(SQLiteDatabase db, String entityView, String entityId) {
        String selection = "_id = ? ";
        String[] selectionArgs = new String[] { entityId };
        // Reads both ids from one row of the joined view; when the entity is missing, both stay
        // null and nothing address-related is deleted.
        Cursor cursor = db.query(entityView, null, selection, selectionArgs, null, null, null);
        AddressGeoPointIds result = new AddressGeoPointIds();
        try {
            if (cursor.moveToFirst()) {
                result.addressId = getLongOrNull(cursor, "addressId");
                result.geoPointId = getLongOrNull(cursor, "geoPointId");
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String getString(Cursor cursor, String columnName) {
        // Every column name passed to these helpers has to exist in the queried table or view for
        // getColumnIndex to find it.
        int index = cursor.getColumnIndex(columnName);
        return cursor.getString(index);
    }

    private static Integer getInteger(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        Integer result = null;
        // Checks isNull first so that a NULL column comes back as null instead of being forced
        // into an int value.
        if (!cursor.isNull(index)) {
            result = cursor.getInt(index);
        }
        return result;
    }
    
    private static int getInt(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        return cursor.getInt(index);
    }
    
    /**
     * Same null check as getInteger but for long values such as row ids and epoch milliseconds.
     */
    private static Long getLongOrNull(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        Long result = null;
        if (!cursor.isNull(index)) {
            result = cursor.getLong(index);
        }
        return result;
    }
    
    private static Date getDateOrNull(Cursor cursor, String columnName) {
        // Turns stored epoch milliseconds back into a Date; for example 0 becomes the epoch
        // instant, while SQL NULL stays null.
        Long dateInMillis = getLongOrNull(cursor, columnName);
        Date result = null;
        if (dateInMillis != null) {
            result = new Date(dateInMillis);
        }
        return result;
    }
    
    private static void inflateBaseEntityFromCursor(BaseEntity entity, Cursor cursor) {
        entity.id = getString(cursor, "_id");
        entity.parentId = getString(cursor, "parentId");
        entity.title = getString(cursor, "title");
        entity.content = getString(cursor, "content");
        // Nullable Integers, so a null rating sum or review count survives the round trip.
        entity.overallRatingSum = getInteger(cursor, "overallRatingSum");
        entity.numberOfReviews = getInteger(cursor, "numberOfReviews");
    }
    
    private static Card inflateCardFromCursor(Cursor cursor) {
        Card card = new Card();
        inflateBaseEntityFromCursor(card, cursor);
        card.description = getString(cursor, "description");
        return card;
    }
    
    private static Publication inflatePublicationFromCursor(Cursor cursor) {
        Publication publication = new Publication();
        inflateBaseEntityFromCursor(publication, cursor);
        
        // A stored ordinal of 2 becomes values()[2]; an ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        int typeOrdinal = getInt(cursor, "type");
        publication.type = Publication.Type.values()[typeOrdinal];
        publication.cardId = getString(cursor, "cardId");
        publication.startDate = getDateOrNull(cursor, "startDate");
        publication.endDate = getDateOrNull(cursor, "endDate");
        publication.specialField =
                getString(cursor, "specialField");
        // The address is built only when the joined row has a non-null addressId; otherwise
        // address stays unset.
        if (getLongOrNull(cursor, "addressId") != null) {
            publication.address = inflateAddressFromCursor(cursor);
        }
        
        return publication;
    }
    
    private static PhotoReport inflatePhotoReportFromCursor(Cursor cursor) {
        PhotoReport photoReport = new PhotoReport();
        inflateBaseEntityFromCursor(photoReport, cursor);
        photoReport.eventDate = getDateOrNull(cursor, "eventDate");
        photoReport.specialField = getString(cursor, "specialField");
        // Same rule as publications: the address comes from the joined row only when addressId is
        // non-null.
        if (getLongOrNull(cursor, "addressId") != null) {
            photoReport.address = inflateAddressFromCursor(cursor);
        }
        return photoReport;
    }
    
    private static MagazineIssue inflateMagazineIssueFromCursor(Cursor cursor) {
        MagazineIssue magazineIssue = new MagazineIssue();
        inflateBaseEntityFromCursor(magazineIssue, cursor);
        // Must match the event_date column written by createContentValuesFromMagazineIssues.
        magazineIssue.eventDate = getDateOrNull(cursor, "event_date");
        magazineIssue.issue = getString(cursor, "issue");
        return magazineIssue;
    }
    
    private static FavoriteLog inflateFavoriteLogFromCursor(Cursor cursor) {
        String id = getString(cursor, "_id");
        // Rebuilt through the constructor from id, operation and type; the stored operation date
        // is not read back.
        int operation = getInt(cursor, "operation");
        String entityType = getString(cursor, "entity_type");
        return new FavoriteLog(id, operation, entityType);
    }
    
    private static Address inflateAddressFromCursor(Cursor cursor) {
        Address address = new Address();
        address.fias = getString(cursor, "fias");
        address.email = getString(cursor, "email");
        address.firmName = getString(cursor, "firmName");

        // Geo point columns are read from the same joined row, and only when geoPointId is
        // non-null.
        Long geoPointId = getLongOrNull(cursor, "geoPointId");
        if (geoPointId != null) {
            address.geoPoint = inflateGeoPointFromCursor(cursor);
        }
        return address;
    }
    
    private static GeoPoint inflateGeoPointFromCursor(Cursor cursor) {
        GeoPoint geoPoint = new GeoPoint();
        // Coordinates are read back as strings.
        geoPoint.latitude = getString(cursor, "latitude");
        geoPoint.longitude = getString(cursor, "longitude");
        return geoPoint;
    }
    
    private static void bindEntitiesWithImages(SQLiteDatabase db, List<? extends BaseEntity> entities) {
        // Maps entity id to entity so each descriptor row finds its owner in one lookup; if two
        // entities share an id, only the later one in the list receives images.
        Map<String, BaseEntity> entitiesMap = new HashMap<String, BaseEntity>();
        for (BaseEntity entity : entities) {
            entitiesMap.put(entity.id, entity);
        }

        Cursor cursor = null;
        try {
            String table = "imageDescriptors";
            // Ascending index order puts the negative main and small markers first and then the
            // gallery positions in order, so addImage appends them in their stored order.
            String orderBy = "imageIndex ASC";
            cursor = db.query(table, null, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    String entityId = getString(cursor, "entityId");
                    // The whole table is scanned; rows that belong to entities outside this list
                    // are skipped.
                    BaseEntity entity = entitiesMap.get(entityId);
                    if (entity != null) {
                        ImageDescriptor descriptor = new ImageDescriptor();
                        descriptor.id =
                                getString(cursor, "imageId");
                        descriptor.host =
                                getString(cursor, "host");
                        descriptor.path =
                                getString(cursor, "path");
                        descriptor.fileName =
                                getString(cursor, "fileName");
                        descriptor.mediumFileUrl =
                                getString(cursor, "medium");
                        int index =
                                getInt(cursor, "imageIndex");
                        // The index decides the slot: the main marker goes to image, the small
                        // marker to smallImage, and anything else is appended to the gallery.
                        if (index == FavoritesDbContract.ImageDescriptors.MAIN_IMAGE_INDEX) {
                            entity.image = descriptor;
                        } else if (index == FavoritesDbContract.ImageDescriptors.SMALL_IMAGE_INDEX) {
                            entity.smallImage = descriptor;
                        } else {
                            entity.addImage(descriptor);
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void bindEntitiesWithAudio(SQLiteDatabase db, List<? extends BaseEntity> entities) {
        Map<String, BaseEntity> entitiesMap = new HashMap<String, BaseEntity>();
        for (BaseEntity entity : entities) {
            entitiesMap.put(entity.id, entity);
        }
        
        Cursor cursor = null;
        try {
            String table = "audioDescriptors";
            // No ordering is requested, so audio follows whatever row order SQLite returns.
            cursor = db.query(table, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    
                    String entityId = getString(cursor, "entityId");
                    BaseEntity entity = entitiesMap.get(entityId);
                    if (entity != null) {
                        AudioDescriptor descriptor = new AudioDescriptor();
                        descriptor.id =
                                getString(cursor, "_id");
                        descriptor.path =
                                getString(cursor, "path");
                        descriptor.fileName =
                                getString(cursor, "fileName");
                        descriptor.size =
                                getLongOrNull(cursor, "size");

                        // Only Publication entities take audio; descriptor rows matched to any
                        // other entity type are dropped.
                        if (entity instanceof Publication) {
                            Publication publication = (Publication) entity;
                            publication.addAudio(descriptor);
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void bindEntitiesWithSocialLinks(SQLiteDatabase db, List<? extends BaseEntity> entities) {
        Map<String, BaseEntity> entitiesMap = new HashMap<String, BaseEntity>();
        for (BaseEntity entity : entities) {
            entitiesMap.put(entity.id, entity);
        }

        Cursor cursor = null;
        try {
            String table = "socialLinks";
            // Scans every social link row without ordering and keeps only those whose entityId is
            // in the map.
            cursor = db.query(table, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    String entityId = getString(cursor, "entityId");
                    BaseEntity entity = entitiesMap.get(entityId);
                    if (entity != null) {
                        String service = getString(cursor, "service");
                        String link = getString(cursor, "link");
                        // Each row adds one service and link pair to the matching entity.
                        entity.addSocialLink(service, link);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    private static boolean hasEntity(SQLiteDatabase db, String table, String id) {
        Cursor cursor = null;
        try {
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{id};
            cursor = db.query(table, null, selection, selectionArgs, null, null, null);
            // True only for exactly one row; zero rows give false.
            return cursor.getCount() == 1;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Holds the address and geo point row ids of one entity, each null when absent;
     * getAddressGeoPointIds fills it and deleteAddressGeoPoint consumes it.
     */
    private static class AddressGeoPointIds {
        public Long addressId;
        public Long geoPointId;
    }
}
