package se.pelrabex.extensions.store;

/**
 * Identity of a model in a repository/workspace as listed by the workflow dashboard queries.
 */
public interface ModelReference {

    long getID();

    String getUUID();

    String getTitle();

    long getRepositoryID();

    String getRepositoryTitle();

    Long getWorkspaceID() throws Exception;

    String getWorkspaceTitle();
}
