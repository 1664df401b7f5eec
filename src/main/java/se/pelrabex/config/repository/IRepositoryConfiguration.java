package se.pelrabex.config.repository;

/**
 * Parsed, writable repository configuration (.mtc XML).
 */
public interface IRepositoryConfiguration {

    String getUUID();

    String getName();

    /** Names of the content languages (the first is the default). */
    java.util.List<String> getLanguages();

    /** Ids of the model types the configuration offers. */
    java.util.List<String> getModelTypes();

    /** Export data embedded in the configuration; null = none. */
    byte[] getExportData() throws Exception;

    boolean isCreateLanguagesFromExportData() throws Exception;
}
