package se.pelrabex.extensions.store;

/**
 * Repository role with members.
 */
public interface MTRole {

    long getID();

    String getTitle();

    Iterable<? extends MTUserHeader> findUserHeaders();
}
