/*
 * Receives the errors of an asynchronous store write: collisions with another user's change, and
 * any other failure.
 */
package se.pelrabex.extensions.store;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Callback for errors of asynchronous store writes.
 */
public interface MTRemoteChangeHandler {

    void remoteChangeException(MTRemoteChangeException ex);

    /**
     * Unless overridden, logs the throwable at SEVERE with no message.
     */
    default void unknownError(Throwable th) {
        Logger.getLogger(MTRemoteChangeHandler.class.getName()).log(Level.SEVERE, null, th);
    }
}
