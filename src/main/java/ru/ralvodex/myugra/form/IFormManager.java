/*
 * Contract for submitting an event publication with images: synchronously, returning the server's
 * code, or asynchronously, with start and finish callbacks delivered to registered listeners.
 */
package ru.ralvodex.myugra.form;

import android.net.Uri;

import java.util.List;

import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IFormManager {
    /**
     * Passed to listener callbacks so one listener can tell operations apart.
     */
    public static final int OPERATION_ADD_EVENT = 1;

    public int addEvent(Publication event, List<Uri> imageUris) throws ParserException, NetworkUnavailableException, LowConnectionException;

    void addEventAsync(Publication event, List<Uri> imageUris);

    void registerOnOperationListener(OnOperationListener listener);

    void unregisterOnOperationListener(OnOperationListener listener);

    interface OnOperationListener {
        void onOperationStart(IFormManager sender, int operation);

        /**
         * The result carries the server code and the client code for the finished operation.
         */
        void onOperationFinish(IFormManager sender, int operation, OperationResult<Boolean> result);
    }
}
