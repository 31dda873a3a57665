/*
 * Keeps an in-memory and file-backed catalog for the app: the city pack, the picture of the day,
 * weather, cards, publications, events, magazines and photo reports. Each network loader follows
 * the same path: it gets an access token, downloads a JSON string through the network client,
 * parses it, and only on a non-null result saves the raw string through the cache manager and/or
 * swaps it into a field. Failures are not thrown but reported in an OperationResult, either as a
 * client code for network errors or through AppUtils.handleParserException with the raw response.
 * Loads of one kind are serialized by static lock objects, and the cache readers reparse stored
 * JSON.
 */
package ru.ralvodex.myugra.catalog;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvodex.myugra.cache.ICacheManager;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.City;
import ru.ralvodex.myugra.entities.CityPack;
import ru.ralvodex.myugra.entities.CityPackVersionResponse;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.PictureOfTheDay;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.PublicationList;
import ru.ralvodex.myugra.entities.WeatherDayInfo;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Default implementation of {@link ICatalogManager} interface
 */
public final class DefaultCatalogManager implements ICatalogManager {

    /**
     * The locks are static, so every instance of this manager shares them. City pack loads exclude
     * each other, as do picture loads.
     */
    private final static Object[] LOCK_CITYPACK = new Object[]{};
    private final static Object[] LOCK_PICTURE = new Object[]{};

    /**
     * LOCK_WEATHER serializes weather loads. LOCK_CARDS is taken by every card, publication,
     * event, magazine and photo report method that reads or writes cache files or the in-memory
     * maps and lists, so those operations run one at a time across all of them.
     */
    private final static Object[] LOCK_WEATHER = new Object[]{};
    private final static Object[] LOCK_MEDIA = new Object[]{};
    private final static Object[] LOCK_CARDS = new Object[]{};

    private final ICatalogParser mCatalogParser;
    private final ICatalogNetworkClient mNetworkClient;
    private final ICacheManager mCacheManager;
    private final SharedPreferences mPreferences;
    private final IAccessTokenSource mAccessTokenSource;

    /**
     * Volatile because getCityPack and getPictureOfTheDay read these fields without a lock, while
     * loaders replace them under their locks.
     */
    private volatile CityPack mCityPack;
    private volatile PictureOfTheDay mPicture;

    /**
     * The collections below are plain, non-synchronized containers. Inside this class they are
     * written only by loaders that hold LOCK_WEATHER or LOCK_CARDS. Their getters read them
     * without locking.
     */
    private List<WeatherDayInfo> mWeatherForecast;
    /**
     * Keyed by type only, so it holds one list per type for a single city.
     * getCachedPublicationListByType checks the list's cityId before using it.
     */
    private Map<Publication.Type, PublicationList> mSmallPublications;
    private SparseArray<PublicationList> mSmallEvents;
    private List<MagazineIssue> mSmallMagazines;
    private List<PhotoReport> mSmallPhotoReports;
    /**
     * Full items keyed by their id. They live only in memory and are never written to or read from
     * the cache manager.
     */
    private Map<String, Publication> mFullPublications;
    private Map<String, MagazineIssue> mFullMagazines;
    private Map<String, PhotoReport> mFullPhotoReports;
    /**
     * Filled only by getCardsFromCategoryId and read by getCardsFromCategoryIdCache. It is wrapped
     * so that single get and put calls are synchronized even though no lock object guards it.
     */
    private Map<String, List<Card>> mMapCardsCache;

    /**
     * Used as the default for the current-city preference when nothing has been stored yet.
     */
    private static String cityIdDefault = "5490497d3864968447a4e371";

    public DefaultCatalogManager(
            ICatalogParser catalogParser,
            ICatalogNetworkClient catalogNetworkClient,
            ICacheManager cacheManager,
            SharedPreferences preferences,
            IAccessTokenSource accessTokenSource) {
        mCatalogParser = catalogParser;
        mNetworkClient = catalogNetworkClient;
        mCacheManager = cacheManager;
        mPreferences = preferences;
        mAccessTokenSource = accessTokenSource;

        // Starting with empty containers means getWeatherInfoList returns an empty list, not null,
        // before any weather load. The keyed maps and the SparseArray still return null for a key
        // that has not been loaded.
        this.mWeatherForecast = new ArrayList<WeatherDayInfo>();
        mSmallPublications = new HashMap<Publication.Type, PublicationList>();
        mSmallEvents = new SparseArray<PublicationList>();
        mSmallMagazines = new ArrayList<MagazineIssue>();
        mSmallPhotoReports = new ArrayList<PhotoReport>();
        mFullPublications = new HashMap<String, Publication>();
        mFullMagazines = new HashMap<String, MagazineIssue>();
        mFullPhotoReports = new HashMap<String, PhotoReport>();
        this.mMapCardsCache = Collections.synchronizedMap(new HashMap<String, List<Card>>());
    }

