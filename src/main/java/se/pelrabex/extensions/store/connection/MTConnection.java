package se.pelrabex.extensions.store.connection;

/**
 * Common data-source connection abstraction.
 */
public interface MTConnection {

    boolean isOpen();
}
