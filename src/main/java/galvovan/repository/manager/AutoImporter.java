/*
 * Holds the state for creating a repository from an export file: the file, chosen in a dialog or
 * given through setExportFile, an optional configuration, and whether languages are created.
 * validateExportFile compares the databaseVersion in the file's header with the version of the
 * DataSourceFactory service. getConfiguration and startImport then read the same file through the
 * MTImportService service. A file has to be set by selectExportFile or setExportFile before any of
 * these calls.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * Creates a repository from an export file (.bmt): selects and validates the
 * file, yields its configuration and imports its content into the new
 * repository.
 */
class AutoImporter {

    /**
     * OK means the versions are equal and NEWER_VERSION means the file's version is higher. ERROR
     * covers an unreadable header or a lower version.
     */
    enum ValidationResult {
        OK, NEWER_VERSION, ERROR
    }

    private final UIProgressBar progress;
    private File exportFile;
    private String configuration;
    /**
     * Languages are created unless setCreateLanguages(false) is called first.
     */
    private boolean createLanguages = true;

    public AutoImporter(UIProgressBar progress) {
        this.progress = progress;
    }

    boolean selectExportFile(Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Export file (*.bmt)", "bmt"));
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            // Set only on approval; cancelling keeps the previously set file.
            exportFile = chooser.getSelectedFile();
            return true;
        }
        return false;
    }

    /** The file must be an export file of this program's database version. */
    ValidationResult validateExportFile() throws Exception {
        int version;
        try {
            // A missing property reads as -1 and goes on to the comparison. Only an IOException or
            // non-numeric text counts as an invalid file; other exceptions from readHeader
            // propagate.
            version = Integer.parseInt(importService().readHeader(exportFile).getProperty("databaseVersion", "-1"));
        } catch (IOException | NumberFormatException ex) {
            Logger.getLogger(AutoImporter.class.getName()).log(Level.WARNING, "Invalid export file " + exportFile, ex);
            return ValidationResult.ERROR;
        }
        int current = ExtensionFramework.getService(DataSourceFactory.class).getVersion();
        // With current 12: a file version of 13 gives NEWER_VERSION, 12 gives OK, and 11 gives
        // ERROR.
        return version > current ? ValidationResult.NEWER_VERSION : version < current ? ValidationResult.ERROR : ValidationResult.OK;
    }

    /** The configuration given with the file, else the one the file holds. */
    String getConfiguration() throws Exception {
        // The configuration passed to setExportFile wins. Otherwise it is read from the file again
        // on each call.
        return configuration != null ? configuration : importService().readConfiguration(exportFile);
    }

    ValidationResult setExportFile(File file, String configuration) throws Exception {
        this.exportFile = file;
        this.configuration = configuration;
        // The file and configuration are stored even when validation fails, and the result is
        // returned to the caller.
        return validateExportFile();
    }

    void setCreateLanguages(boolean createLanguages) {
        this.createLanguages = createLanguages;
    }

    /** Imports the file into the new repository; a failure is shown, the (empty) repository stays. */
    void startImport(MTRepositoryConnection repository) {
        progress.showProgress(Babel.getInstance().getLanguageBundle().getString("AutoImporter.importing"), -1);
        try {
            // A non-local connection is reported like an import failure: shown to the user, with
            // nothing imported.
            if (!(repository instanceof MTLocalRepositoryConnection)) {
                throw new IOException("Export files are imported into local repositories only");
            }
            importService().importRepository(exportFile, ((MTLocalRepositoryConnection) repository).getDataSource(), createLanguages);
        } catch (IOException ex) {
            // Only IOException is caught and shown; runtime exceptions from the import propagate
            // to the caller.
            ExceptionHandler.show(ex);
        }
    }

    private static MTImportService importService() {
        return ExtensionFramework.getService(MTImportService.class);
    }
}
