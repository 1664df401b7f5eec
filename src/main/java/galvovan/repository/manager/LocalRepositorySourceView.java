/*
 * Provides the local tab's toolbar, context menu and action states for repositories and folders,
 * and implements backup to a zip file, restore from one, and restoring the demo repository. Action
 * states are refreshed on activation, on selection changes and when the model's showFolders
 * property changes. Tree insert and structure-change events trigger a single reload once some
 * repository's settings directory has vanished. Backup and restore run through runFileTask on a
 * SwingWorker, which marks the shell busy, shows any failure in a dialog and optionally reloads.
 */
package galvovan.repository.manager;

import galvovan.repository.manager.RepositoryActions.ActionID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UIToolBar;

/**
 * The 'Local' tab of the repository manager.
 */
class LocalRepositorySourceView extends RepositorySourceView {

    /**
     * The root node for which a reload was last started, so later events under that same root do
     * not reload again.
     */
    private RepositorySourceModel.FolderNode reloadedRoot;

    public LocalRepositorySourceView(LocalRepositorySourceModel model, RepositoryActions actions) {
        super(model, actions);
        addPropertyChangeListener("selection", evt -> updateActions());
        model.addPropertyChangeListener("showFolders", evt -> updateActions());
        // a renamed or moved folder takes its repositories along: read them again from their new place
        model.addTreeModelListener(new TreeModelListener() {
            @Override
            public void treeNodesChanged(TreeModelEvent e) {
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
                reloadIfMoved();
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                reloadIfMoved();
            }
        });
    }

    /** One reload for the events of a change: reloads that overlap may end in either order and list nothing. */
    private void reloadIfMoved() {
        // Reloads only when the root has changed since the last reload and some repository's
        // settings directory is no longer a directory. For example, a folder rename that fires
        // both an insert and a structure change under one root reloads on the first event; the
        // second finds the same root and does nothing.
        if (getModel().getRootNode() != reloadedRoot
                && getModel().getAllRepositories().stream().anyMatch(r -> !r.getSettingsDirectory().isDirectory())) {
            reloadedRoot = getModel().getRootNode();
            reload();
        }
    }

    @Override
    LocalRepositorySourceModel getModel() {
        return (LocalRepositorySourceModel) super.getModel();
    }

    @Override
    String getTitle() {
        return getLangBundle().getString("LocalRepositorySourceView.title");
    }

    @Override
    boolean isTemplatesEnabled() {
        return false;
    }

    @Override
    boolean canCreateTemplate() {
        return false;
    }

    @Override
    Map<JComponent, String> createViews() {
        // This tab adds no extra views.
        return Collections.emptyMap();
    }

    @Override
    void activate() {
        super.activate();
        updateActions();
        createOnActivate();
        openOnActivate();
    }

    @Override
    JPopupMenu getPopupMenu(Selection selection) {
        JPopupMenu menu = new JPopupMenu();
        // Folder actions appear only when folders are both enabled and shown.
        boolean folders = getModel().isFoldersEnabled() && getModel().isShowFolders();
        if (selection.isEmpty() || selection.isSingleFolder()) {
            menu.add(getActions().getAction(ActionID.NEW_REPOSITORY));
            if (folders) {
                menu.add(getActions().getAction(ActionID.NEW_FOLDER));
            }
            // The root folder cannot be renamed or removed.
            if (selection.isSingleFolder() && !selection.getFolders().get(0).getFolder().isRoot()) {
                menu.add(getActions().getAction(ActionID.RENAME_FOLDER));
                menu.add(getActions().getAction(ActionID.REMOVE_FOLDER));
            }
        } else if (selection.isSingleRepository()) {
            menu.add(getActions().getAction(ActionID.OPEN_REPOSITORY));
            menu.add(getActions().getAction(ActionID.RENAME_REPOSITORY));
            menu.add(getActions().getAction(ActionID.REMOVE_REPOSITORIES));
            menu.addSeparator();
            menu.add(getActions().getAction(ActionID.WORKSPACES));
            menu.add(getActions().getAction(ActionID.BACKUP_REPOSITORIES));
        } else if (selection.isRepositories()) {
            menu.add(getActions().getAction(ActionID.REMOVE_REPOSITORIES));
            menu.add(getActions().getAction(ActionID.BACKUP_REPOSITORIES));
        }
        return menu;
    }

