/*
 * Keeps a local copy of the realty catalog, the user's own realty applications and the city list
 * in step with the server. Each network method fetches a response through the network client,
 * parses it with the catalog parser, writes the result into a DAO from the factory, and returns an
 * OperationResult. That result carries either data or a server code, or a client code when the
 * request failed. The cache methods read the same DAOs back without touching the network. The
 * async variants run the matching blocking method on a thread pool and post start and finish
 * events to listeners on the main thread. The catalog revision is kept in SharedPreferences
 * between calls, and a static lock serialises part of the DAO access.
 */
package ru.ralvodex.myugra.realty;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.GeoPoint;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealEstateInfoGroup;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.entities.RealtyHistory;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.realty.db.IRealtyDao;
import ru.ralvodex.myugra.realty.db.IRealtyDaoFactory;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;

public class DefaultRealtyManager implements IRealtyManager {

    /**
     * Static, so one monitor is shared by every instance in the process; the empty array is never
     * read and only serves as the lock object.
     */
    private static final Object[] DB_LOCK = new Object[0];

    private final ICatalogParser mCatalogParser;
    private final IRealtyDaoFactory mRealtyDaoFactory;
    private final IRealtyNetworkClient mNetworkClient;
    private final IAccessTokenSource mAccessTokenSource;
    private final SharedPreferences mPreferences;

    /**
     * A cached pool gives each async call a new or reused thread, so several add, update or delete
     * jobs can run at once and finish in any order.
     */
    private final Executor mExecutor;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever worker thread
     * triggered them.
     */
    private final Handler mUiHandler;

    /**
     * Iterated only inside runnables posted to mUiHandler, so notifications run on the main
     * thread.
     */
    private final List<IRealtyManager.OnOperationListener> mOnOperationListeners;


    public DefaultRealtyManager(ICatalogParser catalogParser, IRealtyDaoFactory realtyDaoFactory,
                                IRealtyNetworkClient networkClient, SharedPreferences preferences,
                                IAccessTokenSource accessTokenSource) {
        mCatalogParser = catalogParser;
        mRealtyDaoFactory = realtyDaoFactory;
        mNetworkClient = networkClient;
        mPreferences = preferences;
        mAccessTokenSource = accessTokenSource;
        mExecutor = Executors.newCachedThreadPool();
        mUiHandler = new Handler(Looper.getMainLooper());
        mOnOperationListeners = new ArrayList<>();
    }


