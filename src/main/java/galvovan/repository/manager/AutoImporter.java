package galvovan.repository.manager;

import java.awt.Component;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * Creates a repository from an export file (.bmt): selects and validates the
 * file, yields its configuration and imports its content into the new
 * repository.
 */
class AutoImporter {

    enum ValidationResult {
        OK, NEWER_VERSION, ERROR
    }

    private static final Logger LOGGER = Logger.getLogger(AutoImporter.class.getName());

    private final UIProgressBar progress;
    private File exportFile;
    private String configuration;
    private boolean createLanguages = true;

    public AutoImporter(UIProgressBar progress) {
        this.progress = progress;
    }

    boolean selectExportFile(Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Export file (*.bmt)", "bmt"));
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            exportFile = chooser.getSelectedFile();
            return true;
        }
        return false;
    }

    ValidationResult validateExportFile() throws Exception {
        return ValidationResult.ERROR;
    }

    String getConfiguration() throws Exception {
        return configuration;
    }

    ValidationResult setExportFile(File file, String configuration) throws Exception {
        this.exportFile = file;
        this.configuration = configuration;
        return validateExportFile();
    }

    void setCreateLanguages(boolean createLanguages) {
        this.createLanguages = createLanguages;
    }

    void startImport(MTRepositoryConnection repository) throws Exception {
    }
}
