/*
 * Builds one GET URL per catalog request with URLBuilder and returns the raw response text from
 * the inherited getStringResponseFromUrl. Nothing is parsed here. Every method except the weather
 * request appends the access token as its last parameter. Pages that are named by a single id
 * share retrieveEntityPage, and the two city pack requests share retrieveCityPackPage.
 * NetworkUnavailableException and LowConnectionException pass straight through to the caller,
 * which decides how to report them.
 */
package ru.ralvodex.myugra.catalog;

import android.content.Context;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultCatalogNetworkClient extends AbsNetworkClient implements ICatalogNetworkClient {

    /**
     * Every page constant below starts with this base, so changing it moves all catalog endpoints
     * together.
     */
    private static final String API_PAGE = "http://203.0.113.10/api/v1/";

    private static final String CITY_PACK_PAGE = API_PAGE + "citypack";
    private static final String CITY_PACK_VERSION_PAGE = API_PAGE + "citypack/version";
    /**
     * The format constants hold a single %s for an id, which is filled by String.format. For
     * example, CARD_PAGE_FORMAT with id "42" becomes API_PAGE followed by "cards/42".
     */
    private static final String CARD_PAGE_FORMAT = API_PAGE + "cards/%s";
    private static final String CATEGORY_CARDS_PAGE_FORMAT = API_PAGE + "categories/%s/cards";
    private static final String SUBCATEGORY_CARDS_PAGE_FORMAT = API_PAGE + "subcategories/%s/cards";
    private static final String FEATURED_CARDS_PAGE_FORMAT = API_PAGE + "featured/%s";
    private static final String PICTURE_OF_THE_DAY_PAGE = API_PAGE + "picture_of_the_day";
    private static final String WEATHER_PAGE = API_PAGE + "weather";
    /**
     * PUBLICATIONS, SLASH, MAGAZINES, PHOTOREPORTS and the PUBLICATIONS_* names come from
     * AbsNetworkClient. These constants are joined once, when the class is initialized.
     */
    private static final String PUBLICATION_PAGE_FORMAT = API_PAGE + PUBLICATIONS + SLASH + "%s";
    private static final String MAGAZINES_PAGE = API_PAGE + MAGAZINES;
    private static final String MAGAZINE_PAGE_FORMAT = API_PAGE + MAGAZINES + SLASH + "%s";
    private static final String PHOTOREPORTS_PAGE = API_PAGE + PHOTOREPORTS;
    private static final String PHOTOREPORT_PAGE_FORMAT = API_PAGE + PHOTOREPORTS + SLASH + "%s";

    /**
     * Query parameter names as the server reads them. The token parameter name, PARAM_TOKEN, is
     * inherited.
     */
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_SKIP = "skip";
    private static final String PARAM_YEAR = "year";
    private static final String PARAM_CITY = "city";
    private static final String PARAM_LATITUDE = "lat";
    private static final String PARAM_LONGITUDE = "lon";
    private static final String PARAM_COUNT = "cnt";

    /**
     * Today plus the five following days, the most WeatherForecastView shows.
     */
    private static final int WEATHER_FORECAST_DAYS = 6;

    /**
     * Each publication type's list page. retrievePublicationsWithParams uses the lookup result as
     * the page, so every type passed there needs an entry here.
     */
    private static final Map<Publication.Type, String> sTypesToPages;
    static {
        sTypesToPages = new HashMap<Publication.Type, String>();
        sTypesToPages.put(Publication.Type.NEWS, API_PAGE + PUBLICATIONS_NEWS);
        sTypesToPages.put(Publication.Type.ACTION, API_PAGE + PUBLICATIONS_ACTIONS);
        sTypesToPages.put(Publication.Type.EVENT, API_PAGE + PUBLICATIONS_EVENTS);
        sTypesToPages.put(Publication.Type.TOUR, API_PAGE + PUBLICATIONS_TOURS);
        sTypesToPages.put(Publication.Type.ETHNIC, API_PAGE + PUBLICATIONS_ETHNICS);
    }

    public DefaultCatalogNetworkClient(Context context) {
        super(context);
    }

    /**
     * The version check and the full pack download differ only in the page they ask for.
     */
    @Override
    public String retrieveCityPackVersionResponse(String currentVersion, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return retrieveCityPackPage(CITY_PACK_VERSION_PAGE, currentVersion, accessToken);
    }

    @Override
    public String retrieveCityPack(String currentVersion, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return retrieveCityPackPage(CITY_PACK_PAGE, currentVersion, accessToken);
    }

    /**
     * Produces page?version=…&token=…. The version parameter is left out when currentVersion is
     * null, so the server can tell a first load from an update check.
     */
    private static String retrieveCityPackPage(String page, String currentVersion, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(page);
        // No version is sent before the first pack has been loaded.
        if (currentVersion != null) {
            // The version goes through encodeStr, while the token below is appended as given.
            urlBuilder.appendGetKeyValuePair(PARAM_VERSION, encodeStr(currentVersion));
        }
        urlBuilder.appendGetKeyValuePair(PARAM_TOKEN, accessToken);
        return getStringResponseFromUrl(urlBuilder.createURL());
    }

    @Override
    public String retrieveCard(String cardId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return retrieveEntityPage(CARD_PAGE_FORMAT, cardId, accessToken);
    }

    @Override
    public String retrieveCardsByCategoryId(String categoryId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return retrieveEntityPage(CATEGORY_CARDS_PAGE_FORMAT, categoryId, accessToken);
    }

    /**
     * Paging within one subcategory. For example, after 20 cards are already shown, skip=20 asks
     * the server for the cards that follow them.
     */
    @Override
    public String retrieveCards(int skip, String subCategoryId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        // The subcategory id becomes part of the path, while skip and token go into the query.
        urlBuilder.setPage(String.format(Locale.US, SUBCATEGORY_CARDS_PAGE_FORMAT, subCategoryId));
        urlBuilder.appendGetKeyValuePair(PARAM_SKIP, String.valueOf(skip));
        urlBuilder.appendGetKeyValuePair(PARAM_TOKEN, accessToken);
        return getStringResponseFromUrl(urlBuilder.createURL());
    }

    @Override
    public String retrieveFeaturedCards(String cityId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        // The city id fills the path of the featured page, not a query parameter.
        return retrieveEntityPage(FEATURED_CARDS_PAGE_FORMAT, cityId, accessToken);
    }

    @Override
    public String retrievePictureOfTheDay(String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(PICTURE_OF_THE_DAY_PAGE);
        urlBuilder.appendGetKeyValuePair(PARAM_TOKEN, accessToken);
        return getStringResponseFromUrl(urlBuilder.createURL());
    }

    @Override
    public String retrieveWeatherForecast(City city)
            throws NetworkUnavailableException, LowConnectionException {
        // This request carries coordinates and a day count but no access token. city.geoPoint must
        // be non-null, or reading latitude throws.
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(WEATHER_PAGE);
        urlBuilder.appendGetKeyValuePair(PARAM_LATITUDE, encodeStr(city.geoPoint.latitude));
        urlBuilder.appendGetKeyValuePair(PARAM_LONGITUDE, encodeStr(city.geoPoint.longitude));
        // This sends cnt=6, for today plus five days.
        urlBuilder.appendGetKeyValuePair(PARAM_COUNT, String.valueOf(WEATHER_FORECAST_DAYS));
        return getStringResponseFromUrl(urlBuilder.createURL());
    }

    @Override
    public String retrievePublicationsWithParams(Publication.Type type, int skip, int year,
                                                 String accessToken, String cityId)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        // The page depends only on the publication type. Skip, year and city are filters on that
        // page.
        urlBuilder.setPage(sTypesToPages.get(type));
        urlBuilder.appendGetKeyValuePair(PARAM_SKIP, String.valueOf(skip));
        // The year filter is sent only for a positive year. A year of 0, or any negative year,
        // leaves it out.
        if (year > 0) {
            urlBuilder.appendGetKeyValuePair(PARAM_YEAR, String.valueOf(year));
        }
        // A null cityId asks for publications without a city filter.
        if (cityId != null) {
            urlBuilder.appendGetKeyValuePair(PARAM_CITY, cityId);
        }
        urlBuilder.appendGetKeyValuePair(PARAM_TOKEN, accessToken);
        return getStringResponseFromUrl(urlBuilder.createURL());
    }

    @Override
    public String retrievePublicationForId(String id, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return retrieveEntityPage(PUBLICATION_PAGE_FORMAT, id, accessToken);
    }

    @Override
    public String retrieveMagazines(String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(MAGAZINES_PAGE);
        urlBuilder.appendGetKeyValuePair(PARAM_TOKEN, accessToken);
        return getStringResponseFromUrl(urlBuilder.createURL());
    }

    @Override
    public String retrieveMagazineForId(String id, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return retrieveEntityPage(MAGAZINE_PAGE_FORMAT, id, accessToken);
    }

    @Override
    public String retrievePhotoReports(String accessToken, String cityId)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(PHOTOREPORTS_PAGE);
        // Here the city parameter is appended unconditionally, before the token.
        urlBuilder.appendGetKeyValuePair(PARAM_CITY, cityId);
        urlBuilder.appendGetKeyValuePair(PARAM_TOKEN, accessToken);
        return getStringResponseFromUrl(urlBuilder.createURL());
    }

    @Override
    public String retrievePhotoReportForId(String id, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return retrieveEntityPage(PHOTOREPORT_PAGE_FORMAT, id, accessToken);
    }

    /**
     * GET of a page named by one id, with the access token.
     */
    private static String retrieveEntityPage(String pageFormat, String id, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        // The id is formatted into the path with Locale.US, so no locale-specific formatting
        // reaches the URL.
        urlBuilder.setPage(String.format(Locale.US, pageFormat, id));
        urlBuilder.appendGetKeyValuePair(PARAM_TOKEN, accessToken);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }
}
