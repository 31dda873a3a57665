/*
 * Shared store of catalog data. Each kind of data has a getter for the copy held in memory and a
 * loader that fills it from the cache or the network. Network loads return an OperationResult in
 * place of throwing.
 */
package ru.ralvodex.myugra.catalog;

import java.util.List;

import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.CityPack;
import ru.ralvodex.myugra.entities.CityPackVersionResponse;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.PictureOfTheDay;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.PublicationList;
import ru.ralvodex.myugra.entities.WeatherDayInfo;

/**
 * Catalog data of the app: the city pack and current city, cards, picture of the day, weather,
 * publications, events, magazines and photo reports. The get/getCached methods return what is held
 * in memory (or null); the load/FromNetwork methods block, so call them off the UI thread.
 */
public interface ICatalogManager {

    /**
     * CatalogPreparatorLoader expects this to become non-null after a successful
     * loadCityPackFromCache or loadCityPackFromNetwork, so both loads must store the pack they
     * read.
     */
    CityPack getCityPack();

    City getCurrentCity();

    void setCurrentCity(City city);

    /**
     * This only checks the version against the server. It is separate from downloading the pack
     * itself.
     */
    OperationResult<CityPackVersionResponse> loadCityPackVersionResponse();

    /**
     * This reads the pack from local storage without touching the network, and gives null when
     * nothing is cached.
     */
    CityPack loadCityPackFromCache();

    OperationResult<CityPack> loadCityPackFromNetwork();

    OperationResult<Card> getCardFromNetworkById(String cardId);

    List<Card> getCardsFromCategoryIdCache(String id);

    OperationResult<List<Card>> getCardsFromCategoryId(String id);

    OperationResult<List<Card>> getCardsFromNetworkByTag(String tag);

    OperationResult<Card> getCardFromNetworkByTag(String tag);

    PictureOfTheDay getPictureOfTheDay();

    PictureOfTheDay loadPictureOfTheDayFromCache();

    OperationResult<PictureOfTheDay> loadPictureOfTheDayFromNetwork();

    List<WeatherDayInfo> getWeatherInfoList();

    OperationResult<List<WeatherDayInfo>> loadWeatherInfoListFromNetwork();

    /**
     * skip is the number of cards already loaded for this category, which lets the list page
     * further.
     */
    OperationResult<List<Card>> loadCardsFromNetwork(int skip, String categoryId);

    List<Card> getCachedCards(String categoryId);

    Card getCachedFeaturedCard(String tag);

    /**
     * Publication lists are held per type and per city. A null cityId matches the unfiltered list.
     */
    PublicationList getCachedPublicationListByType(Publication.Type type, String cityId);

    /**
     * skipCount pages through the list in the same way as the skip parameter of
     * loadCardsFromNetwork.
     */
    OperationResult<PublicationList> loadPublicationListFromNetworkByType(Publication.Type type,
                                                                         String cityId, int skipCount);

    Publication getCachedFullPublicationById(String id);

    OperationResult<Publication> loadFullPublicationFromNetworkById(String id);

    /**
     * Events are kept per year, so each calendar year is loaded and held on its own.
     */
    PublicationList getEventsListByYear(int year);

    OperationResult<PublicationList> loadEventsListFromNetworkByYear(int year);

    List<MagazineIssue> getCachedMagazineList();

    OperationResult<List<MagazineIssue>> loadMagazinesFromNetwork();

    MagazineIssue getCachedFullMagazineById(String id);

    OperationResult<MagazineIssue> loadFullMagazineFromNetworkById(String id);

    List<PhotoReport> getCachedPhotoReportList();

    OperationResult<List<PhotoReport>> loadPhotoReportListFromNetwork();

    PhotoReport getCachedFullPhotoReportById(String id);

    OperationResult<PhotoReport> loadFullPhotoReportFromNetworkById(String id);
}