    @Override
    public OperationResult<List<RealEstateInfo>> getRealtyCatalogFromNetwork(RealtyFilter filter) {
        OperationResult<List<RealEstateInfo>> result = new OperationResult<>();

        String responseString = null;
        try {
            // Defaults to 0 when no sync has been stored yet.
            long revision = mPreferences.getLong("ru.ralvodex.myugra.preference.REALTY_CATALOG_REVISION", 0);
            String accessToken = mAccessTokenSource.getAccessToken();
            RealtyHistory history = null;
            // Refreshing db. Faster method if possible.
            if (mRealtyDaoFactory.getRealtiesDao().hasRealties()) {
                // A delta is requested only when the DAO already holds realties, because a delta
                // needs a base to apply to.
                responseString = mNetworkClient.getRealtyHistory(revision, accessToken);
                history = mCatalogParser.parseRealtyHistory(responseString);
            }
            // A null history means the DAO was empty and no delta was fetched. For example, on a
            // first run with revision 0 and an empty table, execution goes straight to the full
            // catalog. The full catalog response is parsed with parseRealtyHistory too, so it must
            // have the same shape, and only its active realties are kept.
            if (history == null || history.fullUpdateDb) {
                responseString = mNetworkClient.getRealtyCatalog(accessToken);
                history = mCatalogParser.parseRealtyHistory(responseString);
                mRealtyDaoFactory.getRealtiesDao().clearAndInsertRealEstateInfos(history.copyActiveRealties());
            } else {
                // Changed active realties and the ids of deleted ones go to the DAO together in
                // one batchUpdate.
                List<RealEstateInfo> activeInfos = history.copyActiveRealties();
                List<String> infoIdsToDelete = history.copyDeletedRealtyIds();
                mRealtyDaoFactory.getRealtiesDao().batchUpdate(activeInfos, infoIdsToDelete);
            }
            // Saved only after the DAO write returned. If an exception occurs before this point,
            // the old revision stays, and the next call asks for the same delta again. commit()
            // writes synchronously and blocks this thread until the write is done.
            mPreferences.edit().putLong("ru.ralvodex.myugra.preference.REALTY_CATALOG_REVISION", history.revision)
                    .commit();
            // The returned list is read back from the whole table with the filter applied. It is
            // not just the delta received.
            result.resultObject = getRealtyCatalogFromCache(filter);
        } catch (ParserException e) {
            // responseString holds the last body fetched, which is the one whose parse failed.
            AppUtils.handleParserException(result, mCatalogParser, responseString);
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }


    @Override
    public List<RealEstateInfo> getRealtyCatalogFromCache(RealtyFilter filter) {
        // Passes the filter unchanged to the realties DAO, which does the filtering.
        return mRealtyDaoFactory.getRealtiesDao().getRealEstateInfos(filter);
    }


    @Override
    public OperationResult<RealEstateInfo> getRealtyById(String realtyId) {
        OperationResult<RealEstateInfo> result = new OperationResult<>();

        String responseString = null;
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            responseString = mNetworkClient.getRealty(realtyId, accessToken);
            RealEstateInfo realty = mCatalogParser.parseRealEstateInfo(responseString);
            addGeoPointFromGoogle(realty, accessToken);
            result.resultObject = realty;
        } catch (ParserException e) {
            AppUtils.handleParserException(result, mCatalogParser, responseString);
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }


    /**
     * Leaves a valid existing point alone. Otherwise geoPoint ends up as either the looked-up
     * point or null, so it never keeps the original invalid value.
     */
    private void addGeoPointFromGoogle(RealEstateInfo realty, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        if (realty.hasGeoPoint() && realty.geoPoint.isValid()) {
            return;
        }

        if (!realty.hasAddress()) {
            realty.geoPoint = null;
        } else {
            GeoPoint googleGeoPoint = getGeoPointFromGoogle(realty.city, realty.address, accessToken);
            if (googleGeoPoint != null) {
                realty.geoPoint = googleGeoPoint;
            } else {
                realty.geoPoint = null;
            }
        }
    }


    /**
     * Chains four dependent requests: city list, then the place prediction for city name and
     * address, then the place id, then the coordinates. A parse failure at any stage returns null.
     * Network exceptions propagate to the caller.
     */
    private GeoPoint getGeoPointFromGoogle(String cityId, String address, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        try {
            // The city list is requested from the network on every lookup; the cached cities are
            // not used.
            String citiesRespond = mNetworkClient.getCitiesList(accessToken);
            List<RealtyCity> cities = mCatalogParser.parseRealtyCitiesList(citiesRespond);
            // May be null when the id is not in the list, and it is still passed on to the
            // prediction request.
            String cityName = getCurrentCityNameFromId(cities, cityId);

            Debug.logMessage(this, "Cityname: " + cityName);

            String prediction = mNetworkClient.getGoogleMapsPredictionFromAddress(cityName, address);
            Debug.logMessage(this, "Prediction: " + prediction);

            String placeId = mCatalogParser.parseGoogleMapsPlaceId(prediction);
            Debug.logMessage(this, "PlaceId: " + placeId);

            String coordinates = mNetworkClient.getGoogleMapsCoordinatesFromPlaceId(placeId);
            Debug.logMessage(this, "Coordinates: " + coordinates);

            return mCatalogParser.parseGoogleMapsGeoPoint(coordinates);
        } catch (ParserException e) {
            Debug.logMessage(this, "Didn't find anything from Google Maps.");
        }

        return null;
    }


    /**
     * Linear scan that returns the first matching city's name, or null when no id matches or
     * currentCityId is null.
     */
    private String getCurrentCityNameFromId(List<RealtyCity> cities, String currentCityId) {
        String cityName = null;
        for (RealtyCity city : cities) {
            if (city.id.equals(currentCityId)) {
                cityName = city.name;
                break;
            }
        }
        return cityName;
    }


    @Override
    public List<String> getRealtyCatalogSuggestions(RealtyFilter filter) {
        // Suggestions come straight from the realties DAO for the given filter.
        return mRealtyDaoFactory.getRealtiesDao().getRealEstateInfoSuggestions(filter);
    }

    @Override
    public OperationResult<List<RealEstateInfoGroup>> getMyRealtyApplicationsFromNetwork() {
        OperationResult<List<RealEstateInfoGroup>> result = new OperationResult<>();

        String responseString = null;
        try {
            String accessToken = mAccessTokenSource.getAccessToken();

            responseString = mNetworkClient.getMyRealtyApplications(accessToken);
            List<RealEstateInfo> estateList = mCatalogParser.parseRealEstateListInfo(responseString);
            refreshRealEstateInfoList(mRealtyDaoFactory.getApplicationsDao(), estateList);
            result.resultObject = getMyRealtyApplicationsFromCache();
        } catch (ParserException e) {
            AppUtils.handleParserException(result, mCatalogParser, responseString);
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }


    @Override
    public List<RealEstateInfoGroup> getMyRealtyApplicationsFromCache() {
        List<RealEstateInfo> estateList;
        // Reads with a null filter, under DB_LOCK.
        synchronized (DB_LOCK) {
            estateList = mRealtyDaoFactory.getApplicationsDao().getRealEstateInfos(null);
        }
        return RealtyUtils.createRealEstateInfoGroupList(estateList);
    }


    /**
     * Deletes every stored id that is absent from the network list and passes the whole network
     * list to batchUpdate. For example, stored {a, b} and network {b, c} give batchUpdate([b, c],
     * [a]). The read and the write take the lock separately, so another thread's write can fall
     * between them.
     */
    private static void refreshRealEstateInfoList(IRealtyDao realtyDao, List<RealEstateInfo> networkList) {
        List<RealEstateInfo> daoList;
        synchronized (DB_LOCK) {
            daoList = realtyDao.getRealEstateInfos(null);
        }
        Map<String, RealEstateInfo> networkRealtiesMap = createMapFromList(networkList);
        List<String> infoIdsToDelete = new ArrayList<>();
        for (RealEstateInfo daoInfo : daoList) {
            if (!networkRealtiesMap.containsKey(daoInfo.id)) {
                infoIdsToDelete.add(daoInfo.id);
            }
        }
        synchronized (DB_LOCK) {
            realtyDao.batchUpdate(networkList, infoIdsToDelete);
        }
    }


    /**
     * When two entries share an id, the later one wins. The caller only checks the keys.
     */
    private static Map<String, RealEstateInfo> createMapFromList(List<RealEstateInfo> list) {
        Map<String, RealEstateInfo> map = new HashMap<>();
        for (RealEstateInfo info : list) {
            map.put(info.id, info);
        }
        return map;
    }


    @Override
    public RealEstateInfo getMyRealtyApplicationFromCacheById(String realtyId) {
        // Looks up a single application by id under DB_LOCK.
        synchronized (DB_LOCK) {
            return mRealtyDaoFactory.getApplicationsDao().getRealEstateInfoById(realtyId);
        }
    }


    @Override
    public OperationResult<Boolean> addRealtyApplication(RealEstateInfo realtyApplication,
                                                         List<Uri> imageUris) {
        OperationResult<Boolean> result = new OperationResult<>();

        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            String responseString = mNetworkClient.addRealtyApplication(realtyApplication,
                    imageUris, accessToken);
            result.serverCode = mCatalogParser.parseServerCode(responseString);
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }

        return result;
    }


    @Override
    public void addRealtyApplicationAsync(final RealEstateInfo realtyApplication,
                                          final List<Uri> imageUris) {
        class AddRealty implements Runnable {
            @Override public void run() {
                notifyOperationStart(IRealtyManager.OPERATION_ADD, realtyApplication);
                OperationResult<Boolean> result = addRealtyApplication(realtyApplication, imageUris);
                notifyOperationFinish(IRealtyManager.OPERATION_ADD, realtyApplication, result);
            }
        }
        mExecutor.execute(new AddRealty());
    }


    @Override
    public OperationResult<Boolean> updateRealtyApplication(RealEstateInfo realtyApplication,
                                                            List<Uri> addImages,
                                                            List<ImageDescriptor> deleteImages) {
        OperationResult<Boolean> result = new OperationResult<>();

        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            String responseString = mNetworkClient.
                    updateRealtyApplication(realtyApplication, addImages, deleteImages, accessToken);
            result.serverCode = mCatalogParser.parseServerCode(responseString);
            // The local copy is written only after the server confirms CODE_OK, so a failed or
            // rejected update leaves the cache as it was.
            if (result.serverCode == ServerCodes.CODE_OK) {
                addOrUpdateRealtyApplicationLocal(realtyApplication);
            }
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }

        return result;
    }


