package ru.ralvodex.myugra.entities.parser;

/**
 * A server response could not be read into the expected entities. Maps to client code 4 unless the
 * response carries a server code (see AppUtils.handleParserException).
 */
public class ParserException extends Exception {

    public ParserException() {
        super();
    }

    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
