package se.pelrabex.extensions.store;

/**
 * Base of titled store objects.
 */
public interface MTNamedObject {

    String getTitle();
}
