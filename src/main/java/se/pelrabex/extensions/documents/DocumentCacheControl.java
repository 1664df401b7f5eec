/*
 * Contract to clear caches; clearing may fail with any exception.
 */
package se.pelrabex.extensions.documents;

public interface DocumentCacheControl {

    void clearCaches() throws Exception;
}
