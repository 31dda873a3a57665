/*
 * Runs fellow-travel operations through the network client and reports each outcome as an
 * OperationResult instead of an exception. Each synchronous method gets an access token, calls the
 * client and hands the response text to the catalog parser. List calls fill resultObject, while
 * add, edit and delete store the parsed server code. The async variants run the synchronous ones
 * on a cached thread pool. They report start and finish to registered OnOperationListeners through
 * a main-looper Handler, so listener callbacks never run on the worker thread. The listener list
 * is shared between the registration methods and those main-thread notifications.
 */
package ru.ralvodex.myugra.fellow;

import android.os.Handler;
import android.os.Looper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.entities.FellowTravelsList;
import ru.ralvodex.myugra.entities.MyFellowTravelsList;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.utils.AppUtils;

public final class DefaultFellowTravelsManager implements IFellowTravelsManager {

    private final ICatalogParser mCatalogParser;
    private final IFellowTravelsNetworkClient mNetworkClient;
    private final IAccessTokenSource mAccessTokenSource;
    /**
     * The pool is cached, so each async call may get its own thread. Several add, edit and delete
     * operations can run at once and finish in any order.
     */
    private final Executor mExecutor;
    /**
     * The Handler is bound to the main looper explicitly, so posts reach the main thread whichever
     * thread built the manager.
     */
    private final Handler mUiHandler;
    /**
     * A plain, unsynchronized ArrayList that allows duplicates. A listener registered twice is
     * notified twice, and one unregister call removes only the first occurrence.
     */
    private final List<OnOperationListener> mOnOperationListeners;

    public DefaultFellowTravelsManager(ICatalogParser catalogParser,
                                       IFellowTravelsNetworkClient networkClient,
                                       IAccessTokenSource accessTokenSource) {
        mCatalogParser = catalogParser;
        mNetworkClient = networkClient;
        mAccessTokenSource = accessTokenSource;
        mExecutor = Executors.newCachedThreadPool();
        mUiHandler = new Handler(Looper.getMainLooper());
        mOnOperationListeners = new ArrayList<OnOperationListener>();
    }

