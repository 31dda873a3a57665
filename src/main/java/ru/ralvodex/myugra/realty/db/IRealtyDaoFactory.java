/*
 * Supplies two IRealtyDao instances, one for realties and one for applications.
 */
package ru.ralvodex.myugra.realty.db;

public interface IRealtyDaoFactory {

    IRealtyDao getRealtiesDao();

    IRealtyDao getApplicationsDao();
}
