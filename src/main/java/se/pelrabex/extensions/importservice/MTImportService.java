package se.pelrabex.extensions.importservice;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import se.pelrabex.extensions.datasources.LocalDataSource;

/**
 * Import and export of repository export files (.bmt): a zip with the header properties, the configuration
 * XML and the database contents.
 */
public interface MTImportService {

    /** Header of an export file: name, databaseVersion, exported. */
    Properties readHeader(File exportFile) throws IOException;

    /** The configuration XML embedded in an export file. */
    String readConfiguration(File exportFile) throws IOException;

    /**
     * Writes the repository into an export file: all of it (backup) when modelIds is null, else those models
     * with the symbols they show.
     */
    void exportRepository(LocalDataSource source, Collection<Long> modelIds, File exportFile) throws IOException;

    /**
     * Replaces the repository's contents with those of the export file; without createLanguages the target's
     * languages are kept.
     */
    void importRepository(File exportFile, LocalDataSource target, boolean createLanguages) throws IOException;
}
