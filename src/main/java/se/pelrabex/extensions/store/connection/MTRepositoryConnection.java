package se.pelrabex.extensions.store.connection;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

/**
 * Handle on one repository (local database folder or server repository).
 */
public interface MTRepositoryConnection extends MTConnection {

    String getName();

    /** "ONLINE", "CLONING", "QUEUED" or "FAILED". */
    String getStatus();

    Optional<Double> getProgress();

    long getRepositoryID();

    default int getModelCount() {
        return getIntegerProperty("modelCount", 0);
    }

    Date getCreated();

    Date getLastModified();

    boolean isTemplate();

    int getIntegerProperty(String key, int defaultValue);

    void setIntegerProperty(String key, int value);

    void storePropertiesForNewRepository(Map<String, String> properties);

    boolean isCurrentVersion();

    Long getWorkspaceID();

    void setWorkspaceID(Long workspaceID);

    /** Opens the repository and makes it the store's current repository. */
    void open() throws IOException;

    /** Applies the selected workspace to the store. */
    void updateWorkspace() throws IOException;

    void close() throws IOException;

    /** false = failure. */
    boolean delete() throws IOException;
}
