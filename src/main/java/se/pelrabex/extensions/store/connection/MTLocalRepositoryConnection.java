package se.pelrabex.extensions.store.connection;

import java.io.File;
import java.io.IOException;
import se.pelrabex.extensions.datasources.LocalDataSource;

/**
 * Local embedded-database repository in its own folder.
 */
public interface MTLocalRepositoryConnection extends MTRepositoryConnection {

    LocalDataSource getDataSource();

    File getSettingsDirectory();

    void updateToCurrentVersion() throws IOException;

    /** Moves the repository folder into the given parent folder. */
    void move(File parentDirectory) throws IOException;

    boolean renameTo(String name) throws IOException;
}
