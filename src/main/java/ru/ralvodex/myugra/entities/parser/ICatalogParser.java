/*
 * Declares one parse method per kind of server response. Each takes the raw response text and
 * returns a typed entity, a list of entities, a string or an int. Parse failures are reported as
 * ParserException. The three card methods also declare IOException, so their callers must handle
 * both.
 */
package ru.ralvodex.myugra.entities.parser;

import java.io.IOException;
import java.util.List;

import ru.ralvodex.myugra.entities.Banner;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.CityPack;
import ru.ralvodex.myugra.entities.CityPackVersionResponse;
import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.GlobalSetting;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.MyFellowTravelsList;
import ru.ralvodex.myugra.entities.NotificationDescriptor;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.PictureOfTheDay;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.PublicationList;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyHistory;
import ru.ralvodex.myugra.entities.ReviewUserList;
import ru.ralvodex.myugra.entities.SearchNetworkResult;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.entities.WeatherDayInfo;

/**
 * Универсальный интерфейс парсера структур (Card[] , Card ..)
 */
public interface ICatalogParser {

    List<Banner> parseBanner(String response) throws ParserException;

    /**
     * The tag is passed along with the response and selects which cards are returned.
     */
    List<Card> parseCardByTag(String tag, String response) throws ParserException, IOException;

    /**
     * The proposal flag is passed with the response, so one method serves both list variants.
     */
    FellowTravelsList parseFellowTravelsList(String response, boolean proposal)
            throws ParserException;

    MyFellowTravelsList parseMyFellowTravelsList(String response) throws ParserException;

    UserInfo parseUserInfo(String response) throws ParserException;

    List<MagazineIssue> parseMagazineIssuesList(String response) throws ParserException;

    MagazineIssue parseMagazineIssue(String response) throws ParserException;

    /**
     * Returns the access token as a plain string rather than an entity.
     */
    String parseAccessToken(String response) throws ParserException;

    /**
     * Like parseCardByTag, this may throw IOException as well as ParserException.
     */
    List<Card> parseCards(String response) throws ParserException, IOException;

    String parseAggrement(String response) throws ParserException;

    Card parseCard(String response) throws ParserException, IOException;

    CityPackVersionResponse parseCityPackVersionResponse(String response) throws ParserException;

    /**
     * Returns the server's result code as an int taken from the response.
     */
    int parseServerCode(String response) throws ParserException;

    ImageDescriptor parseImageDescriptor(String response) throws ParserException;

    SearchNetworkResult parseSearchNetworkResult(String response) throws ParserException;

    PublicationList parsePublicationsList(String response) throws ParserException;

    PhotoReport parsePhotoReport(String response) throws ParserException;

    List<PhotoReport> parsePhotoReportsList(String response) throws ParserException;

    ReviewUserList parseReviewUserList(String response) throws ParserException;

    List<GlobalSetting> parseGlobalSetting(String response) throws ParserException;

    PictureOfTheDay parsePictureOfTheDay(String response) throws ParserException;

    List<RealEstateInfo> parseRealEstateListInfo(String response) throws ParserException;

    RealEstateInfo parseRealEstateInfo(String response) throws ParserException;

    List<RealtyCity> parseRealtyCitiesList(String response) throws ParserException;

    /**
     * This method and the next two read Google Maps responses: a reference string, a place id, and
     * a GeoPoint.
     */
    String parseGoogleMapsReference(String response) throws ParserException;

    String parseGoogleMapsPlaceId(String response) throws ParserException;

    GeoPoint parseGoogleMapsGeoPoint(String response) throws ParserException;

    Publication parsePublication(String response) throws ParserException;

    RealtyHistory parseRealtyHistory(String response) throws ParserException;

    List<WeatherDayInfo> parseWeatherDaysListInfo(String response) throws ParserException;

    /**
     * Callers should allow for a null result, which the method name promises.
     */
    CityPack parseCityPackOrNull(String response) throws ParserException;

    NotificationDescriptor parseNotificationDescriptor(String response) throws ParserException;
}
