package se.pelrabex.extensions.store;

/**
 * Lightweight vertex reference.
 */
public interface MTVertexHeader {

    long getID();

    String getUUID();
}
