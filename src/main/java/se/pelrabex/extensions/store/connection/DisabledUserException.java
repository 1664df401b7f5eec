/*
 * Checked exception declared by MTServerConnection.open for a disabled account.
 */
package se.pelrabex.extensions.store.connection;

/**
 * The account is disabled.
 */
public class DisabledUserException extends Exception {

    public DisabledUserException(String message) {
        super(message);
    }
}
