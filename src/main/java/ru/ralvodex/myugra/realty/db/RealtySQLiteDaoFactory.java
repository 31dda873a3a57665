/*
 * Creates two independent DAOs in the constructor, each over its own SQLite file but with the same
 * helper class and schema version: one for listings and one for applications. The getters return
 * those same two instances on every call.
 */
package ru.ralvodex.myugra.realty.db;

import android.content.Context;

public final class RealtySQLiteDaoFactory implements IRealtyDaoFactory {

    private final IRealtyDao mRealtiesDao;
    private final IRealtyDao mApplicationsDao;


    public RealtySQLiteDaoFactory(Context context) {
        RealtySQLiteOpenHelper realtiesSqliteOpenHelper =
                new RealtySQLiteOpenHelper(context,
                        "realties.db",
                        RealtySQLiteOpenHelper.CURRENT_VERSION);
        mRealtiesDao = new RealtySQLiteDao(realtiesSqliteOpenHelper);

        // A separate file with the same schema, so clearing or batch-updating one DAO never
        // touches the other's data.
        RealtySQLiteOpenHelper applicationsSqliteOpenHelper =
                new RealtySQLiteOpenHelper(context,
                        "applications.db",
                        RealtySQLiteOpenHelper.CURRENT_VERSION);
        mApplicationsDao = new RealtySQLiteDao(applicationsSqliteOpenHelper);
    }

    @Override
    public IRealtyDao getRealtiesDao() {
        return mRealtiesDao;
    }

    @Override
    public IRealtyDao getApplicationsDao() {
        return mApplicationsDao;
    }

}
