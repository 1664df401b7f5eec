package se.pelrabex.extensions.store.connection;

/**
 * The push-message channel could not be opened.
 */
public class MessageServiceException extends Exception {

    public MessageServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
