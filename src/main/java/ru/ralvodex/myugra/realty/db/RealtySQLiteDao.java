/*
 * Stores and reads real-estate listings in SQLite, together with their image descriptors, geo
 * points and a separate list of cities. Each public method gets its own database handle from the
 * open helper and closes it in a finally block, so no connection is held between calls. Every
 * write runs in one transaction. A listing is saved by deleting its image and geo point rows
 * (linked by parentId), replacing the listing row, then inserting its images and geo point. Reads
 * filter the listing table with a WHERE clause built from a RealtyFilter, then attach images and
 * geo points through an id-keyed map, and EntitiesSQLiteInflater does all row-to-object mapping.
 */
package ru.ralvodex.myugra.realty.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyFilter;

public final class RealtySQLiteDao implements IRealtyDao {

    /**
     * Source of a database handle for every call; the DAO keeps no other state, so the same helper
     * file backs every method of this instance.
     */
    private final RealtySQLiteOpenHelper mSqliteOpenHelper;

    public RealtySQLiteDao(RealtySQLiteOpenHelper sqliteOpenHelper) {
        mSqliteOpenHelper = sqliteOpenHelper;
    }

    @Override
    public List<RealtyCity> getRealtyCities() {
        // Reads every city row with no selection and no ORDER BY, so list order is whatever SQLite
        // returns.
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        List<RealtyCity> cities;
        Cursor cursor = null;
        try{
            final String RealEstateCitiesTableName = "cities";
            cursor =
                    db.query(RealEstateCitiesTableName, null, null, null, null, null, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            cities = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                RealtyCity city = EntitiesSQLiteInflater.createRealtyCityFromCursor(cursor);
                cities.add(city);
                cursor.moveToNext();
            }
        } finally{
            if (cursor != null) {
                cursor.close();
            }
            // Closing here means the next call reopens the database through the helper.
            db.close();
        }
        return cities;
    }

