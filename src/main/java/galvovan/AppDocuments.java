/*
 * Opens product documents from a docs folder under the working directory in the desktop's default
 * viewer. Each AppDocType constant pairs a file name with a Swing Action. The action's label comes
 * from the language bundle. Performing the action resolves the file and opens it. On failure it
 * logs a warning and shows the message in an error dialog parented on Application.getMainFrame().
 */
package galvovan;

import galvovan.language.Babel;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Product documents shipped in the installation's {@code docs} folder.
 */
public class AppDocuments {

    private AppDocuments() {
    }

    public enum AppDocType {
        USER_GUIDE("UserGuide.html"),
        SYSTEM_REQUIREMENTS("SystemRequirements.html");

        private final String fileName;

        AppDocType(String fileName) {
            this.fileName = fileName;
        }

        public Action getAction() {
            // The label key is built from the constant's name, so USER_GUIDE looks up
            // "AppDocuments.USER_GUIDE". The lookup happens when the action is created, not when
            // it is performed.
            return new AbstractAction(Babel.getInstance().getLanguageBundle().getString("AppDocuments." + name())) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    File doc = new File(new File(System.getProperty("user.dir"), "docs"), fileName);
                    try {
                        // A missing file is turned into an IOException whose message names the
                        // path, so it takes the same log-and-dialog route as a failure from the
                        // desktop.
                        if (!doc.isFile()) {
                            throw new IOException(doc + " not found");
                        }
                        Desktop.getDesktop().open(doc);
                    } catch (IOException | UnsupportedOperationException ex) {
                        Logger.getLogger(AppDocuments.class.getName()).log(Level.WARNING, null, ex);
                        JOptionPane.showMessageDialog(Application.getMainFrame(), ex.getMessage(),
                                Babel.getInstance().getLanguageBundle().getString("Error"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
        }
    }
}
