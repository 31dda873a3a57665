/*
 * Submits a new event publication to the server and reports the outcome either as a return value
 * or through listener callbacks. addEvent runs on the caller's thread: it reads the current access
 * token, hands the event and image URIs to the network client, and has the catalog parser turn the
 * raw response into a server code. addEventAsync runs the same call on a background pool, maps
 * each of its checked exceptions to a client code, and posts a start and a finish notification.
 * The listener list is only iterated inside runnables posted to the main-thread handler.
 */
package ru.ralvodex.myugra.form;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.ServerCodes;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.profile.IAccessTokenSource;

public final class DefaultFormManager implements IFormManager {

    private final ICatalogParser mCatalogParser;
    private final IFormNetworkClient mNetworkClient;
    private final IAccessTokenSource mAccessTokenSource;

    /**
     * A cached pool creates threads on demand, so concurrent addEventAsync calls run side by side
     * instead of queuing behind one another.
     */
    private final Executor mExecutor;
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread, whichever pool
     * thread did the work.
     */
    private final Handler mUiHandler;

    /**
     * Callbacks go out in registration order. A listener registered twice is called twice, and
     * unregister removes only its first occurrence.
     */
    private final List<OnOperationListener> mOnOperationListeners;

    public DefaultFormManager(
            ICatalogParser catalogParser,
            IFormNetworkClient formNetworkClient,
            IAccessTokenSource accessTokenSource) {
        mCatalogParser = catalogParser;
        mNetworkClient = formNetworkClient;
        mAccessTokenSource = accessTokenSource;

        mExecutor = Executors.newCachedThreadPool();
        mUiHandler = new Handler(Looper.getMainLooper());

        mOnOperationListeners = new ArrayList<>();
    }

    @Override
    public int addEvent(final Publication event, final List<Uri> imageUris) throws ParserException, NetworkUnavailableException, LowConnectionException {
        // The token is read on every call, so a token replaced between submissions is picked up by
        // the next one.
        String responseString = mNetworkClient.addEvent(event, imageUris, mAccessTokenSource.getAccessToken());
        // Blocks until the upload and response finish. ParserException is thrown when the body
        // cannot be turned into a server code.
        return mCatalogParser.parseServerCode(responseString);
    }

    @Override
    public void addEventAsync(final Publication event, final List<Uri> imageUris) {
        class AddEvent implements Runnable {
            @Override
            public void run() {
                // Posted before the network call through the same main-looper handler as the
                // finish notification, so listeners always see start before finish for one task.
                notifyOperationStart(OPERATION_ADD_EVENT);
                // These defaults survive a caught exception, so a failed call reports the OK
                // server code together with a failing client code.
                int serverCode = ServerCodes.CODE_OK;
                // client codes: 0 - none, 1 - network unavailable, 2 - low connection, 4 - parser error
                int clientCode = ClientCodes.CODE_OK;
                try {
                    serverCode = addEvent(event, imageUris);
                } catch (ParserException e) {
                    clientCode = ClientCodes.CODE_PARSER_EXCEPTION;
                } catch (NetworkUnavailableException e) {
                    clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
                } catch (LowConnectionException e) {
                    clientCode = ClientCodes.CODE_LOW_CONNECTION;
                }

                // Reached both after success and after any of the three caught exceptions, each of
                // which leaves its own client code.
                notifyOperationFinish(OPERATION_ADD_EVENT, serverCode, clientCode);
            }
        }

        AddEvent addEvent = new AddEvent();
        mExecutor.execute(addEvent);
    }

    @Override
    public void registerOnOperationListener(OnOperationListener listener) {
        mOnOperationListeners.add(listener);
    }

    @Override
    public void unregisterOnOperationListener(OnOperationListener listener) {
        mOnOperationListeners.remove(listener);
    }

    private void notifyOperationStart(final int operation) {
        class NotifyOperationStart implements Runnable {
            @Override
            public void run() {
                // The list is read when the runnable runs, not when it is posted, so a listener
                // registered in between is still notified.
                for (OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationStart(DefaultFormManager.this, operation);
                }
            }
        }

        NotifyOperationStart operationStart = new NotifyOperationStart();
        mUiHandler.post(operationStart);
    }

    private void notifyOperationFinish(final int operation, final int serverCode, final int clientCode) {
        class NotifyOperationFinish implements Runnable {
            @Override
            public void run() {
                // A new result is built for each delivery and shared by all listeners. Only the
                // two codes are filled in here.
                OperationResult<Boolean> result = new OperationResult<>();
                result.serverCode = serverCode;
                result.clientCode = clientCode;
                for (OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationFinish(DefaultFormManager.this, operation, result);
                }
            }
        }

        NotifyOperationFinish operationFinish = new NotifyOperationFinish();
        mUiHandler.post(operationFinish);
    }

}
