/*
 * Turns review reads and writes into OperationResult values: each synchronous method takes an
 * access token from the token source, sends the request through the network client and hands the
 * raw response to the catalog parser. Parser, network-unavailable and low-connection failures are
 * caught and recorded as client codes, so callers check the result rather than catching these
 * exceptions. Only adding a review has an asynchronous form; it runs the synchronous addReview on
 * a background thread and reports start and finish to registered listeners on the main thread. The
 * listener list is the one piece of state shared between callers and those posted callbacks.
 */
package ru.ralvodex.myugra.review;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Review;
import ru.ralvodex.myugra.entities.ReviewUserList;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.utils.AppUtils;

public final class DefaultReviewManager implements IReviewManager {

    private final IAccessTokenSource mAccessTokenSource;
    private final IReviewNetworkClient mNetworkClient;
    private final ICatalogParser mCatalogParser;

    /**
     * Cached pool: each addReviewAsync call reuses an idle thread or starts a new one, so several
     * additions can run at once and their start and finish notifications may interleave.
     */
    private final Executor mExecutor;
    /**
     * Bound to the main looper, so every listener callback runs on the main thread whatever thread
     * posted it.
     */
    private final Handler mUiHandler;
    /**
     * A listener registered twice is kept twice and notified twice; unregister removes one
     * occurrence per call.
     */
    private final List<OnOperationListener> mOnOperationListeners;

    public DefaultReviewManager(ICatalogParser catalogParser,
                         IReviewNetworkClient networkClient,
                         IAccessTokenSource accessTokenSource) {
        mCatalogParser = catalogParser;
        mNetworkClient = networkClient;
        mAccessTokenSource = accessTokenSource;
        mExecutor = Executors.newCachedThreadPool();
        mUiHandler = new Handler(Looper.getMainLooper());
        mOnOperationListeners = new ArrayList<>();
    }

    @Override
    public OperationResult<ReviewUserList> getReviewUserListForEntity(String entityId, int skip) {
        OperationResult<ReviewUserList> result = new OperationResult<>();
        // Declared outside the try so the parser-failure branch can hand the raw server response
        // to AppUtils.handleParserException.
        String responseString = null;
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            responseString = mNetworkClient.getReviewsForEntity(entityId, skip, accessToken);
            // A parse failure here leaves resultObject unset and the catch below records the
            // failure instead.
            ReviewUserList reviewUserList = mCatalogParser.parseReviewUserList(responseString);
            result.resultObject = reviewUserList;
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
    public OperationResult<ReviewUserList> getReviewUserListForUser(int skip) {
        OperationResult<ReviewUserList> result = new OperationResult<>();
        String responseString = null;
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            // Same flow as getReviewUserListForEntity, but no id is sent: the request carries only
            // the access token, and skip is the paging offset passed through unchanged.
            responseString = mNetworkClient.getReviewsForUser(skip, accessToken);
            ReviewUserList reviewUserList = mCatalogParser.parseReviewUserList(responseString);
            result.resultObject = reviewUserList;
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
    public OperationResult<Boolean> addReview(BaseEntity entity, Review review, Uri imageUri) {
        OperationResult<Boolean> result = new OperationResult<>();
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            String responseString = mNetworkClient.addReview(entity, review, imageUri, accessToken);
            // Write operations report only the server code parsed from the response; this method
            // never sets resultObject.
            result.serverCode = mCatalogParser.parseServerCode(responseString);
        } catch (ParserException e) {
            // Unlike the list getters, a parse failure here records just CODE_PARSER_EXCEPTION and
            // the raw response is dropped.
            result.clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
        } catch (NetworkUnavailableException e) {
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        return result;
    }

    @Override
    public void addReviewAsync(final BaseEntity entity, final Review review, final Uri imageUri) {
        class AddReview implements Runnable {
            @Override
            public void run() {
                final int operation = IReviewManager.OPERATION_ADD;
                // Start is posted before the blocking addReview call and finish after it, both to
                // the same main-thread handler, so listeners receive onOperationStart before
                // onOperationFinish for this review.
                notifyOperationStart(operation, review);
                OperationResult<Boolean> result = addReview(entity, review, imageUri);
                notifyOperationFinish(operation, review, result);
            }
        }
        // Returns at once; the outcome reaches callers only through OnOperationListener callbacks.
        mExecutor.execute(new AddReview());
    }

    @Override
    public OperationResult<Boolean> updateReview(Review review) {
        OperationResult<Boolean> result = new OperationResult<>();
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            String responseString = mNetworkClient.updateReview(review, accessToken);
            // Same result handling as addReview: only the server code or a client code is filled
            // in.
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
    public OperationResult<Boolean> deleteReview(Review review) {
        OperationResult<Boolean> result = new OperationResult<>();
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            String responseString = mNetworkClient.deleteReview(review, accessToken);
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
    public void registerOnOperationListener(OnOperationListener listener) {
        // Listeners are read when each posted callback runs, not when it is posted, so a listener
        // registered in between still receives it.
        mOnOperationListeners.add(listener);
    }

    @Override
    public void unregisterOnOperationListener(OnOperationListener listener) {
        mOnOperationListeners.remove(listener);
    }

    private void notifyOperationStart(final int operation, final Review review) {
        class OperationStart implements Runnable {
            @Override
            public void run() {
                for (OnOperationListener listener : mOnOperationListeners) {
                    // The manager passes itself as sender, letting a listener attached to several
                    // managers tell them apart.
                    listener.onOperationStart(DefaultReviewManager.this, operation, review);
                }
            }
        }
        mUiHandler.post(new OperationStart());
    }

    private void notifyOperationFinish(final int operation, final Review review, final OperationResult<Boolean>
            operationResult) {
        class OperationFinish implements Runnable {
            @Override
            public void run() {
                for (OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationFinish(DefaultReviewManager.this, operation, review, operationResult);
                }
            }
        }
        mUiHandler.post(new OperationFinish());
    }

}
