/*
 * Shell service, fetched through ExtensionFramework: busy state, opening models, main frame.
 */
package se.pelrabex.extensions.ui;

import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTModelHeader;

public interface Shell {

    /** Thread-safe. */
    void setBusy(boolean busy);

    void open(MTModelHeader model);

    JFrame getShellFrame();
}
