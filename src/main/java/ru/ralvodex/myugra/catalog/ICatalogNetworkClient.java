package ru.ralvodex.myugra.catalog;

import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

/**
 * Network access for the catalog: every method returns the raw response text for
 * {@link ru.ralvodex.myugra.entities.parser.ICatalogParser} to read.
 */
public interface ICatalogNetworkClient {

    /**
     * currentVersion is the version of the pack held now, or null when none is loaded.
     */
    String retrieveCityPackVersionResponse(String currentVersion, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    String retrieveCityPack(String currentVersion, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    String retrieveCard(String cardId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    /**
     * Cards of every subcategory of one category.
     */
    String retrieveCardsByCategoryId(String categoryId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    /**
     * Cards of one subcategory, starting after skip cards.
     */
    String retrieveCards(int skip, String subCategoryId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    /**
     * Featured cards of one city, grouped by tag.
     */
    String retrieveFeaturedCards(String cityId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    String retrievePictureOfTheDay(String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    /**
     * The city must have a geo point.
     */
    String retrieveWeatherForecast(City city)
            throws NetworkUnavailableException, LowConnectionException;

    /**
     * A year of 0 and a null cityId leave that filter out.
     */
    String retrievePublicationsWithParams(Publication.Type type, int skip, int year,
                                          String accessToken, String cityId)
            throws NetworkUnavailableException, LowConnectionException;

    String retrievePublicationForId(String id, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    String retrieveMagazines(String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    String retrieveMagazineForId(String id, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;

    String retrievePhotoReports(String accessToken, String cityId)
            throws NetworkUnavailableException, LowConnectionException;

    String retrievePhotoReportForId(String id, String accessToken)
            throws NetworkUnavailableException, LowConnectionException;
}