    @Override
    UIToolBar createToolBar() {
        UIToolBar bar = super.createToolBar();
        bar.setFloatable(false);
        bar.addLeft(getActions().getAction(ActionID.NEW_REPOSITORY));
        bar.addLeft(getActions().getAction(ActionID.OPEN_REPOSITORY));
        bar.addLeft(getActions().getAction(ActionID.RENAME_REPOSITORY));
        bar.addLeft(getActions().getAction(ActionID.REMOVE_REPOSITORIES));
        if (getModel().isFoldersEnabled()) {
            bar.addSeparatorLeft();
            bar.addLeft(getActions().getAction(ActionID.NEW_FOLDER));
            bar.addLeft(getActions().getAction(ActionID.RENAME_FOLDER));
            bar.addLeft(getActions().getAction(ActionID.REMOVE_FOLDER));
            // The toggle button's pressed state follows the SELECTED_KEY value that updateActions
            // writes.
            bar.addLeft(new JToggleButton(getActions().getAction(ActionID.TOGGLE_FOLDERS)));
        }
        bar.addSeparatorLeft();
        bar.addLeft(getActions().getAction(ActionID.REFRESH));
        return bar;
    }

    private void updateActions() {
        // Returns early while inactive, so only the active view sets the action states.
        if (!isActive()) {
            return;
        }
        Selection selection = getSelection();
        boolean folders = getModel().isFoldersEnabled() && getModel().isShowFolders();
        boolean nonRootFolder = folders && selection.isSingleFolder()
                && !selection.getFolders().get(0).getFolder().isRoot();
        // Opening, renaming and workspaces need exactly one repository, and it must be online.
        boolean single = selection.isSingleRepository() && selection.isOnline();

        getActions().getAction(ActionID.NEW_REPOSITORY).setEnabled(selection.isEmpty() || selection.isSingleFolder());
        getActions().getAction(ActionID.OPEN_REPOSITORY).setEnabled(single);
        getActions().getAction(ActionID.RENAME_REPOSITORY).setEnabled(single);
        getActions().getAction(ActionID.REMOVE_REPOSITORIES).setEnabled(selection.isRepositories());
        getActions().getAction(ActionID.WORKSPACES).setEnabled(single);
        getActions().getAction(ActionID.NEW_FOLDER).setEnabled(folders && (selection.isEmpty() || selection.isSingleFolder()));
        getActions().getAction(ActionID.RENAME_FOLDER).setEnabled(nonRootFolder);
        getActions().getAction(ActionID.REMOVE_FOLDER).setEnabled(nonRootFolder);
        getActions().getAction(ActionID.TOGGLE_FOLDERS).setEnabled(getModel().isFoldersEnabled());
        // Mirrors showFolders into the toggle action's selected state.
        getActions().getAction(ActionID.TOGGLE_FOLDERS).putValue(Action.SELECTED_KEY, getModel().isShowFolders());
        // Template conversion is disabled in this tab.
        getActions().getAction(ActionID.CONVERT_TO_TEMPLATE).setEnabled(false);
        getActions().getAction(ActionID.CONVERT_TO_REPOSITORY).setEnabled(false);
        getActions().getAction(ActionID.REFRESH).setEnabled(true);
        // Backup needs at least one repository in the model, even if none is selected.
        getActions().getAction(ActionID.BACKUP_REPOSITORIES).setEnabled(!getModel().getAllRepositories().isEmpty());
        getActions().getAction(ActionID.RESTORE_REPOSITORIES).setEnabled(true);
        getActions().getAction(ActionID.RESTORE_DEMO_REPOSITORY).setEnabled(true);
    }

