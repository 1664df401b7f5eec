package se.pelrabex.extensions.store;

/**
 * Header of a content language; equal by id.
 */
public interface MTLanguageHeader {

    long getID();

    String getTitle();
}
