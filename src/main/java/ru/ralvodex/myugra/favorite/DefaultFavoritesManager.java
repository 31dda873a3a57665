/*
 * Keeps favorite cards, publications, photo reports, magazine issues and realty ids in a local
 * store reached through mFavoritesDao, and sends queued changes to the server. Every DAO call runs
 * inside a synchronized block on one static monitor. The Async variants run the plain method on a
 * cached thread pool and post start and finish callbacks to the main thread through mUiHandler.
 * pushOperations walks the DAO's FavoriteLog entries in order and deletes each one the server
 * accepts. The login and refresh callbacks wipe the local store and refill it from the UserInfo,
 * and the logout callback only wipes it.
 */
package ru.ralvodex.myugra.favorite;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.FavoriteLog;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.favorite.db.IFavoritesDao;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.profile.IUserInfoManager;

public final class DefaultFavoritesManager implements IFavoritesManager {

    /**
     * Static, so every instance shares this one monitor and their DAO calls are serialized
     * together; the empty array serves only as a lock object.
     */
    private static final Object[] FAVORITES_DB_LOCK = new Object[0];

    private final ICatalogParser mCatalogParser;

    private final IFavoritesDao mFavoritesDao;
    private final IFavoritesNetworkClient mNetworkClient;
    private final IAccessTokenSource mAccessTokenSource;

    /**
     * Cached pool: each submitted task runs on an idle or new thread, so two async calls made back
     * to back may run at the same time and finish in either order; the DB lock only keeps them
     * from overlapping inside the DAO.
     */
    private final Executor mExecutor;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever pool thread
     * raised them.
     */
    private final Handler mUiHandler;
    /**
     * Iterated only inside runnables posted to the main thread.
     */
    private final List<OnOperationListener> mOnOperationListeners;

    public DefaultFavoritesManager(ICatalogParser catalogParser, IFavoritesDao favoritesDao,
                                   IFavoritesNetworkClient networkClient, IAccessTokenSource accessTokenSource) {
        mCatalogParser = catalogParser;
        mFavoritesDao = favoritesDao;
        mNetworkClient = networkClient;
        mAccessTokenSource = accessTokenSource;
        mExecutor = Executors.newCachedThreadPool();
        mUiHandler = new Handler(Looper.getMainLooper());
        mOnOperationListeners = new ArrayList<OnOperationListener>();
    }

