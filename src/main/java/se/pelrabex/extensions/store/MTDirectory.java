package se.pelrabex.extensions.store;

/**
 * A folder on the server; equal by id.
 */
public interface MTDirectory {

    long getID();

    String getName();

    void setName(String name);

    /** null for a top-level folder. */
    Long getAncestorDirectoryId();

    void setAncestorDirectory(MTDirectory parent);

    void save();

    void remove();
}
