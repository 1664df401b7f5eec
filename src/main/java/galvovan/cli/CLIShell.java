/*
 * Stands in for the GUI shell when running without windows. Busy changes are ignored, and opening
 * a model only logs its title with the current repository's title. There is no frame.
 */
package galvovan.cli;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;

/**
 * Headless shell for the command line: no frame, no busy indicator; models
 * are not shown.
 */
class CLIShell implements Shell {

    private final MTStore store;

    CLIShell(MTStore store) {
        this.store = store;
    }

    @Override
    public void setBusy(boolean busy) {
    }

    @Override
    public void open(MTModelHeader model) {
        // With no current repository, "-" is logged in its place.
        Logger.getLogger(CLIShell.class.getName()).log(Level.INFO, "No window to open model \"{0}\" in ({1})",
                new Object[]{model.getTitle(), store.getCurrentRepository() == null ? "-" : store.getCurrentRepository().getTitle()});
    }

    @Override
    public JFrame getShellFrame() {
        return null;
    }
}
