/*
 * Wraps the outcome of a network request: the typed result, a server code and a client code. Both
 * codes start at their CODE_OK values, so a new instance reports success until a failure code is
 * assigned. getStringResourceForClientCode turns the client code into a string resource id for a
 * user message, and the server code plays no part in that mapping.
 */
package ru.ralvodex.myugra.entities;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Обертка для результатов выполнения операции запросов в сеть.
 * 
 * @param <T> Тип результата операции.
 */
public class OperationResult<T> {

    /** результат операции */
    public T resultObject;

    public int serverCode = ServerCodes.CODE_OK;
    public int clientCode = ClientCodes.CODE_OK;

    /**
     * Creates an operation result object.
     * 
     */
    public OperationResult() {
        super();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.resultObject == null) ? 0 : this.resultObject.hashCode());
        // The two codes are added as plain ints, matching the == comparisons in equals.
        result = prime * result + this.serverCode;
        result = prime * result + this.clientCode;
        return result;
    }

    @Override
    public boolean equals(Object otherObject) {
        boolean equals;

        if (this == otherObject) {
            equals = true;
        }
        else if ((otherObject == null) || !(otherObject instanceof OperationResult<?>)) {
            equals = false;
        }
        else {
            final OperationResult<?> otherOperationResult = (OperationResult<?>) otherObject;
            equals = AppUtils.fieldEqualsCompat(this.resultObject, otherOperationResult.resultObject);
            equals = equals && (this.serverCode == otherOperationResult.serverCode);
            equals = equals && (this.clientCode == otherOperationResult.clientCode);
        }

        return equals;
    }

    @Override
    public String toString() {
        final String toString = getClass().getSimpleName() + " [resultObject=" + this.resultObject
                + ", serverCode=" + this.serverCode + ", clientCode=" + this.clientCode + "]";

        return toString;
    }

    public int getStringResourceForClientCode() {

        return getStringResourceForClientCode(this.clientCode);
    }

    /**
     * Static, so a caller holding only a code can map it without an instance.
     * CODE_NETWORK_UNAVAILABLE and CODE_LOW_CONNECTION get their own messages, and
     * CODE_PARSER_EXCEPTION is shown as a service-unavailable message. CODE_OK and any unlisted
     * code fall to R.string.ok.
     */
    public static int getStringResourceForClientCode(int clientCode) {
        int messageResId;

        switch (clientCode) {
            case ClientCodes.CODE_NETWORK_UNAVAILABLE:
                messageResId = R.string.toast_network_unavailable;
                break;
            case ClientCodes.CODE_LOW_CONNECTION:
                messageResId = R.string.toast_low_connection;
                break;
            case ClientCodes.CODE_PARSER_EXCEPTION:
                messageResId = R.string.toast_service_unavailable;
                break;
            default:
                messageResId = R.string.ok;
                break;
        }
        return messageResId;
    }

    /**
     * Проверить успешность операции.
     * 
     * @return true, если операция прошла успешно.
     */
    public boolean isSuccess() {
        // Success needs both codes at CODE_OK. A server error with a clean client side, or the
        // reverse, still counts as failure.
        final boolean serverSuccess = this.serverCode == ServerCodes.CODE_OK;
        final boolean clientSuccess = this.clientCode == ClientCodes.CODE_OK;
        return serverSuccess && clientSuccess;
    }
}