    /**
     * Blocks the calling thread for the whole round trip. On success only resultObject is set. A
     * network failure sets clientCode. responseString is declared outside the try so a parse
     * failure can still hand the raw text to handleParserException.
     */
    @Override
    public OperationResult<FellowTravelsList> getFellowTravels(boolean proposal, int skip) {
        OperationResult<FellowTravelsList> result = new OperationResult<FellowTravelsList>();
        String responseString = null;
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            responseString = mNetworkClient.getFellowTravels(proposal, skip, accessToken);
            FellowTravelsList list = mCatalogParser.parseFellowTravelsList(responseString, proposal);
            result.resultObject = list;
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
     * Same flow as getFellowTravels, but it targets the search endpoints. The client leaves out
     * any null or empty filter.
     */
    @Override
    public OperationResult<FellowTravelsList> getFilteredFellowTravels(boolean proposal,
                                                                       String startPoint,
                                                                       String destinationPoint,
                                                                       DateTime eventDateTime) {
        OperationResult<FellowTravelsList> result = new OperationResult<FellowTravelsList>();
        String responseString = null;
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            responseString = mNetworkClient.getFilteredFellowTravels(proposal,
                    startPoint, destinationPoint, eventDateTime, accessToken);
            FellowTravelsList list = mCatalogParser.parseFellowTravelsList(responseString, proposal);
            result.resultObject = list;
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
     * Takes no proposal flag: there is one endpoint and one parser call, parseMyFellowTravelsList.
     */
    @Override
    public OperationResult<MyFellowTravelsList> getMyFellowTravels() {
        OperationResult<MyFellowTravelsList> result = new OperationResult<MyFellowTravelsList>();
        String responseString = null;
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            responseString = mNetworkClient.getMyFellowTravels(accessToken);
            MyFellowTravelsList list = mCatalogParser.parseMyFellowTravelsList(responseString);
            result.resultObject = list;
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
     * Never sets resultObject, so callers read serverCode on success or clientCode on failure.
     * Unlike the list calls, a parse failure only sets CODE_PARSER_EXCEPTION and does not go
     * through handleParserException.
     */
    @Override
    public OperationResult<Boolean> addFellowTravel(boolean proposal,
                                                    FellowTravelDescriptor descriptor) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            String responseString = mNetworkClient.addFellowTravel(proposal, descriptor, accessToken);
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

    /**
     * The proposal parameter is copied into a final local because the local Runnable class can
     * capture only final variables. Start is posted before the request and finish after it, both
     * to the same main-thread queue, so listeners see an operation's start before its finish.
     */
    @Override
    public void addFellowTravelAsync(boolean proposal, final FellowTravelDescriptor descriptor) {
        final boolean fProposal = proposal;
        class AddFellowTravel implements Runnable {
            @Override
            public void run() {
                // operation 1: add
                notifyOperationStart(IFellowTravelsManager.OPERATION_ADD, descriptor, fProposal);
                // Calls the blocking addFellowTravel on the pool thread. Its OperationResult
                // travels to the listeners unchanged, since no exception escapes it for the three
                // caught types.
                OperationResult<Boolean> result = addFellowTravel(fProposal, descriptor);
                notifyOperationFinish(IFellowTravelsManager.OPERATION_ADD, descriptor, fProposal, result);
            }
        }
        mExecutor.execute(new AddFellowTravel());
    }

    /**
     * Same error mapping as addFellowTravel. The client builds the URL from descriptor.id.
     */
    @Override
    public OperationResult<Boolean> editFellowTravel(boolean proposal, FellowTravelDescriptor descriptor) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            String responseString = mNetworkClient.editFellowTravel(proposal, descriptor, accessToken);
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
    public void editFellowTravelAsync(boolean proposal, final FellowTravelDescriptor descriptor) {
        final boolean fProposal = proposal;
        // Same start, run, finish sequence as the add task, tagged OPERATION_EDIT.
        class EditFellowTravel implements Runnable {
            @Override
            public void run() {
                // operation 2: edit
                notifyOperationStart(IFellowTravelsManager.OPERATION_EDIT, descriptor, fProposal);
                OperationResult<Boolean> result = editFellowTravel(fProposal, descriptor);
                notifyOperationFinish(IFellowTravelsManager.OPERATION_EDIT, descriptor, fProposal, result);
            }
        }
        mExecutor.execute(new EditFellowTravel());
    }

    /**
     * The client uses only descriptor.id here. The server's reply is parsed into serverCode like
     * add and edit.
     */
    @Override
    public OperationResult<Boolean> deleteFellowTravel(boolean proposal, FellowTravelDescriptor descriptor) {
        OperationResult<Boolean> result = new OperationResult<Boolean>();
        try {
            String accessToken = mAccessTokenSource.getAccessToken();
            String responseString = mNetworkClient.deleteFellowTravel(proposal, descriptor, accessToken);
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
    public void deleteFellowTravelAsync(boolean proposal, final FellowTravelDescriptor descriptor) {
        final boolean fProposal = proposal;
        // The same descriptor object is passed to both notifications, so listeners can match a
        // finish to its start by identity.
        class DeleteFellowTravel implements Runnable {
            @Override
            public void run() {
                // operation 3: delete
                notifyOperationStart(IFellowTravelsManager.OPERATION_DELETE, descriptor, fProposal);
                OperationResult<Boolean> result = deleteFellowTravel(fProposal, descriptor);
                notifyOperationFinish(IFellowTravelsManager.OPERATION_DELETE, descriptor, fProposal, result);
            }
        }
        mExecutor.execute(new DeleteFellowTravel());
    }

    @Override
    public void registerOnOperationListener(OnOperationListener listener) {
        // This changes the list that posted notifications iterate later on the main thread. A
        // listener added after a post but before it runs still receives that notification.
        mOnOperationListeners.add(listener);
    }

    @Override
    public void unregisterOnOperationListener(OnOperationListener listener) {
        mOnOperationListeners.remove(listener);
    }

    /**
     * Called on the worker thread, but it only posts. The loop runs later on the main thread and
     * reads the list as it is at that moment.
     */
    private void notifyOperationStart(final int operation,
                                      final FellowTravelDescriptor descriptor, final boolean proposal) {
        class OperationStart implements Runnable {
            @Override
            public void run() {
                for (OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationStart(DefaultFellowTravelsManager.this,
                            operation, descriptor, proposal);
                }
            }
        }
        mUiHandler.post(new OperationStart());
    }

    /**
     * The result built on the worker thread is captured in the posted Runnable and delivered to
     * every listener in registration order.
     */
    private void notifyOperationFinish(final int operation,
                                       final FellowTravelDescriptor descriptor,
                                       final boolean proposal,
                                       final OperationResult<Boolean> result) {
        class OperationFinish implements Runnable {
            @Override
            public void run() {
                for (OnOperationListener listener : mOnOperationListeners) {
                    listener.onOperationFinish(DefaultFellowTravelsManager.this,
                            operation, descriptor, proposal, result);
                }
            }
        }
        mUiHandler.post(new OperationFinish());
    }
}
