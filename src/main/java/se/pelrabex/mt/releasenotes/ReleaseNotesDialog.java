/*
 * Shows the bundled release notes page in a modal dialog the first time each application version
 * runs. showIfNeeded compares the running version with the one last recorded in the application
 * properties. It records the new version and only then builds and shows the dialog, whose
 * constructor loads the page.
 */
package se.pelrabex.mt.releasenotes;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import java.awt.Frame;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import net.miginfocom.swing.MigLayout;

/**
 * "What's new": shown once for each new version.
 */
public class ReleaseNotesDialog extends JDialog {

    /**
     * Property key holding the version whose notes were last shown.
     */
    private static final String SHOWN_KEY = "releaseNotesVersion";

    private ReleaseNotesDialog(Frame owner, URL notes) throws IOException {
        super(owner, true);
        ResourceBundle lang = Babel.getInstance().getLanguageBundle();
        setTitle(String.format(lang.getString("ReleaseNotesDialog.title"), Application.getVersionName()));
        // JEditorPane loads the page from the URL here, so a read failure surfaces as this
        // constructor's IOException.
        JEditorPane pane = new JEditorPane(notes);
        pane.setEditable(false);
        JButton close = new JButton(lang.getString("Close"));
        close.addActionListener(e -> dispose());
        getContentPane().setLayout(new MigLayout("fill", "[grow]", "[grow][]"));
        getContentPane().add(new JScrollPane(pane), "grow, wrap");
        getContentPane().add(close, "right");
        getRootPane().setDefaultButton(close);
        setSize(560, 440);
        setLocationRelativeTo(owner);
    }

    public static void showIfNeeded(Frame owner) {
        String version = Application.getVersionName();
        URL notes = ReleaseNotesDialog.class.getResource("/releasenotes/releasenotes.html");
        if (notes == null || version.equals(ApplicationProperties.getProperty(SHOWN_KEY))) {
            return;
        }
        // The version is stored before the dialog is built, so notes that fail to load are not
        // retried on the next start.
        ApplicationProperties.setProperty(SHOWN_KEY, version);
        ApplicationProperties.storeProperties();
        try {
            new ReleaseNotesDialog(owner, notes).setVisible(true);
        } catch (IOException ex) {
            Logger.getLogger(ReleaseNotesDialog.class.getName()).log(Level.WARNING, null, ex);
        }
    }
}
