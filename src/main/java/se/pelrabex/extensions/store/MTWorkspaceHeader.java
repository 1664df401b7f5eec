package se.pelrabex.extensions.store;

/**
 * Header of a workspace (branch) inside a repository.
 */
public interface MTWorkspaceHeader {

    long getID();

    String getTitle();

    boolean isActive();

    boolean isLocked();
}
