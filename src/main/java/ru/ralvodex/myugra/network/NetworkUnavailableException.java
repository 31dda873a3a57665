package ru.ralvodex.myugra.network;

/**
 * The server could not be reached or answered with an error; the cause, if any, is the underlying
 * I/O failure. Maps to client code 1.
 */
public class NetworkUnavailableException extends Exception {

    public NetworkUnavailableException() {
        super();
    }

    public NetworkUnavailableException(Throwable cause) {
        super(cause);
    }
}
