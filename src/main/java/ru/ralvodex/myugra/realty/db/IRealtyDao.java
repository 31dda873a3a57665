/*
 * Storage operations for realty listings and cities: lookup by id, filtered queries, title
 * suggestions and a city list, plus writes that each return an int.
 */
package ru.ralvodex.myugra.realty.db;

import java.util.List;

import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyFilter;

public interface IRealtyDao {

    boolean hasRealties();

    RealEstateInfo getRealEstateInfoById(String objectId);

    List<RealEstateInfo> getRealEstateInfos(RealtyFilter filter);

    List<String> getRealEstateInfoSuggestions(RealtyFilter filter);

    List<RealtyCity> getRealtyCities();

    int clearAndInsertRealEstateInfos(List<RealEstateInfo> infos);

    /**
     * Takes both the records to insert or update and the ids to delete in one call.
     */
    int batchUpdate(List<RealEstateInfo> newOrUpdateInfos, List<String> deletedInfos);

    int insertRealtyCity(RealtyCity city);

    int insertOrReplaceRealEstateInfo(RealEstateInfo info);

    int deleteRealEstateInfo(String objectId);
}