    @Override
    public void updateRealtyApplicationAsync(final RealEstateInfo realtyApplication,
                                             final List<Uri> addImages,
                                             final List<ImageDescriptor> deleteImages) {
        class UpdateRealty implements Runnable {
            @Override public void run() {
                notifyOperationStart(IRealtyManager.OPERATION_UPDATE, realtyApplication);
                // Runs the blocking update on the pool thread; only the two notifications go to
                // the main thread.
                OperationResult<Boolean> result = updateRealtyApplication(realtyApplication, addImages, deleteImages);
                notifyOperationFinish(IRealtyManager.OPERATION_UPDATE, realtyApplication, result);
            }
        }
        mExecutor.execute(new UpdateRealty());
    }


    @Override
    public OperationResult<Boolean> deleteRealtyApplication(String realtyApplicationId) {
        OperationResult<Boolean> result = new OperationResult<>();

        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            String responseString = mNetworkClient.deleteRealtyApplication(realtyApplicationId, accessToken);
            result.serverCode = mCatalogParser.parseServerCode(responseString);
            // The local row is removed only on CODE_OK, so a failed delete keeps the application
            // in the cache.
            if (result.serverCode == ServerCodes.CODE_OK) {
                deleteRealtyApplicationLocal(realtyApplicationId);
            }
        } catch (ParserException e) {
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }

