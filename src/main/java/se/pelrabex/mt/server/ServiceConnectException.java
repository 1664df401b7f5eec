package se.pelrabex.mt.server;

/**
 * Connecting to a server web service failed; the message "Unauthorized"
 * means wrong credentials.
 */
public class ServiceConnectException extends Exception {

    public ServiceConnectException(String message) {
        super(message);
    }

    public ServiceConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
