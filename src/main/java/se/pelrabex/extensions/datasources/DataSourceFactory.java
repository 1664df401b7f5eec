package se.pelrabex.extensions.datasources;

import java.io.File;

/**
 * Creates repository data sources and knows the current database schema version.
 */
public interface DataSourceFactory {

    int getVersion();

    /**
     * Builds a LocalDataSource for the given directory; creation may throw any Exception.
     */
    LocalDataSource createLocalDataSource(File directory) throws Exception;
}
