package galvovan.repository.manager;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

/**
 * Tells the user that a local repository database is locked by another
 * process and offers to remove the lock files ("*.lock.db") under the local
 * repositories folder, left behind when a program did not end normally.
 */
class RemoveLockDialog {

    private RemoveLockDialog() {
    }

    static void show(Component parent) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        String message = langBundle.getString("This_repository_has_been_locked_by_another_process_on_the_system")
                + "\n" + langBundle.getString("RemoveLockDialog.question");
        int answer = JOptionPane.showConfirmDialog(parent, message, langBundle.getString("Repository_Locked_Title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        try (Stream<Path> files = Files.walk(repositoriesFolder().toPath())) {
            List<Path> locks = files.filter(p -> p.getFileName().toString().endsWith(".lock.db")).collect(Collectors.toList());
            for (Path lock : locks) {
                Files.deleteIfExists(lock);
                Logger.getLogger(RemoveLockDialog.class.getName()).log(Level.INFO, "Removed lock file {0}", lock);
            }
        } catch (IOException ex) {
            Logger.getLogger(RemoveLockDialog.class.getName()).log(Level.WARNING, null, ex);
            JOptionPane.showMessageDialog(parent, ex.getMessage(), langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    // the folder LocalRepositorySourceModel uses: written to "repPath" in the settings folder
    private static File repositoriesFolder() throws IOException {
        File repPath = new File(System.getProperty("2c8.appdata.settings"), "repPath");
        if (repPath.isFile()) {
            String path = Files.readString(repPath.toPath()).trim();
            if (new File(path).isDirectory()) {
                return new File(path);
            }
        }
        return new File(ApplicationProfileDudemeister.instance().getLocalRepositoryPath());
    }
}
