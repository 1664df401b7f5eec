package se.pelrabex.config.repository;

/**
 * Parsed, writable repository configuration (.mtc XML).
 */
public interface IRepositoryConfiguration {

    String getName();

    /** Names of the content languages (the first is the default). */
    java.util.List<String> getLanguages();

    /** Export data embedded in the configuration; null = none. */
    byte[] getExportData() throws Exception;

    boolean isCreateLanguagesFromExportData() throws Exception;

    /** The configuration has the layers feature ({@code <layers/>}). */
    boolean isLayers();
}