    /**
     * Writes the selected repositories (all when none is selected) into one
     * zip file, each repository folder as a top-level entry.
     */
    @Override
    void backupRepositories() {
        List<MTRepositoryConnection> repositories = new ArrayList<>();
        // Selected repositories take precedence; without a repository selection, every repository
        // is backed up.
        if (getSelection().isRepositories()) {
            getSelection().getRepositories().forEach(node -> repositories.add(node.getRepository()));
        } else {
            repositories.addAll(getModel().getAllRepositories());
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Zip", "zip"));
        chooser.setSelectedFile(new File("repositories-backup.zip"));
        // With no repositories, the method returns before the dialog is shown, because the ||
        // check short-circuits.
        if (repositories.isEmpty() || chooser.showSaveDialog(getParentFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Appends ".zip" unless the name already ends with it in any case: "backup" becomes
        // "backup.zip", while "Backup.ZIP" is kept.
        File file = chooser.getSelectedFile().getName().toLowerCase().endsWith(".zip")
                ? chooser.getSelectedFile() : new File(chooser.getSelectedFile().getPath() + ".zip");
        runFileTask(() -> {
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
                for (MTRepositoryConnection repository : repositories) {
                    // a closed database file is consistent; the manager shows while no repository is in use
                    repository.close();
                    // Assumes every connection in the model is local.
                    File dir = ((MTLocalRepositoryConnection) repository).getDataSource().getDirectory();
                    // Entry names are relative to the parent of the repository directory, so each
                    // starts with that directory's name. For example, /x/local/Acme/db/data
                    // becomes "Acme/db/data", with separators turned into '/'.
                    Path base = dir.getParentFile().toPath();
                    try (Stream<Path> files = Files.walk(dir.toPath())) {
                        // Only regular files are stored, so empty directories are not part of the
                        // backup.
                        for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            zos.putNextEntry(new ZipEntry(base.relativize(path).toString().replace(File.separatorChar, '/')));
                            Files.copy(path, zos);
                            zos.closeEntry();
                        }
                    }
                }
            }
            return null;
        }, false);
    }

    /**
     * Unpacks a backup zip into the local repository folder; refuses when a
     * repository or folder of the same name exists.
     */
    @Override
    void restoreRepositories() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Zip", "zip"));
        if (chooser.showOpenDialog(getParentFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        long added = 0;
        try (ZipFile zip = new ZipFile(file)) {
            // Counts the distinct top-level names as the number of repositories being added:
            // entries "A/x", "A/y" and "B/z" give 2. A file that cannot be read as a zip gives 0
            // here and fails later inside the task.
            added = zip.stream().map(entry -> entry.getName().split("/")[0]).distinct().count();
        } catch (IOException ex) {
            // not a zip: the restore below reports it
        }
        // Stops before any file is touched when demoLicenseLimitReached reports the limit for this
        // many additions.
        if (demoLicenseLimitReached(added)) {
            return;
        }
        File target = getModel().getSourceDirectory();
        runFileTask(() -> {
            try (ZipFile zip = new ZipFile(file)) {
                // Every entry is checked before anything is unpacked, so a name clash leaves the
                // target directory unchanged.
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String top = entry.getName().split("/")[0];
                    if (new File(target, top).exists()) {
                        throw new IOException(String.format(getLangBundle().getString("LocalRepositorySourceView.restoreExists"), top));
                    }
                }
            }
            // Unpacking reads the file again as a stream, after the ZipFile used for the check is
            // closed.
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
                FileUtil.unpack(zis, target);
            }
            return null;
        }, true);
    }

    @Override
    void restoreDemoRepository() {
        String name = getLangBundle().getString("galvovan.repository.viewer.LocalRepositoryModel.demoCompany");
        // The demo repository's folder name comes from the language bundle. If that folder exists,
        // nothing is restored.
        if (new File(getModel().getSourceDirectory(), name).exists()) {
            JOptionPane.showMessageDialog(getParentFrame(), String.format(getLangBundle().getString("LocalRepositorySourceView.restoreExists"), name),
                    getLangBundle().getString("Error"), JOptionPane.INFORMATION_MESSAGE);
        } else if (!demoLicenseLimitReached(1)) {
            getModel().restoreDemoRepository();
        }
    }

    /**
     * Returns Void so a task can serve directly as the worker's result while still throwing
     * checked exceptions.
     */
    private interface FileTask {

        Void run() throws Exception;
    }

    private void runFileTask(FileTask task, boolean reload) {
        // Busy is set on the calling thread before the worker starts and is cleared in done,
        // whatever the outcome.
        getModel().getShell().setBusy(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                return task.run();
            }

            @Override
            protected void done() {
                getModel().getShell().setBusy(false);
                try {
                    get();
                } catch (Exception ex) {
                    Logger.getLogger(LocalRepositorySourceView.class.getName()).log(Level.WARNING, null, ex);
                    // get wraps a task failure in ExecutionException, so the dialog shows the
                    // underlying cause's message.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(getParentFrame(), cause.getMessage(),
                            getLangBundle().getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
                // When requested, the reload runs after failures as well, so a partly unpacked
                // restore still shows up.
                if (reload) {
                    reload();
                }
            }
        }.execute();
    }
}
