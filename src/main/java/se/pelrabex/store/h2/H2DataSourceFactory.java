package se.pelrabex.store.h2;

import java.io.File;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;

/**
 * Local repositories in embedded H2 1.4 page-store databases.
 */
public class H2DataSourceFactory implements DataSourceFactory {

    /** Current schema version, stored as "databaseVersion" in a repository's properties. */
    public static final int VERSION = 75;

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public LocalDataSource createLocalDataSource(File directory) {
        return new H2LocalDataSource(directory);
    }
}