    @Override
    public int insertRealtyCity(RealtyCity city) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        // Starts at -1 so the return below is 0 if the insert never produces a row id.
        long result = -1;
        db.beginTransaction();
        try{
            final String RealEstateCitiesTableName = "cities";
            ContentValues values = EntitiesSQLiteInflater.createContentValuesFromRealtyCity(city);
            result = db.insert(RealEstateCitiesTableName, null, values);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing; without the success
            // mark, endTransaction rolls the insert back.
            if (result >= 0) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            db.close();
        }
        // The row id is reduced to a count: 1 when a row was written, 0 otherwise.
        return result >= 0 ? 1 : 0;
    }


    @Override
    public List<RealEstateInfo> getRealEstateInfos(RealtyFilter filter) {
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        List<RealEstateInfo> infos = null;
        Cursor cursor = null;
        try{
            final String RealEstateInfoTableName = "realties";
            String selection = null;
            String[] selectionArgs = null;
            String orderBy = null;
            // A null filter gives no WHERE clause and no ORDER BY, so every listing is returned.
            if (filter != null) {
                final StringBuilder selectionBuilder = new StringBuilder();
                final List<String> selectionArgsList = new ArrayList<>();
                fillSelectionStringsFromFilter(filter, selectionBuilder, selectionArgsList);
                int selectionArgsSize = selectionArgsList.size();
                // If the filter sets no field the builder stays empty and selection stays null, so
                // all rows are returned even though a filter was passed.
                if (selectionBuilder.length() > 0) {
                    selection = selectionBuilder.toString();
                    selectionArgs = new String[selectionArgsSize];
                    selectionArgsList.toArray(selectionArgs);
                }

                // Any other sort value leaves orderBy null and the rows come back unordered.
                if (filter.sort == RealtyFilter.Sort.DATE) {
                    orderBy = "createdAt DESC";
                } else if (filter.sort == RealtyFilter.Sort.PRICE) {
                    orderBy = "price ASC";
                }
            }
            cursor = db.query(RealEstateInfoTableName,
                    null,
                    selection,
                    selectionArgs,
                    null, null,
                    orderBy);
            cursor.moveToFirst();
            infos = new ArrayList<>();
            // The map lets the image and geo point passes find a listing by id with one lookup
            // while infos keeps the query order.
            Map<String, RealEstateInfo> infoMap = new HashMap<>();
            while (!cursor.isAfterLast()) {
                RealEstateInfo info = EntitiesSQLiteInflater.createRealEstateInfoFromCursor(cursor);
                infos.add(info);
                infoMap.put(info.id, info);
                cursor.moveToNext();
            }
            // Both passes read whole tables and skip rows whose parentId is not in the map, so
            // they must run after the map is filled.
            bindRealEstateInfosWithImages(db, infoMap);
            bindRealEstateInfosWithGeoPoints(db, infoMap);
            // Photo presence lives in the image table, so this condition is applied in memory
            // after binding; removal is from infos, not infoMap, so iterating keySet stays valid.
            // Example: three matching listings, one without image rows, give a list of two.
            if (filter != null && filter.hasPhoto) {
                for (String infoId : infoMap.keySet()) {
                    RealEstateInfo info = infoMap.get(infoId);
                    if (!info.hasImages()) {
                        infos.remove(info);
                    }
                }
            }
        } finally{
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return infos;
    }

    @Override
    public List<String> getRealEstateInfoSuggestions(RealtyFilter filter) {
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        List<String> suggestions = null;
        Cursor cursor = null;
        try{
            final String RealEstateInfoTableName = "realties";
            // Only id and title are read, since only titles are returned.
            final String[] columns = {
                    "_id",
                    "title"
            };
            String selection = null;
            String[] selectionArgs = null;
            // Uses the same filter-to-WHERE translation as getRealEstateInfos, but no sort is
            // applied here.
            if (filter != null) {
                final StringBuilder selectionBuilder = new StringBuilder();
                final List<String> selectionArgsList = new ArrayList<>();
                fillSelectionStringsFromFilter(filter, selectionBuilder, selectionArgsList);
                int selectionArgsSize = selectionArgsList.size();
                if (selectionBuilder.length() > 0) {
                    selection = selectionBuilder.toString();
                    selectionArgs = new String[selectionArgsSize];
                    selectionArgsList.toArray(selectionArgs);
                }
            }
            cursor = db.query(
                    RealEstateInfoTableName,
                    columns,
                    selection,
                    selectionArgs,
                    null, null, null);
            cursor.moveToFirst();
            suggestions = new ArrayList<>();
            // Images are not bound here; instead one distinct scan of the image table gives the
            // set of listing ids that own at least one image.
            Set<String> realtyIdsWithImages = null;
            boolean shouldHavePhoto = filter != null && filter.hasPhoto;
            if (shouldHavePhoto) {
                realtyIdsWithImages = getRealtyIdsThatHaveImages(db);
            }

            while (!cursor.isAfterLast()) {
                RealEstateInfo info = EntitiesSQLiteInflater.createRealEstateInfoFromCursor(cursor);
                boolean valid = true;
                // The set is loaded whenever shouldHavePhoto is true, so it is present when
                // contains is called.
                if (shouldHavePhoto && !realtyIdsWithImages.contains(info.id)) {
                    valid = false;
                }
                if (valid) {
                    // Titles are added as they are read, with no de-duplication, so two listings
                    // with the same title give two equal suggestions.
                    suggestions.add(info.title);
                }
                cursor.moveToNext();
            }
        } finally{
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return suggestions;
    }


    @Override
    public RealEstateInfo getRealEstateInfoById(String id) {
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        RealEstateInfo info = null;
        Cursor cursor = null;
        try{
            final String RealEstateInfoTableName = "realties";
            // The id is passed as a bound argument rather than joined into the SQL text.
            String selection = "_id = ?";
            String[] selectionArgs = {id};
            cursor = db.query(RealEstateInfoTableName, null, selection, selectionArgs, null,
                    null, null);
            // moveToFirst returns false when no row matches; info then stays null and null is
            // returned.
            boolean hasSome = cursor.moveToFirst();
            if (hasSome) {
                Map<String, RealEstateInfo> infoMap = new HashMap<>();
                info = EntitiesSQLiteInflater.createRealEstateInfoFromCursor(cursor);
                // Keyed by the requested id so the bind passes attach rows whose parentId equals
                // it.
                infoMap.put(id, info);
                bindRealEstateInfosWithImages(db, infoMap);
                bindRealEstateInfosWithGeoPoints(db, infoMap);
            }
        } finally{
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return info;
    }

    @Override
    public int insertOrReplaceRealEstateInfo(RealEstateInfo info) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        int result = -1;
        db.beginTransaction();
        try {
            // The result is a row count summed over all three tables, not a 1/0 flag. Example: a
            // new listing with two gallery images and a geo point gives 0 + 0 + 1 + 2 + 1 = 4;
            // zero or less rolls everything back.
            result = insertOrReplaceRealEstateInfoWithImageDescriptorsAndGeoPoint(db, info);
            if (result > 0) {
                db.setTransactionSuccessful();
            }
        } finally{
            db.endTransaction();
            db.close();
        }
        return result;
    }

    @Override
    public int deleteRealEstateInfo(String infoId) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        int result = -1;
        db.beginTransaction();
        try {
            result = deleteRealEstateInfoInternal(db, infoId);
            // Committed whatever the count, so deleting an unknown id succeeds and returns 0.
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
            db.close();
        }
        return result;
    }

    @Override
    public boolean hasRealties() {
        SQLiteDatabase db = mSqliteOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        boolean result = false;
        try{
            final String RealEstateInfoTableName = "realties";
            final String[] columns = {
                    "_id"
            };
            String selection = null;
            String[] selectionArgs = null;
            cursor = db.query(
                    RealEstateInfoTableName,
                    columns,
                    selection,
                    selectionArgs,
                    null, null, null);
            // Counts all listing ids; true as soon as there is at least one row.
            int count = cursor.getCount();
            result = count > 0;
        } finally{
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return result;
    }


    @Override
    public int batchUpdate(List<RealEstateInfo> activeInfos, List<String> infoIdsToDelete) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        int result = 0;
        db.beginTransaction();
        try {
            int updated = 0;
            int deleted = 0;
            // One transaction for the whole batch: an exception in any upsert or delete rolls back
            // all of them. Upserts run first, so an id in both lists ends up deleted.
            for (RealEstateInfo info : activeInfos) {
                updated += insertOrReplaceRealEstateInfoWithImageDescriptorsAndGeoPoint(db, info);
            }
            for (String infoId : infoIdsToDelete) {
                deleted += deleteRealEstateInfoInternal(db, infoId);
            }

            // Sum of rows touched across listing, image and geo point tables, not the number of
            // listings.
            result = updated + deleted;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return result;
    }


    @Override
    public int clearAndInsertRealEstateInfos(List<RealEstateInfo> infosToInsert) {
        SQLiteDatabase db = mSqliteOpenHelper.getWritableDatabase();
        int result = 0;
        db.beginTransaction();
        try {
            int deleted = 0;
            int updated = 0;

            // All three tables are emptied inside the same transaction, so a failure while
            // inserting restores the old data; after this the per-listing deletes in the upsert
            // find nothing to remove.
            deleted += db.delete("realties", null, null);
            deleted += db.delete("imageDescriptors", null, null);
            deleted += db.delete("geoPoints", null, null);

            for (RealEstateInfo info : infosToInsert) {
                updated += insertOrReplaceRealEstateInfoWithImageDescriptorsAndGeoPoint(db, info);
            }

            result = updated + deleted;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        return result;
    }

    /**
     * Builds a WHERE clause of parenthesised conditions joined by AND, adding one argument per ?
     * in the same order as the conditions. Conditions without a placeholder, such as the floor
     * checks, add no argument. Example: title " Flat " and a deal type give "(title_lookup LIKE ?)
     * AND (dealType = ?)" with arguments "%flat%" and the ordinal.
     */
    private static void fillSelectionStringsFromFilter(
            RealtyFilter filter,
            StringBuilder selectionBuilder,
            List<String> selectionArgsList) {
        List<String> selectionList = new ArrayList<>();
        if (!TextUtils.isEmpty(filter.title)) {
            selectionList.add("title_lookup LIKE ?");
            // Lowercased with Locale.US so the pattern does not change with the device locale,
            // trimmed, and wrapped in % to match anywhere in title_lookup.
            String title = new StringBuilder()
                    .append("%")
                    .append(filter.title.toLowerCase(Locale.US).trim())
                    .append("%")
                    .toString();
            selectionArgsList.add(title);
        }
        if (filter.estateType != null) {
            selectionList.add("estateType = ?");
            // Enum fields are matched by ordinal, so reordering enum constants changes which
            // stored rows match.
            selectionArgsList.add(String.valueOf(filter.estateType.ordinal()));
        }
        if (filter.dealType != null) {
            selectionList.add("dealType = ?");
            selectionArgsList.add(String.valueOf(filter.dealType.ordinal()));
        }
        if (filter.minEstateArea != null) {
            selectionList.add("estateArea >= ?");
            selectionArgsList.add(String.valueOf(filter.minEstateArea));
        }
        if (filter.maxEstateArea != null) {
            selectionList.add("estateArea <= ?");
            selectionArgsList.add(String.valueOf(filter.maxEstateArea));
        }
        if (filter.minPrice != null) {
            selectionList.add("price >= ?");
            selectionArgsList.add(String.valueOf(filter.minPrice));
        }
        if (filter.maxPrice != null) {
            selectionList.add("price <= ?");
            selectionArgsList.add(String.valueOf(filter.maxPrice));
        }
        if (filter.cityId != null) {
            selectionList.add("cityId = ?");
            selectionArgsList.add(String.valueOf(filter.cityId));
        }
        if (filter.leasePeriod != null) {
            selectionList.add("leasePeriod = ?");
            selectionArgsList.add(String.valueOf(filter.leasePeriod.ordinal()));
        }
        if (filter.minDistanceToCity != null) {
            selectionList.add("distanceFromCity >= ?");
            selectionArgsList.add(String.valueOf(filter.minDistanceToCity));
        }
        if (filter.maxDistanceFromCity != null) {
            selectionList.add("distanceFromCity <= ?");
            selectionArgsList.add(String.valueOf(filter.maxDistanceFromCity));
        }
        if (filter.archived != null) {
            selectionList.add("archived = ?");
            // Booleans are compared as 1 or 0.
            selectionArgsList.add(String.valueOf(filter.archived ? 1 : 0));
        }
        if (filter.roomCount != null) {
            // counts above 9 mean "this many or more"
            String condition = "roomCount";
            // Example: roomCount 10 gives "roomCount >= ?", roomCount 3 gives "roomCount = ?".
            condition += filter.roomCount > 9 ? " >= ?" : " = ?";
            selectionList.add(condition);
            selectionArgsList.add(String.valueOf(filter.roomCount));
        }
        if (filter.flatType != null) {
            selectionList.add("flatType = ?");
            selectionArgsList.add(String.valueOf(filter.flatType.ordinal()));
        }
        if (filter.flatFloorType != null) {
            // NOT_UTTERMOST adds both floor conditions; each compares columns or a literal, so no
            // argument is added.
            if (filter.flatFloorType == RealtyFilter.FlatFloorType.NOT_FIRST
                    || filter.flatFloorType == RealtyFilter.FlatFloorType.NOT_UTTERMOST) {
                selectionList.add("floor != 1");
            }
            if (filter.flatFloorType == RealtyFilter.FlatFloorType.NOT_LAST
                    || filter.flatFloorType == RealtyFilter.FlatFloorType.NOT_UTTERMOST) {
                selectionList.add("floor != floorCount");
            }
        }
        if (filter.minFloorCount != null) {
            selectionList.add("floorCount >= ?");
            selectionArgsList.add(String.valueOf(filter.minFloorCount));
        }
        if (filter.maxFloorCount != null) {
            selectionList.add("floorCount <= ?");
            selectionArgsList.add(String.valueOf(filter.maxFloorCount));
        }
        if (filter.flatMaterial != null) {
            selectionList.add("flatMaterial = ?");
            selectionArgsList.add(String.valueOf(filter.flatMaterial.ordinal()));
        }
        if (filter.cottageType != null) {
            selectionList.add("cottageType = ?");
            selectionArgsList.add(String.valueOf(filter.cottageType.ordinal()));
        }
        if (filter.steadType != null) {
            selectionList.add("steadType = ?");
            selectionArgsList.add(String.valueOf(filter.steadType.ordinal()));
        }
        if (filter.garageType != null) {
            selectionList.add("garageType = ?");
            selectionArgsList.add(String.valueOf(filter.garageType.ordinal()));
        }
        if (filter.secured != null) {
            selectionList.add("secured = ?");
            selectionArgsList.add(String.valueOf(filter.secured ? 1 : 0));
        }
        if (filter.commerceType != null) {
            selectionList.add("commerceType = ?");
            selectionArgsList.add(String.valueOf(filter.commerceType.ordinal()));
        }
        int selectionCount = selectionList.size();
        // With no conditions the builder is left untouched, which callers read as "no selection".
        for (int i = 0; i < selectionCount; i++) {
            if (i > 0) {
                selectionBuilder.append(" AND ");
            }
            selectionBuilder.append("(").append(selectionList.get(i)).append(")");
        }
    }

    /**
     * Uses the caller's open handle and does not close it.
     */
    private Set<String> getRealtyIdsThatHaveImages(SQLiteDatabase db) {
        Set<String> resultSet = new HashSet<>();
        Cursor cursor = null;
        try {
            final String RealEstateImageTableName = "imageDescriptors";
            String columnName = "parentId";
            final String[] columns = {
                    columnName
            };
            // The first argument asks for DISTINCT, so each parentId appears once.
            cursor = db.query(true,
                    RealEstateImageTableName,
                    columns,
                    null,
                    null,
                    null, null, null, null);
            // On a fresh cursor moveToNext moves to the first row and returns false when the image
            // table is empty.
            boolean hasSome = cursor.moveToNext();
            if (hasSome) {
                int columnIndex = cursor.getColumnIndex(columnName);

                while (!cursor.isAfterLast()) {
                    String parentId = cursor.getString(columnIndex);
                    resultSet.add(parentId);
                    cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultSet;
    }


    /**
     * Existing image and geo point rows are deleted first because those tables take plain inserts;
     * re-saving a listing would otherwise duplicate them. Returns the sum of deleted and inserted
     * rows.
     */
    private int insertOrReplaceRealEstateInfoWithImageDescriptorsAndGeoPoint(
            SQLiteDatabase db, RealEstateInfo info
    ) {
        int result = 0;
        result += deleteImageDescriptorsByRealtyId(db, info.id);
        result += deleteGeoPointByRealtyId(db, info.id);
        result += insertOrReplaceRealEstateInfoInternal(db, info);
        result += insertImageDescriptorsInternal(db, info);
        if (info.geoPoint != null) {
            result += insertGeoPointInternal(db, info.geoPoint, info.id);
        }
        return result;
    }

    /**
     * CONFLICT_REPLACE deletes any row that clashes on a unique key and writes the new one, so
     * saving an existing listing overwrites it.
     */
    private int insertOrReplaceRealEstateInfoInternal(
            SQLiteDatabase db, RealEstateInfo info
    ) {
        String realEstateInfoTableName = "realties";
        ContentValues values =
                EntitiesSQLiteInflater.createContentValuesFromRealEstateInfo(info);
        long result =
                db.insertWithOnConflict(realEstateInfoTableName,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
        return result >= 0 ? 1 : 0;
    }

    /**
     * The main image, small image and each gallery image become separate rows under the listing
     * id, told apart by imageIndex.
     */
    private int insertImageDescriptorsInternal(SQLiteDatabase db, RealEstateInfo info) {
        int result = 0;
        // index -1 marks the main image, -2 the small image
        if (info.image != null) {
            result += insertImageDescriptorInternal(db, info.image, info.id, RealtyDbContract.ImageDescriptors.MAIN_IMAGE_INDEX);
        }
        if (info.smallImage != null) {
            result += insertImageDescriptorInternal(db, info.smallImage, info.id, RealtyDbContract.ImageDescriptors.SMALL_IMAGE_INDEX);
        }
        int imagesCount = info.getImagesCount();
        // Gallery images get indexes 0 to n-1, so ordering by imageIndex when binding restores
        // their order.
        for (int index = 0; index < imagesCount; index++) {
            ImageDescriptor descriptor = info.getImageAt(index);
            result += insertImageDescriptorInternal(db, descriptor, info.id, index);
        }
        return result;
    }

    private int insertImageDescriptorInternal(SQLiteDatabase db,
                                              ImageDescriptor descriptor,
                                              String parentId, int imageIndex) {
        String realEstateImageTableName = "imageDescriptors";
        ContentValues values = EntitiesSQLiteInflater
                .createContentValuesFromImageDescriptor(
                        descriptor,
                        parentId,
                        imageIndex
                );
        long result =
                db.insert(realEstateImageTableName,
                        null,
                        values);
        // A failed insert counts as 0 rather than throwing, so the caller's total just comes out
        // lower.
        return result >= 0 ? 1 : 0;
    }

    private int insertGeoPointInternal(SQLiteDatabase db, GeoPoint geoPoint, String parentId) {
        String geoPointsTableName = "geoPoints";
        ContentValues values = EntitiesSQLiteInflater
                .createContentValuesFromGeoPoint(geoPoint, parentId);
        long result =
                db.insert(geoPointsTableName,
                        null,
                        values);
        return result >= 0 ? 1 : 0;
    }

    /**
     * Deletes the listing row, then its image and geo point rows; the return sums rows removed
     * from all three tables.
     */
    private int deleteRealEstateInfoInternal(SQLiteDatabase db, String infoId) {
        final String RealEstateInfoTableName = "realties";
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{infoId};
        int result = db.delete(RealEstateInfoTableName, whereClause, whereArgs);
        result += deleteImageDescriptorsByRealtyId(db, infoId);
        result += deleteGeoPointByRealtyId(db, infoId);
        return result;
    }

    private int deleteImageDescriptorsByRealtyId(SQLiteDatabase db, String parentId) {
        final String RealEstateImageTableName = "imageDescriptors";
        String whereClause = "parentId = ?";
        String[] whereArgs = new String[]{parentId};
        return db.delete(RealEstateImageTableName, whereClause, whereArgs);
    }

    private int deleteGeoPointByRealtyId(SQLiteDatabase db, String parentId) {
        final String GeoPointsTableName = "geoPoints";
        String whereClause = "parentId = ?";
        String[] whereArgs = new String[]{parentId};
        return db.delete(GeoPointsTableName, whereClause, whereArgs);
    }

    /**
     * Scans the entire image table, not just rows for the listings in the map; rows with other
     * parentIds are skipped.
     */
    private void bindRealEstateInfosWithImages(SQLiteDatabase db,
                                               Map<String, RealEstateInfo> infoMap
    ) {
        Cursor cursor = null;
        try {
            final String RealEstateImageTableName = "imageDescriptors";
            // Ascending imageIndex puts the negative main and small entries first and calls
            // addImage in gallery order.
            String orderBy = "imageIndex ASC";
            cursor =
                    db.query(RealEstateImageTableName, null, null,
                            null, null, null, orderBy);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EntitiesSQLiteInflater.ImageDescriptorWrapper wrapper =
                        EntitiesSQLiteInflater.createImageDescriptorWrapperFromCursor(cursor);
                RealEstateInfo info = infoMap.get(wrapper.parentId);
                if (info != null) {
                    ImageDescriptor descriptor = wrapper.descriptor;
                    int descrImgIndex = wrapper.imageIndex;
                    // The two reserved indexes go to their own fields; any other index is a
                    // gallery image.
                    if (descrImgIndex == RealtyDbContract.ImageDescriptors.MAIN_IMAGE_INDEX) {
                        info.image = descriptor;
                    } else if (descrImgIndex == RealtyDbContract.ImageDescriptors.SMALL_IMAGE_INDEX) {
                        info.smallImage = descriptor;
                    } else {
                        info.addImage(descriptor);
                    }
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like the image pass, this reads the whole geo point table and keeps only rows whose parentId
     * is in the map.
     */
    private void bindRealEstateInfosWithGeoPoints(SQLiteDatabase db,
                                                  Map<String, RealEstateInfo> infoMap
    ) {
        Cursor cursor = null;
        try {
            final String GeoPointsTableName = "geoPoints";
            cursor =
                    db.query(GeoPointsTableName, null, null,
                            null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EntitiesSQLiteInflater.GeoPointWrapper wrapper =
                        EntitiesSQLiteInflater.createGeoPointWrapperFromCursor(cursor);
                RealEstateInfo info = infoMap.get(wrapper.parentId);
                if (info != null) {
                    // If several rows share a parentId, the last one read is the one kept.
                    info.geoPoint = wrapper.geoPoint;
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
