package se.pelrabex.extensions.store;

import java.util.Iterator;

/**
 * Lazy result iterator of a store query.
 */
public interface MTIterator<T> extends Iterator<T> {
}
