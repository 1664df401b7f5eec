package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Tells the user that the repository being opened is locked by another
 * process. The database takes over a lock left behind by a program that
 * ended abnormally by itself, so a lock reported here belongs to a running
 * program (another window of this program, the command line) and is not
 * removed: the user closes that program and opens the repository again.
 */
class RemoveLockDialog {

    private RemoveLockDialog() {
    }

    static void show(Component parent) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        JOptionPane.showMessageDialog(parent,
                langBundle.getString("This_repository_has_been_locked_by_another_process_on_the_system")
                + "\n" + langBundle.getString("RemoveLockDialog.closeOther"),
                langBundle.getString("Repository_Locked_Title"), JOptionPane.WARNING_MESSAGE);
    }
}