        return result;
    }


    @Override
    public void deleteRealtyApplicationAsync(final String realtyApplicationId) {
        class DeleteRealty implements Runnable {
            @Override public void run() {
                // Only the id is known here, so listeners get a null realty for delete events.
                notifyOperationStart(IRealtyManager.OPERATION_DELETE, null);
                OperationResult<Boolean> result = deleteRealtyApplication(realtyApplicationId);
                notifyOperationFinish(IRealtyManager.OPERATION_DELETE, null, result);
            }
        }
        mExecutor.execute(new DeleteRealty());
    }


    @Override
    public void addOrUpdateRealtyApplicationLocal(RealEstateInfo realtyApplication) {
        IRealtyDao realtyDao = mRealtyDaoFactory.getApplicationsDao();
        realtyDao.insertOrReplaceRealEstateInfo(realtyApplication);
    }


    @Override
    public void deleteRealtyApplicationLocal(String realtyApplicationId) {
        IRealtyDao realtyDao = mRealtyDaoFactory.getApplicationsDao();
        // Removes the application with this id from the applications DAO only.
        realtyDao.deleteRealEstateInfo(realtyApplicationId);
    }


    @Override
    public OperationResult<List<RealtyCity>> getRealtyCitiesFromNetwork() {
        OperationResult<List<RealtyCity>> result = new OperationResult<>();

        String responseString = null;
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            responseString = mNetworkClient.getCitiesList(accessToken);
            List<RealtyCity> cities = mCatalogParser.parseRealtyCitiesList(responseString);
            refreshRealtyDaoWithCities(mRealtyDaoFactory.getRealtiesDao(), cities);
            refreshRealtyDaoWithCities(mRealtyDaoFactory.getApplicationsDao(), cities);
            result.resultObject = getRealtyCitiesFromCache();
        } catch (ParserException e) {
            AppUtils.handleParserException(result, mCatalogParser, responseString);
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }


    /**
     * Insert-only merge. Cities that disappeared from the server stay, and existing ids are not
     * rewritten even if their name changed. For example, old {1, 2} and fresh {2, 3} insert only
     * 3. The contains check scans the list, so each lookup costs time linear in the old list's
     * length.
     */
    private static void refreshRealtyDaoWithCities(IRealtyDao realtyDao, List<RealtyCity> freshList) {
        List<RealtyCity> oldList;
        synchronized (DB_LOCK) {
            oldList = realtyDao.getRealtyCities();
        }

        List<String> oldCityIdList = new ArrayList<>();
        for (RealtyCity city : oldList) {
            oldCityIdList.add(city.id);
        }

        for (RealtyCity city : freshList) {
            if (!oldCityIdList.contains(city.id)) {
                // The lock is taken per insert, not once around the whole loop.
                synchronized (DB_LOCK) {
                    realtyDao.insertRealtyCity(city);
                }
            }
        }
    }


    @Override
    public List<RealtyCity> getRealtyCitiesFromCache() {
        synchronized (DB_LOCK) {
            // Cities are read from the realties DAO under DB_LOCK.
            return mRealtyDaoFactory.getRealtiesDao().getRealtyCities();
        }
    }


    @Override
    public void registerOnOperationListener(IRealtyManager.OnOperationListener listener) {
        // Duplicates are allowed, so a listener registered twice is notified twice.
        mOnOperationListeners.add(listener);
    }


    @Override
    public void unregisterOnOperationListener(IRealtyManager.OnOperationListener listener) {
        // Removes only the first matching entry.
        mOnOperationListeners.remove(listener);
    }


    /**
     * Posts instead of calling directly, so listeners run later on the main thread, after this
     * method has returned.
     */
    private void notifyOperationStart(final int operation, final RealEstateInfo realty) {
        class OperationStart implements Runnable {
            @Override public void run() {
                for (IRealtyManager.OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationStart(DefaultRealtyManager.this, operation, realty);
                }
            }
        }
        mUiHandler.post(new OperationStart());
    }


    /**
     * The same result object is handed to every listener, so a change made by one listener is
     * visible to the ones after it.
     */
    private void notifyOperationFinish(final int operation, final RealEstateInfo realty,
                                       final OperationResult<Boolean> result) {
        class OperationFinish implements Runnable {
            @Override public void run() {
                for (IRealtyManager.OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationFinish(DefaultRealtyManager.this, operation, realty, result);
                }
            }
        }
        mUiHandler.post(new OperationFinish());
    }
}
