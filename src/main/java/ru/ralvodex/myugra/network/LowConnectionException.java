package ru.ralvodex.myugra.network;

/**
 * A connect or read timed out; the cause is the timeout. Maps to client code 2.
 */
public class LowConnectionException extends Exception {

    public LowConnectionException(Throwable cause) {
        super(cause);
    }
}