    // <editor-fold desc="change methods region">
    @Override
    public CityPack getCityPack() {
        return mCityPack;
    }

    protected void setCityPack(CityPack pack) {
        mCityPack = pack;
        // Only a hint to the VM to collect the previous pack. Every setter in this class ends with
        // the same call.
        System.gc();
    }

    @Override
    public City getCurrentCity() {
        // Returns null while no city pack is loaded. Otherwise it looks up the stored city id. If
        // that id is not in the pack, for example after the pack changed, it falls back to the
        // pack's first city.
        City city = null;
        CityPack pack = mCityPack;
        if (pack != null) {
            String currentCityId = mPreferences.getString("ru.ralvodex.myugra.preference.CURRENT_CITY_ID", cityIdDefault);
            city = pack.findCityById(currentCityId);
            if (city == null) {
                city = pack.getCityAt(0);
            }
        }
        return city;
    }

    @Override
    public void setCurrentCity(City city) {
        // Only the city id is stored, and city must not be null. commit writes synchronously, so
        // the next getCurrentCity call sees the new id.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("ru.ralvodex.myugra.preference.CURRENT_CITY_ID", city.id);
        editor.commit(); //for guaranteed write
    }
    // </editor-fold>

    @Override
    public OperationResult<CityPackVersionResponse> loadCityPackVersionResponse() {
        // Asks the server about the pack version without downloading the pack, and sends the
        // loaded pack's version. When no pack is in memory, it sends null instead. On any caught
        // failure resultObject stays unset and the client code or parser handling describes the
        // error.
        OperationResult<CityPackVersionResponse> operationResult = new OperationResult<CityPackVersionResponse>();
        // Held so the version check does not overlap a cache or network load of the pack.
        synchronized (LOCK_CITYPACK) {
            String response = null;
            try {
                CityPack cityPack = mCityPack;
                String currentVersion = cityPack != null ? mCityPack.version : null;
                String token = mAccessTokenSource.getAccessToken();
                response = mNetworkClient.retrieveCityPackVersionResponse(currentVersion, token);
                CityPackVersionResponse versionResponse = mCatalogParser.parseCityPackVersionResponse(response);
                operationResult.resultObject = versionResponse;

            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, response);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }

    @Override
    public CityPack loadCityPackFromCache() {
        synchronized (LOCK_CITYPACK) {
            try {
                // Reads the cached pack JSON and parses it. Whatever parseCityPackOrNull returns,
                // null included, replaces the in-memory pack. A missing file leaves the current
                // pack untouched, and so does a ParserException, which is swallowed.
                String jsonStr = mCacheManager.readCityPackJsonString();
                if (jsonStr != null) {
                    CityPack cityPack = mCatalogParser.parseCityPackOrNull(jsonStr);
                    setCityPack(cityPack);
                }
            } catch (ParserException ignored) {
            }
        }
        // Returns the field after the lock is released, so the value is whatever the volatile
        // field holds at that moment.
        return mCityPack;
    }

    @Override
    public OperationResult<CityPack> loadCityPackFromNetwork() {
        // Downloads the pack, sending the current version or null. The raw response is written to
        // the cache before the in-memory pack is swapped, so the next loadCityPackFromCache sees
        // the same pack.
        OperationResult<CityPack> operationResult = new OperationResult<CityPack>();
        synchronized (LOCK_CITYPACK) {
            String response = null;
            try {
                CityPack cityPack = mCityPack;
                String currentVersion = cityPack != null ? mCityPack.version : null;
                String token = mAccessTokenSource.getAccessToken();
                //download
                response = mNetworkClient.retrieveCityPack(currentVersion, token);
                //parse & control
                cityPack = mCatalogParser.parseCityPackOrNull(response);
                // When the parser returns null, the cache and memory are left as they were, and
                // the result carries a null pack with no client code set.
                if (cityPack != null) {
                    //save & change main cached object
                    mCacheManager.saveCityPackJsonString(response);
                    setCityPack(cityPack);
                }
                operationResult.resultObject = cityPack;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, response);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }
    //Get a single Card item from network by id
    @Override
    public OperationResult<Card> getCardFromNetworkById(String cardId) {
        // Fetches one card by id with no lock and no caching. An IOException from the client or
        // parser is reported through the same parser-error handling as a ParserException.
        OperationResult<Card> operationResult = new OperationResult<Card>();
        String jsonResult = null;
        try {
            String token = mAccessTokenSource.getAccessToken();
            jsonResult = mNetworkClient.retrieveCard(cardId, token);
            operationResult.resultObject = mCatalogParser.parseCard(jsonResult);
        } catch (ParserException | IOException e) {
            AppUtils.handleParserException(operationResult, mCatalogParser, jsonResult);
        } catch (NetworkUnavailableException e) {
            operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return operationResult;
    }
    //Get list of Cards by category id from cache
    @Override
    public List<Card> getCardsFromCategoryIdCache(String id) {
        // In-memory only, through a synchronized map. Returns null for a category that
        // getCardsFromCategoryId has not loaded yet.
        return mMapCardsCache.get(id);
    }
    //Get list of Cards by category id from network
    @Override
    public OperationResult<List<Card>> getCardsFromCategoryId(String id) {
        // No lock is taken here. Only the synchronized map guards the cache update.
        OperationResult<List<Card>> operationResult = new OperationResult<>();
        String jsonResult = null;
        try {
            String token = mAccessTokenSource.getAccessToken();
            jsonResult = mNetworkClient.retrieveCardsByCategoryId(id, token);
            // The parsed list is stored under the category id only after a successful parse, and
            // it may be null if the parser returns null. On any failure the previous map entry for
            // that id is kept.
            operationResult.resultObject = mCatalogParser.parseCards(jsonResult);
            //Save data to map
            mMapCardsCache.put(id, operationResult.resultObject);
        } catch (ParserException | IOException ex) {
            AppUtils.handleParserException(operationResult, mCatalogParser, jsonResult);
        } catch (NetworkUnavailableException e) {
            operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return operationResult;
    }
    //Get a list of featured Cards by tag and current city id
    @Override
    public OperationResult<List<Card>> getCardsFromNetworkByTag(String tag) {
        // Downloads every featured card for the current city and lets the parser keep those
        // matching tag. It needs a loaded city pack, because it reads getCurrentCity().id. Nothing
        // is cached.
        OperationResult<List<Card>> operationResult = new OperationResult<List<Card>>();
        String jsonResult = null;
        try {
            String token = mAccessTokenSource.getAccessToken();
            jsonResult = mNetworkClient.retrieveFeaturedCards(getCurrentCity().id, token);
            operationResult.resultObject = mCatalogParser.parseCardByTag(tag, jsonResult);
        } catch (ParserException | IOException e) {
            AppUtils.handleParserException(operationResult, mCatalogParser, jsonResult);
        } catch (NetworkUnavailableException e) {
            operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return operationResult;
    }
    //Get a single featured Card by tag and current city id
    @Override
    public OperationResult<Card> getCardFromNetworkByTag(String tag) {
        // Same request as getCardsFromNetworkByTag, but it returns only the first matching card,
        // or null when the list is null or empty.
        OperationResult<Card> operationResult = new OperationResult<>();
        String jsonResult = null;
        try {
            String token = mAccessTokenSource.getAccessToken();
            jsonResult = mNetworkClient.retrieveFeaturedCards(getCurrentCity().id, token);
            List<Card> cards = mCatalogParser.parseCardByTag(tag, jsonResult);
            operationResult.resultObject = cards != null && cards.size() > 0? cards.get(0) : null;
            //Save result to cache
            if(cards != null) {
                mCacheManager.saveJsonToFile(jsonResult, tag);
            }
        } catch (ParserException | IOException e) {
            AppUtils.handleParserException(operationResult, mCatalogParser, jsonResult);
        } catch (NetworkUnavailableException e) {
            operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return operationResult;
    }

    @Override
    public PictureOfTheDay getPictureOfTheDay() {
        return mPicture;
    }

    protected void setCurrentPictureOfTheDay(PictureOfTheDay picture) {
        mPicture = picture;
        System.gc();
    }

    @Override
    public PictureOfTheDay loadPictureOfTheDayFromCache() {
        // Starts from the in-memory picture. If a cached string exists, its parsed result replaces
        // both the return value and the field, null included. If nothing is cached, or parsing
        // throws, the in-memory picture is returned unchanged.
        PictureOfTheDay picture = mPicture;
        synchronized (LOCK_PICTURE) {
            try {
                String jsonStr = mCacheManager.readPictureOfTheDayJsonString();
                if (jsonStr != null) {
                    picture = mCatalogParser.parsePictureOfTheDay(jsonStr);
                    setCurrentPictureOfTheDay(picture);
                }
            } catch (ParserException ignored) {
            }
            return picture;
        }
    }

    @Override
    public OperationResult<PictureOfTheDay> loadPictureOfTheDayFromNetwork() {
        // Same flow as the city pack network load. The cache is written only for a non-null parse,
        // then the in-memory picture is swapped.
        OperationResult<PictureOfTheDay> operationResult = new OperationResult<PictureOfTheDay>();
        synchronized (LOCK_PICTURE) {
            String jsonStr = null;
            try {
                String token = mAccessTokenSource.getAccessToken();
                //download
                jsonStr = mNetworkClient.retrievePictureOfTheDay(token);
                PictureOfTheDay picture = mCatalogParser.parsePictureOfTheDay(jsonStr);
                if (picture != null) {
                    mCacheManager.savePictureOfTheDayJsonString(jsonStr);
                    setCurrentPictureOfTheDay(picture);
                }
                operationResult.resultObject = picture;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, jsonStr);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }

    // <editor-fold desc="weather methods region">
    @Override
    public List<WeatherDayInfo> getWeatherInfoList() {
        return mWeatherForecast;
    }

    protected void setWeatherInfoList(List<WeatherDayInfo> weatherForecast) {
        this.mWeatherForecast = weatherForecast;
        System.gc();
    }

    @Override
    public OperationResult<List<WeatherDayInfo>> loadWeatherInfoListFromNetwork() {
        // Takes no access token: the forecast is requested for the current city object, which must
        // have a geoPoint.
        OperationResult<List<WeatherDayInfo>> operationResult = new OperationResult<List<WeatherDayInfo>>();
        synchronized (LOCK_WEATHER) {
            String respond = null;
            try {
                City city = getCurrentCity();
                // Defaults to the current forecast. If there is no current city or it lacks a
                // geoPoint, nothing is downloaded and the existing list is set back and returned.
                // Before any city pack is loaded, that is the empty list created in the
                // constructor.
                List<WeatherDayInfo> weatherInfo = mWeatherForecast;
                if (city != null && city.geoPoint != null) {
                    //download
                    respond = mNetworkClient.retrieveWeatherForecast(city);
                    weatherInfo = mCatalogParser.parseWeatherDaysListInfo(respond);
                }
                // A null parse result keeps the previous forecast in memory, but the result still
                // reports null.
                if (weatherInfo != null) {
                    setWeatherInfoList(weatherInfo);
                }
                operationResult.resultObject = weatherInfo;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, respond);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }
    // </editor-fold>

    // <editor-fold desc="cards and categories methods region">
    @Override
    public OperationResult<List<Card>> loadCardsFromNetwork(int skip, String categoryId) {
        // Downloads a page of cards for a category, starting skip items in. On success it returns
        // early from inside the try. Network errors also return early with their client code.
        OperationResult<List<Card>> operationResult = new OperationResult<List<Card>>();
        synchronized (LOCK_CARDS) {
            String respond = null;
            try {
                String token = mAccessTokenSource.getAccessToken();
                //download
                respond = mNetworkClient.retrieveCards(skip, categoryId, token);
                //parse & control
                List<Card> list = mCatalogParser.parseCards(respond);
                if (list != null) {
                    // The file key is the bare category id, which getCachedCards reads. Other
                    // methods store files under a tag, "magazines", "reports" plus a city id, or a
                    // publication type plus a city id.
                    mCacheManager.saveJsonToFile(respond, categoryId);
                }
                operationResult.resultObject = list;
                return operationResult;
            } catch (ParserException ignored) {
            } catch (IOException exception) {

            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
                return operationResult;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
                return operationResult;
            }
            // Reached only when a ParserException or IOException was caught, because every other
            // path has already returned.
            AppUtils.handleParserException(operationResult, mCatalogParser, respond);
            return operationResult;
        }
    }

    @Override
    public List<Card> getCachedCards(String categoryId) {
        // Starts as an empty list, so a missing file or a caught exception yields an empty list. A
        // successful read returns whatever parseCards gives, which may be null.
        List<Card> list = new ArrayList<Card>();
        synchronized (LOCK_CARDS) {
            try {
                String jsonStr = mCacheManager.readJsonFromFile(categoryId);
                if (jsonStr != null) {
                    list = mCatalogParser.parseCards(jsonStr);
                }
            } catch (ParserException | IOException exception) {
                exception.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public Card getCachedFeaturedCard(String tag) {
        // Reads the featured-cards file saved by getCardFromNetworkByTag under the tag and parses
        // it again filtered by that tag. It returns the first card, or null when no file, parse
        // result or match is available.
        List<Card> list = new ArrayList<Card>();
        synchronized (LOCK_CARDS) {
            try {
                String jsonStr = mCacheManager.readJsonFromFile(tag);
                if (jsonStr != null) {
                    list = mCatalogParser.parseCardByTag(tag, jsonStr);
                }
            } catch (ParserException | IOException exception) {
                exception.printStackTrace();
            }
        }
        return list != null && list.size() > 0? list.get(0) : null;
    }
    // </editor-fold>

    // <editor-fold desc="publications methods region">
    protected void setPublicationListForType(PublicationList list, Publication.Type type, String cityId) {
        // The previous list may come from memory or from disk through
        // getCachedPublicationListByType, which takes LOCK_CARDS. Callers already holding that
        // lock can re-enter it because Java monitors are reentrant. The new list replaces the
        // stored one unless an old list exists and reports through noNeedUpdateTo that no update
        // is needed.
        PublicationList old = getCachedPublicationListByType(type, cityId);
        if (old == null || !old.noNeedUpdateTo(list)) {
            mSmallPublications.put(type, list);
        }
        System.gc();
    }

    @Override
    public PublicationList getCachedPublicationListByType(Publication.Type type, String cityId) {
        // The memory entry is used only if it belongs to the requested city. Otherwise the file
        // named by the type's string form followed by the city id is parsed and returned. That
        // disk result is not put back into the memory map.
        PublicationList publicationList = mSmallPublications.get(type);
        if (publicationList == null || !publicationList.cityId.equals(cityId)) {
            synchronized (LOCK_CARDS) {
                try {
                    String jsonStr = mCacheManager.readJsonFromFile((type + cityId));
                    if (jsonStr != null) {
                        publicationList = mCatalogParser.parsePublicationsList(jsonStr);
                    }
                } catch (ParserException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return publicationList;
    }

    @Override
    public OperationResult<PublicationList> loadPublicationListFromNetworkByType(Publication.Type type,
                                                                                 String cityId, int skipCount) {
        // The publication type, skip count and city id go to the client, with 0 in the position
        // where the events loader passes a year.
        OperationResult<PublicationList> operationResult = new OperationResult<PublicationList>();
        synchronized (LOCK_CARDS) {
            String respond = null;
            try {
                String token = mAccessTokenSource.getAccessToken();
                //download
                respond = mNetworkClient.retrievePublicationsWithParams(type, skipCount,
                        0, token, cityId);
                //parse
                PublicationList publicationList = mCatalogParser.parsePublicationsList(respond);
                if (publicationList != null) {
                    // Stamped before caching because the parsed list is not assumed to carry the
                    // city, and getCachedPublicationListByType compares cityId to decide whether
                    // the memory entry matches.
                    publicationList.cityId = cityId;
                    //cache
                    mCacheManager.saveJsonToFile(respond, (type + cityId));
                    setPublicationListForType(publicationList, type, cityId);
                }
                operationResult.resultObject = publicationList;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, respond);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }
    // </editor-fold>

    // <editor-fold desc="full publication methods region">
    protected void setFullPublication(Publication publication) {
        // Entries are keyed by publication id, so reloading the same id replaces the earlier
        // object. The publication must not be null, since its id is read.
        mFullPublications.put(publication.id, publication);
        System.gc();
    }

    @Override
    public Publication getCachedFullPublicationById(String id) {
        return mFullPublications.get(id);
    }

    @Override
    public OperationResult<Publication> loadFullPublicationFromNetworkById(String id) {
        // Downloads one full publication by id and keeps it only in memory. Nothing is written to
        // the cache manager.
        OperationResult<Publication> operationResult = new OperationResult<Publication>();
        synchronized (LOCK_CARDS) {
            String respond = null;
            try {
                String token = mAccessTokenSource.getAccessToken();
                //download
                respond = mNetworkClient.retrievePublicationForId(id, token);
                //parse
                Publication publication = mCatalogParser.parsePublication(respond);
                if (publication != null) {
                    setFullPublication(publication);
                }
                operationResult.resultObject = publication;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, respond);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }
    // </editor-fold>

    // <editor-fold desc="events methods region">
    protected void setEventsListForYear(PublicationList list, int year) {
        // SparseArray keyed by year, so each year holds at most one list and a later load for the
        // same year replaces it.
        mSmallEvents.put(year, list);
        System.gc();
    }

    @Override
    public PublicationList getEventsListByYear(int year) {
        return mSmallEvents.get(year);
    }

    @Override
    public OperationResult<PublicationList> loadEventsListFromNetworkByYear(int year) {
        // Requests events of one year with skip 0 and a null city id, so only the first page, not
        // filtered by city, is loaded. The result is kept in memory only.
        OperationResult<PublicationList> operationResult = new OperationResult<PublicationList>();
        synchronized (LOCK_CARDS) {
            String respond = null;
            try {
                String token = mAccessTokenSource.getAccessToken();
                //download
                respond = mNetworkClient.retrievePublicationsWithParams(
                        Publication.Type.EVENT, 0, year, token, null);
                PublicationList events = mCatalogParser.parsePublicationsList(respond);
                if (events != null) {
                    setEventsListForYear(events, year);
                }
                operationResult.resultObject = events;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, respond);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }
    // </editor-fold>

    // <editor-fold desc="magazines methods region">
    protected void setMagazineList(List<MagazineIssue> list) {
        // Replaces the in-memory magazine list. getCachedMagazineList does not read this field.
        mSmallMagazines = list;
        System.gc();
    }

    @Override
    public List<MagazineIssue> getCachedMagazineList() {
        // Reads and parses the "magazines" file on every call instead of using the in-memory list.
        // It returns null when there is no file or the parse fails, in which case the stack trace
        // is printed.
        List<MagazineIssue> list = null;
        synchronized (LOCK_CARDS) {
            try {
                String jsonStr = mCacheManager.readJsonFromFile("magazines");
                if (jsonStr != null) {
                    list = mCatalogParser.parseMagazineIssuesList(jsonStr);
                }
            } catch (ParserException exception) {
                exception.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public OperationResult<List<MagazineIssue>> loadMagazinesFromNetwork() {
        // On a non-null parse the raw response is saved under "magazines" before the in-memory
        // list is replaced, so the next getCachedMagazineList returns the same issues.
        OperationResult<List<MagazineIssue>> operationResult = new OperationResult<List<MagazineIssue>>();
        synchronized (LOCK_CARDS) {
            String respond = null;
            try {
                String token = mAccessTokenSource.getAccessToken();
                respond = mNetworkClient.retrieveMagazines(token);
                List<MagazineIssue> list = mCatalogParser.parseMagazineIssuesList(respond);
                if (list != null) {
                    mCacheManager.saveJsonToFile(respond, "magazines");
                    setMagazineList(list);
                }
                operationResult.resultObject = list;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, respond);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }
    // </editor-fold>

    // <editor-fold desc="full magazine methods region">
    protected void setFullMagazine(MagazineIssue magazineIssue) {
        // Keyed by issue id, so a repeated load replaces the earlier entry. The issue must not be
        // null.
        mFullMagazines.put(magazineIssue.id, magazineIssue);
        System.gc();
    }

    @Override
    public MagazineIssue getCachedFullMagazineById(String id) {
        return mFullMagazines.get(id);
    }

    @Override
    public OperationResult<MagazineIssue> loadFullMagazineFromNetworkById(String id) {
        // Downloads one full magazine issue by id and keeps it in memory only.
        OperationResult<MagazineIssue> operationResult = new OperationResult<MagazineIssue>();
        synchronized (LOCK_CARDS) {
            String respond = null;
            try {
                String token = mAccessTokenSource.getAccessToken();
                //download
                respond = mNetworkClient.retrieveMagazineForId(id, token);
                //parse
                MagazineIssue magazineIssue = mCatalogParser.parseMagazineIssue(respond);
                if (magazineIssue != null) {
                    setFullMagazine(magazineIssue);
                }
                operationResult.resultObject = magazineIssue;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, respond);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }
    // </editor-fold>

    // <editor-fold desc="photoreport methods region">
    protected void setPhotoReportList(List<PhotoReport> list) {
        // Replaces the in-memory report list, which getCachedPhotoReportList does not read.
        mSmallPhotoReports = list;
        System.gc();
    }

    @Override
    public List<PhotoReport> getCachedPhotoReportList() {
        // The file key is "reports" followed by the current city id, so each city has its own
        // cached list. A loaded city pack is required, because getCurrentCity().id is read. It
        // returns null when there is no file or the parse fails.
        List<PhotoReport> list = null;
        synchronized (LOCK_CARDS) {
            try {
                String cityId = getCurrentCity().id;
                String jsonStr = mCacheManager.readJsonFromFile("reports" + cityId);
                if (jsonStr != null) {
                    list = mCatalogParser.parsePhotoReportsList(jsonStr);
                }
            } catch (ParserException exception) {
                exception.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public OperationResult<List<PhotoReport>> loadPhotoReportListFromNetwork() {
        // Requests reports for the current city and, on a non-null parse, saves them under the
        // same per-city key that getCachedPhotoReportList reads.
        OperationResult<List<PhotoReport>> operationResult = new OperationResult<List<PhotoReport>>();
        synchronized (LOCK_CARDS) {
            String respond = null;
            try {
                String token = mAccessTokenSource.getAccessToken();
                respond = mNetworkClient.retrievePhotoReports(token, getCurrentCity().id);
                List<PhotoReport> list = mCatalogParser.parsePhotoReportsList(respond);
                if (list != null) {
                    String cityId = getCurrentCity().id;
                    mCacheManager.saveJsonToFile(respond, "reports" + cityId);
                    setPhotoReportList(list);
                }
                operationResult.resultObject = list;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, respond);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }
    // </editor-fold>

    // <editor-fold desc="full photoreport methods region">
    protected void setFullPhotoReport(PhotoReport report) {
        // Keyed by report id, so a repeated load replaces the earlier entry. The report must not
        // be null.
        mFullPhotoReports.put(report.id, report);
        System.gc();
    }

    @Override
    public PhotoReport getCachedFullPhotoReportById(String id) {
        return mFullPhotoReports.get(id);
    }

    @Override
    public OperationResult<PhotoReport> loadFullPhotoReportFromNetworkById(String id) {
        // Downloads one full photo report by id and keeps it in memory only. A null parse leaves
        // the map unchanged and is returned as the result.
        OperationResult<PhotoReport> operationResult = new OperationResult<PhotoReport>();
        synchronized (LOCK_CARDS) {
            String respond = null;
            try {
                String token = mAccessTokenSource.getAccessToken();
                //download
                respond = mNetworkClient.retrievePhotoReportForId(id, token);
                //parse
                PhotoReport report = mCatalogParser.parsePhotoReport(respond);
                if (report != null) {
                    setFullPhotoReport(report);
                }
                operationResult.resultObject = report;
            } catch (ParserException e) {
                AppUtils.handleParserException(operationResult, mCatalogParser, respond);
            } catch (NetworkUnavailableException e) {
                operationResult.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
            } catch (LowConnectionException e) {
                operationResult.clientCode = ClientCodes.CODE_LOW_CONNECTION;
            }
            return operationResult;
        }
    }
    // </editor-fold>
}