    @Override
    public List<Card> getCards() {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.getCards();
        }
    }

    @Override
    public void addCard(Card card) {
        synchronized (FAVORITES_DB_LOCK) {
            // Passes true, unlike importUserInfoFavoriteIds, which stores the same kinds of rows
            // with false.
            mFavoritesDao.insertCard(card, true);
        }
    }

    /**
     * Returns at once; the pool task posts a start callback, writes under the lock, then posts a
     * finish callback. Both codes are always CODE_OK because addCard returns no failure; if the
     * DAO throws, the task ends on the pool thread and no finish callback is posted.
     */
    @Override
    public void addCardAsync(final Card card) {
        class AddCard implements Runnable {
            @Override
            public void run() {
                notifyOperationStart();
                addCard(card);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new AddCard());
    }

    @Override
    public void removeCard(Card card) {
        synchronized (FAVORITES_DB_LOCK) {
            // Deletes by card.id alone, so any Card carrying the same id removes the stored row; a
            // null card throws a NullPointerException.
            mFavoritesDao.deleteCard(card.id, true);
        }
    }

    @Override
    public void removeCardAsync(final Card card) {
        // Same start, write, finish sequence and always-OK codes as addCardAsync.
        class RemoveCard implements Runnable {
            @Override
            public void run() {
                notifyOperationStart();
                removeCard(card);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new RemoveCard());
    }

    @Override
    public boolean hasCard(String id) {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.hasCard(id);
        }
    }

    @Override
    public List<Publication> getPublications() {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.getPublications();
        }
    }

    @Override
    public Publication getPublicationById(String id) {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.getPublicationById(id);
        }
    }

    @Override
    public void addPublication(Publication publication) {
        synchronized (FAVORITES_DB_LOCK) {
            mFavoritesDao.insertPublication(publication, true);
        }
    }

    @Override
    public void addPublicationAsync(final Publication publication) {
        class AddPublication implements Runnable {

            @Override
            public void run() {
                notifyOperationStart();
                addPublication(publication);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new AddPublication());
    }

    @Override
    public void removePublication(Publication publication) {
        synchronized (FAVORITES_DB_LOCK) {
            // Unlike removeCard, the whole Publication is handed to the DAO rather than only its
            // id.
            mFavoritesDao.deletePublication(publication, true);
        }
    }

    @Override
    public void removePublicationAsync(final Publication publication) {
        class RemovePublication implements Runnable {

            @Override
            public void run() {
                notifyOperationStart();
                removePublication(publication);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new RemovePublication());
    }

    @Override
    public boolean hasPublication(String id) {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.hasPublication(id);
        }
    }

    @Override
    public List<PhotoReport> getPhotoReports() {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.getPhotoReports();
        }
    }

    @Override
    public PhotoReport getPhotoReportById(String id) {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.getPhotoReportById(id);
        }
    }

    @Override
    public void addPhotoReport(PhotoReport photoReport) {
        synchronized (FAVORITES_DB_LOCK) {
            mFavoritesDao.insertPhotoReport(photoReport, true);
        }
    }

    @Override
    public void addPhotoReportAsync(final PhotoReport photoReport) {
        class AddPhotoReport implements Runnable {

            @Override
            public void run() {
                notifyOperationStart();
                addPhotoReport(photoReport);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new AddPhotoReport());
    }

    @Override
    public void removePhotoReport(PhotoReport photoReport) {
        synchronized (FAVORITES_DB_LOCK) {
            mFavoritesDao.deletePhotoReport(photoReport, true);
        }
    }

    @Override
    public void removePhotoReportAsync(final PhotoReport photoReport) {
        class RemovePhotoReport implements Runnable {

            @Override
            public void run() {
                notifyOperationStart();
                removePhotoReport(photoReport);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new RemovePhotoReport());
    }

    @Override
    public boolean hasPhotoReport(String id) {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.hasPhotoReport(id);
        }
    }

    @Override
    public List<MagazineIssue> getMagazineIssues() {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.getMagazineIssues();
        }
    }

    @Override
    public MagazineIssue getMagazineIssueById(String id) {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.getMagazineIssueById(id);
        }
    }

    @Override
    public void addMagazineIssue(MagazineIssue magazine) {
        synchronized (FAVORITES_DB_LOCK) {
            mFavoritesDao.insertMagazineIssue(magazine, true);
        }
    }

    @Override
    public void addMagazineIssueAsync(final MagazineIssue magazine) {
        class AddMagazineIssue implements Runnable {

            @Override
            public void run() {
                notifyOperationStart();
                addMagazineIssue(magazine);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new AddMagazineIssue());
    }

    @Override
    public void removeMagazineIssue(MagazineIssue magazine) {
        synchronized (FAVORITES_DB_LOCK) {
            mFavoritesDao.deleteMagazineIssue(magazine, true);
        }
    }

    @Override
    public void removeMagazineIssueAsync(final MagazineIssue magazine) {
        class RemoveMagazineIssue implements Runnable {

            @Override
            public void run() {
                notifyOperationStart();
                removeMagazineIssue(magazine);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new RemoveMagazineIssue());
    }

    @Override
    public boolean hasMagazineIssue(String id) {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.hasMagazineIssue(id);
        }
    }

    /**
     * Only ids come back for realty, because addRealty stores nothing else from RealEstateInfo.
     */
    @Override
    public List<String> getRealtyIds() {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.getRealtyIds();
        }
    }

    @Override
    public void addRealty(RealEstateInfo realty) {
        synchronized (FAVORITES_DB_LOCK) {
            // Only the id of the RealEstateInfo is stored; the rest of the object is not kept.
            mFavoritesDao.insertRealtyId(realty.id, true);
        }
    }

    @Override
    public void addRealtyAsync(final RealEstateInfo realty) {
        class AddRealty implements Runnable {

            @Override
            public void run() {
                notifyOperationStart();
                addRealty(realty);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new AddRealty());
    }

    @Override
    public void removeRealty(RealEstateInfo realty) {
        synchronized (FAVORITES_DB_LOCK) {
            mFavoritesDao.deleteRealtyId(realty.id, true);
        }
    }

    @Override
    public void removeRealtyAsync(final RealEstateInfo realty) {
        class RemoveRealty implements Runnable {

            @Override
            public void run() {
                notifyOperationStart();
                removeRealty(realty);
                int serverCode = ServerCodes.CODE_OK;
                int clientCode = ClientCodes.CODE_OK;
                notifyOperationFinish(serverCode, clientCode);
            }
        }
        mExecutor.execute(new RemoveRealty());
    }

    @Override
    public boolean hasRealty(String id) {
        synchronized (FAVORITES_DB_LOCK) {
            return mFavoritesDao.hasRealty(id);
        }
    }

    /**
     * Returns true when every pending log was sent and accepted, including when there are none.
     * Logs are handled in the order the DAO returns them, and the first rejection or failure
     * returns false at once. That log and all later ones stay stored for the next call. Example:
     * with logs A, B, C where B gets a non-OK code, A is deleted, B and C remain, and the result
     * is false. The lock is held across the network calls, so every other DAO call here waits
     * until the push ends.
     */
    @Override
    public boolean pushOperations() {
        boolean result = true;
        synchronized (FAVORITES_DB_LOCK) {
            List<FavoriteLog> operations = mFavoritesDao.getFavoriteLogs();
            for (FavoriteLog log : operations) {
                try {
                    String responseString;
                    // operation 1 means "add", anything else means "remove"
                    if (log.operation == FavoriteLog.OPERATION_ADD) {
                        // The token is fetched again for each log rather than once per push.
                        responseString = mNetworkClient.addEntityToFavorites(log.id, log.entityType, mAccessTokenSource.getAccessToken());
                    } else {
                        responseString = mNetworkClient.removeEntityToFavorites(log.id, log.entityType, mAccessTokenSource.getAccessToken());
                    }
                    // A response that parses to any code other than CODE_OK counts as a failure,
                    // the same as a network or parser exception.
                    int serverCode = mCatalogParser.parseServerCode(responseString);
                    if (serverCode == ServerCodes.CODE_OK) {
                        // The log is deleted only after a confirmed OK, so a send that failed is
                        // tried again on the next push.
                        mFavoritesDao.deleteFavoriteLog(log);
                    } else {
                        result = false;
                    }
                } catch (NetworkUnavailableException e) {
                    result = false;
                } catch (LowConnectionException e) {
                    result = false;
                } catch (ParserException e) {
                    result = false;
                }
                if (!result) {
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public void pushOperationsAsync() {
        // Runs pushOperations on the pool; its boolean result is dropped and no listener callback
        // is posted for it.
        class PushOperations implements Runnable {

            @Override
            public void run() {
                pushOperations();
            }
        }
        mExecutor.execute(new PushOperations());
    }

    @Override
    public void registerOnOperationListener(OnOperationListener listener) {
        // There is no duplicate check: a listener registered twice receives every callback twice,
        // and one unregister call removes only one copy.
        mOnOperationListeners.add(listener);
    }

    @Override
    public void unregisterOnOperationListener(OnOperationListener listener) {
        mOnOperationListeners.remove(listener);
    }

    /**
     * The stored favorites are replaced with the copy in userInfo. The wipe and the import take
     * the lock in two separate blocks, so another locked call can run between them and see an
     * empty store.
     */
    @Override
    public void onLogin(IUserInfoManager sender, UserInfo userInfo) {
        synchronized (FAVORITES_DB_LOCK) {
            mFavoritesDao.deleteAll();
        }
        importUserInfoFavoriteIds(userInfo);
    }

    @Override
    public void onRefreshUserInfo(IUserInfoManager sender, UserInfo userInfo) {
        synchronized (FAVORITES_DB_LOCK) {
            mFavoritesDao.deleteAll();
        }
        importUserInfoFavoriteIds(userInfo);
    }

    /**
     * Reads all five lists from userInfo before taking the lock, then inserts them with the flag
     * false. A null list throws a NullPointerException part way through, and the groups already
     * inserted stay in the store.
     */
    private void importUserInfoFavoriteIds(UserInfo userInfo) {
        List<Card> cards = userInfo.getFavoriteCards();
        List<Publication> publications = userInfo.getFavoritePublications();
        List<PhotoReport> photoReports = userInfo.getFavoritePhotoReports();
        List<MagazineIssue> magazines = userInfo.getFavoriteMagazineIssues();
        List<String> realtys = userInfo.getFavoriteRealtyIds();
        synchronized (FAVORITES_DB_LOCK) {
            for (Card card : cards) {
                mFavoritesDao.insertCard(card, false);
            }
            for (Publication publication : publications) {
                mFavoritesDao.insertPublication(publication, false);
            }
            for (PhotoReport photoReport : photoReports) {
                mFavoritesDao.insertPhotoReport(photoReport, false);
            }
            for (MagazineIssue magazine : magazines) {
                mFavoritesDao.insertMagazineIssue(magazine, false);
            }
            for (String realtyId : realtys) {
                mFavoritesDao.insertRealtyId(realtyId, false);
            }
        }
    }

    @Override
    public void onLogout(IUserInfoManager sender) {
        synchronized (FAVORITES_DB_LOCK) {
            mFavoritesDao.deleteAll();
        }
    }

    /**
     * The listener list is read when the posted runnable runs on the main thread, not when this
     * method is called, so a listener registered in between is still told.
     */
    private void notifyOperationStart() {
        class OperationStart implements Runnable {
            @Override
            public void run() {
                for (OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationStart(DefaultFavoritesManager.this);
                }
            }
        }
        mUiHandler.post(new OperationStart());
    }

    private void notifyOperationFinish(final int serverCode, final int clientCode) {
        class OperationFinish implements Runnable {

            @Override
            public void run() {
                // One result object is built for each finish, and that same instance is passed to
                // every listener.
                OperationResult<Boolean> result = new OperationResult<Boolean>();
                result.serverCode = serverCode;
                result.clientCode = clientCode;
                for (OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationFinish(DefaultFavoritesManager.this, result);
                }
            }
        }
        mUiHandler.post(new OperationFinish());
    }
}
