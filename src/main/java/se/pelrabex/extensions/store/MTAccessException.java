package se.pelrabex.extensions.store;

/**
 * The user lacks read or write permission on a repository object.
 */
public class MTAccessException extends RuntimeException {

    public MTAccessException(String message) {
        super(message);
    }

    public MTAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
