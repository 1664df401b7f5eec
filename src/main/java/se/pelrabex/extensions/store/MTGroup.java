/*
 * A loaded user group with its id, title and the user headers of its members.
 */
package se.pelrabex.extensions.store;

/**
 * User group with members.
 */
public interface MTGroup extends MTGroupHeader {

    long getID();

    String getTitle();

    Iterable<? extends MTUserHeader> findUserHeaders();
}
