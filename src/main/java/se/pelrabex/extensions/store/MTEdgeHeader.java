package se.pelrabex.extensions.store;

/**
 * Lightweight edge reference.
 */
public interface MTEdgeHeader {

    String getUUID();
}
