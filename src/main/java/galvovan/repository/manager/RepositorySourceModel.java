/*
 * Abstract tree-table model that shows repositories either nested in folders or as one flat list
 * under the root. Subclasses do the storage work (loading, creating, renaming, moving, removing),
 * and this class updates an in-memory tree of FolderNode and RepositoryNode objects to match. The
 * tree changes only after each storage step has run, through a WorkChain or a SwingWorker. Each
 * change is announced to tree listeners and to RepositorySourceModelListeners. Besides the folder
 * hierarchy, allRepositories holds every repository node in the current sort order, and in flat
 * view it supplies the root's children. reload builds the real tree; until then getRootNode
 * supplies an empty root.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * The *Impl methods and loadContent do the backend work. The non-Impl wrappers sequence that work
 * with tree updates, busy state and error dialogs.
 */
public abstract class RepositorySourceModel implements TreeTableModel {

    static final String PROGRESS_CALLER_ID = "repositoryManager";

    /**
     * Logical column ids. When the model-count column is hidden, visible column indexes are mapped
     * to these through realColumn.
     */
    private static final int COLUMN_TITLE = 0;
    private static final int COLUMN_VERSION = 1;
    private static final int COLUMN_MODEL_COUNT = 2;
    private static final int COLUMN_CREATED = 3;
    private static final int COLUMN_MODIFIED = 4;

    /**
     * Read once in the constructor; every dialog title and column name comes from this bundle.
     */
    private final ResourceBundle langBundle;
    private final MTStore store;
    private final PropertyChangeSupport pcs;
    private final EventListenerList listeners;
    private final UIProgressBar progress;
    private final Shell shell;
    /**
     * Null until getRootNode or createContent runs; each successful reload replaces it with a
     * freshly built tree.
     */
    private FolderNode rootFolderNode;
    /**
     * Flat list of every RepositoryNode attached under the tree, kept sorted by
     * compareRepositories. FolderNode answers child queries from this list when folders are
     * hidden.
     */
    private final List<RepositoryNode> allRepositories;
    /**
     * The stored user choice only; isShowFolders also requires the subclass to report folder
     * support.
     */
    private boolean showFolders;
    /**
     * Holds a visible table column index, not a logical id; compareRepositories translates it
     * through realColumn at compare time.
     */
    private int sortColumn = 0;
    private boolean sortAscending = true;
    /**
     * Defaults to hidden, so getColumnCount starts at 4.
     */
    private boolean showModelCount = false;

    public RepositorySourceModel(MTStore store, UIProgressBar progress, Shell shell) {
        this.langBundle = Babel.getInstance().getLanguageBundle();
        this.store = store;
        this.pcs = new PropertyChangeSupport(this);
        this.listeners = new EventListenerList();
        this.progress = progress;
        this.shell = shell;
        // Falls back to flat view when the property is absent.
        this.showFolders = ApplicationProperties.getBoolean("repAdvancedView", false);
        this.allRepositories = new ArrayList<>();
    }

    Shell getShell() {
        return shell;
    }

    public boolean isShowModelCount() {
        return showModelCount;
    }

    /**
     * Acts only on an actual change. The new value alters getColumnCount and the realColumn
     * mapping at once; when reload is true, reload then rebuilds the content and fires a structure
     * change from the root.
     */
    public void setShowModelCount(boolean showModelCount, boolean reload) {
        if (isShowModelCount() != showModelCount) {
            this.showModelCount = showModelCount;
            if (reload) {
                reload();
            }
        }
    }

    abstract void dispose();

    abstract boolean isFoldersEnabled();
    abstract boolean isRepositoryTemplatesEnabled();
    abstract void setRepositoryTemplatesEnabled(boolean enabled);
    abstract RepositoryFolder getRootFolder();
    /**
     * The map is keyed by folder, and each entry's key lists the folder's subfolders and its value
     * lists its repositories. createContent walks it from getRootFolder, so a folder missing from
     * the map gets no children.
     */
    abstract Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent() throws IOException;
    abstract void openRepositoryConnection(
            MTRepositoryConnection repository, Runnable onSuccess, Runnable onFailure);
    abstract List<MTRepositoryHeader> loadTemplates();
    abstract Map<String, String> loadConfigurations();
    abstract String loadConfigurationContent(String id);
    abstract CreateRepositoryResult createRepositoryImpl(
            FolderNode parent, String name, long projectId, Collection<Long> languageIds, long defaultLanguageId);
    abstract CreateRepositoryResult createRepositoryImpl(
            FolderNode parent, String name, boolean loadStructure, String configuration);
    abstract CreateFolderResult createFolderImpl(final FolderNode parent, final String name);
    abstract void removeFolderImpl(final FolderNode folder) throws Exception;
    abstract void moveRepositoriesImpl(final Collection<RepositoryNode> repositories,
            final FolderNode newParent) throws Exception;
    abstract void moveFoldersImpl(final Collection<FolderNode> folders, final FolderNode newParent) throws Exception;
    abstract void renameRepositoryImpl(final RepositoryNode repositoryNode, final String newName) throws Exception;
    abstract void renameFolderImpl(final FolderNode folderNode, final String newName) throws Exception;

    /**
     * Reads rootFolderNode directly, so content must exist (or getRootNode must have run) before
     * sorting. sortContent re-sorts every level and fires the structure events.
     */
    final void sortByColumn(int column, boolean ascending) {
        sortColumn = column;
        sortAscending = ascending;
        rootFolderNode.sortContent();
    }

    final int getSortColumn() {
        return sortColumn;
    }

    final boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * Folder view needs both the stored flag and subclass support; with either one false, the
     * whole tree is shown flat.
     */
    final boolean isShowFolders() {
        return showFolders && isFoldersEnabled();
    }

    /**
     * Returns the previous flag. The structure event from the root makes views re-query children,
     * which switch between folder layout and the flat allRepositories layout.
     */
    boolean setShowFolders(boolean showFolders) {
        boolean oldValue = this.showFolders;
        if (this.showFolders != showFolders) {
            this.showFolders = showFolders;
            fireStructureChanged(getRootNode().getPath());
            firePropertyChange("showFolders", !showFolders, showFolders);
        }
        return oldValue;
    }

    public int getRepositoryCount() {
        return allRepositories.size();
    }

    /**
     * Builds a new list on every call, in the current sort order of allRepositories.
     */
    public List<? extends MTRepositoryConnection> getAllRepositories() {
        List result = new ArrayList<MTRepositoryConnection>();
        for (RepositoryNode node : allRepositories) {
            result.add(node.getRepository());
        }
        return result;
    }

    /**
     * Only repositories placed directly in the root folder; repositories in subfolders are not
     * included.
     */
    public List<? extends MTRepositoryConnection> getRootRepositories() {
        List result = new ArrayList<MTRepositoryConnection>();
        for (RepositoryNode node : rootFolderNode.repositories) {
            result.add(node.getRepository());
        }
        return result;
    }

    public void addRepositorySourceModelListener(RepositorySourceModelListener l) {
        listeners.add(RepositorySourceModelListener.class, l);
    }

    public void removeRepositorySourceModelListener(RepositorySourceModelListener l) {
        listeners.remove(RepositorySourceModelListener.class, l);
    }

    /**
     * Steps run in order: set busy, read the server's template flag for remote stores (false for
     * local ones), pass it to the subclass, load content, then finish with either the content or
     * the failure. Busy is cleared in the final step on both outcomes.
     */
    void reload() {
        WorkChain
                .start().make(() -> {
                    getShell().setBusy(true);
                    if (getStore().isRemote()) {
                        return getStore().getServer().isRepositoryTemplatesEnabled();
                    }
                    return false;
                })
                .send(repositoryTemplates -> setRepositoryTemplatesEnabled(repositoryTemplates))
                .thenMake(given -> loadContent())
                .send((content, ex) -> {
                    getShell().setBusy(false);

                    // ex is an optional failure. An IOException from loading becomes an error
                    // dialog, and any other failure is rethrown wrapped.
                    if (ex.isPresent()) {
                        Throwable th = ex.get();
                        if (th instanceof IOException) {
                            JOptionPane.showMessageDialog(
                                    Application.getMainFrame(), th.getMessage(),
                                    langBundle.getString("disk.error.list-files.title"), JOptionPane.ERROR_MESSAGE);

                        } else {
                            throw new RuntimeException(th);
                        }

                    } else {
                        // The tree must be rebuilt before the event, because listeners re-query
                        // getRootNode, which now returns the new root.
                        createContent(content);
                        fireStructureChanged(getRootNode().getPath());
                    }

                    // Elapsed nanoseconds since Application.start divided by 1e9; for example,
                    // 2,500,000,000 ns prints "2.5 s". The rethrow branch never reaches this line.
                    System.out.println("Perceived startup time: " + (System.nanoTime() - Application.start) / 1e9 + " s");
                })
                .done();
    }

    void reloadDashboard() {
    }

    void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(propertyName, l);
    }

    void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(propertyName, l);
    }

    void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }

    UIProgressBar getProgress() {
        return progress;
    }

    MTStore getStore() {
        return store;
    }

    /**
     * Lazily creates an empty root for the subclass's root folder, so the tree can be queried
     * before any content is loaded.
     */
    FolderNode getRootNode() {
        if (rootFolderNode == null) {
            rootFolderNode = new FolderNode(null, getRootFolder());
        }
        return rootFolderNode;
    }

    /**
     * The base answer is true; the method is not final.
     */
    public boolean isConnected() {
        return true;
    }

    RepositoryNode findRepository(Predicate<RepositoryNode> predicate) {
        return findRepository(getRootNode(), predicate);
    }

    /**
     * Depth-first search: a folder's own repositories are tested before its subfolders are
     * searched in list order. The first match is returned, or null if nothing in the subtree
     * matches.
     */
    private RepositoryNode findRepository(FolderNode parent, Predicate<RepositoryNode> predicate) {
        for (RepositoryNode repo : parent.repositories) {
            if (predicate.test(repo)) {
                return repo;
            }
        }
        for (FolderNode subFolder : parent.subFolders) {
            RepositoryNode repo = findRepository(subFolder, predicate);
            if (repo != null) {
                return repo;
            }
        }
        return null;
    }

    /**
     * Exact mode compares case-sensitively; otherwise it is a case-insensitive prefix test, so
     * "ab" matches "Abc". Reads rootFolderNode directly, so content must already be loaded.
     */
    RepositoryNode findRepository(String title, boolean exaxtMatch) {
        return findRepository(rootFolderNode, (t) -> exaxtMatch
                ? title.equals(t.getRepository().getName())
                : t.getRepository().getName().toLowerCase().startsWith(title.toLowerCase()));
    }

    /**
     * Runs synchronously on the caller's thread; templateId is handed to the Impl as its projectId
     * argument. createRepositoryCommon adds properties and the tree node only when the result is
     * OK.
     */
    CreateRepositoryResult createRepository(
            FolderNode parent, String name, long templateId, Collection<Long> languageIds, long defaultLanguageId) {

        final CreateRepositoryResult result = createRepositoryImpl(parent, name, templateId, languageIds, defaultLanguageId);
        createRepositoryCommon(parent, result);
        return result;
    }

    CreateRepositoryResult createRepository(FolderNode parent, String name, boolean loadStructure, String configuration) {
        final CreateRepositoryResult result = createRepositoryImpl(parent, name, loadStructure, configuration);
        createRepositoryCommon(parent, result);
        return result;
    }

    /**
     * The Impl runs synchronously, but the tree insertion is queued to the event thread, so the
     * result returns before the new node appears.
     */
    CreateFolderResult createFolder(final FolderNode parent, final String name) {
        final CreateFolderResult result = createFolderImpl(parent, name);
        if (result.getMessage() == CreateFolderResult.Message.OK) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // addSubFolder re-parents the new node, sorts the list and fires the insert
                    // event.
                    parent.addSubFolder(new FolderNode(parent, result.getFolder()));
                }
            });
        }
        return result;
    }

    void renameRepository(final RepositoryNode repositoryNode, final String newName) {
        // Captured before the background rename, because the repository reports its new name
        // afterwards and listeners need the old one.
        final String oldName = repositoryNode.getRepository().getName();

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                renameRepositoryImpl(repositoryNode, newName);
                return null;
            }
            
            @Override
            protected void done() {
                // get() rethrows any background failure. On failure the node is left untouched and
                // only a log entry and a dialog follow.
                try {
                    get();
                    // Renaming can change the sort position, so the node is removed and re-added
                    // in its folder.
                    repositoryNode.nodeChanged();
                    fireRepositoryRenamed(repositoryNode, oldName);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);

                    JOptionPane.showMessageDialog(null, langBundle.getString(
                            "galvovan.repository.manager.RepositorySourceModel.renameRepositoriesError"),
                            langBundle.getString("Cannot_rename_repository"), JOptionPane.ERROR_MESSAGE);
                }
            }            
        }.execute();
    }

    void renameFolder(final FolderNode folderNode, final String newName) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                renameFolderImpl(folderNode, newName);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Lets the parent re-sort its subfolders by the new name and fire a structure
                    // change.
                    folderNode.nodeChanged();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);

                    JOptionPane.showMessageDialog(null, langBundle.getString(
                            "galvovan.repository.manager.RepositorySourceModel.renameFolderError"),
                            langBundle.getString("Cannot_rename_folder"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Deletions run one by one in the background. The first delete() that returns false throws and
     * stops the loop, so repositories deleted earlier stay removed from the tree while the rest
     * remain.
     */
    void removeRepositories(final Collection<RepositoryNode> nodes) {
        new SwingWorker<Void, RepositoryNode>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Busy is set from the worker thread and cleared in done(), which runs after the
                // loop ends either way.
                getShell().setBusy(true);

                for (RepositoryNode node : nodes) {
                    if (node.getRepository().delete()) {
                        // Each successful deletion is published at once, so the tree loses nodes
                        // progressively on the event thread.
                        publish(node);
                    } else {
                        throw new Exception("Could not delete repository: " + node.getRepository().getName());
                    }
                }
                return null;
            }
            @Override
            protected void process(List<RepositoryNode> chunks) {
                for (RepositoryNode node : chunks) {
                    // A node with no parent is already detached, and is skipped so it gets no
                    // second removal event.
                    if (node.parent != null) {
                        node.parent.removeRepository(node);
                        fireRepositoryRemoved(node);
                    }
                }
            }
            @Override
            protected void done() {
                getShell().setBusy(false);

                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);

                    JOptionPane.showMessageDialog(null, langBundle.getString(
                            "galvovan.repository.manager.RepositorySourceModel.removeRepositoriesError"),
                            langBundle.getString("Cannot_remove_repositories"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    void removeFolder(final FolderNode folder) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                removeFolderImpl(folder);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // The in-memory node is dropped only after the backend removal succeeded. The
                    // folder must have a parent, so the root cannot go through here.
                    folder.parent.removeFolder(folder);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);

                    JOptionPane.showMessageDialog(null, langBundle.getString(
                            "galvovan.repository.manager.RepositorySourceModel.removeFolderError"),
                            langBundle.getString("Cannot_remove_folder"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Checks every node before starting. One name clash with a folder or repository directly in
     * newParent ends the whole move silently, with no dialog and no backend call. Names are
     * compared case-sensitively.
     */
    void moveRepositories(final Collection<RepositoryNode> repositories, final FolderNode newParent) {
        for (RepositoryNode node : repositories) {
            String name = node.getRepository().getName();
            // The empty branch means no clash, and checking continues with the next node.
            if (!newParent.hasFolder(name) && !newParent.hasRepository(name)) {
            } else {
                return;
            }
        }

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                moveRepositoriesImpl(repositories, newParent);
                return null;
            }
            @Override
            protected void done() {
                try {
                    get();
                    // Runs on the event thread after the backend move succeeded. removeRepository
                    // drops the node from both lists and fires a removal; addRepository puts it
                    // back in both and fires an insert at the new place.
                    for (RepositoryNode node : repositories) {
                        // remove from UI structure
                        node.parent.removeRepository(node);

                        // add at new position
                        newParent.addRepository(node);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(RepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);

                    JOptionPane.showMessageDialog(null, langBundle.getString(
                            "galvovan.repository.manager.RepositorySourceModel.moveRepositoriesError"),
                            langBundle.getString("Cannot_move_repository"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    void moveFolders(final Collection<FolderNode> folders, final FolderNode newParent) {
        for (FolderNode node : folders) {
            // A move list containing the root folder is refused entirely.
            if (node.getFolder().isRoot()) {
                return;
            }

            String name = node.getFolder().getName();
            // Same silent, case-sensitive name-clash rule as for repositories: any clash cancels
            // the whole move.
            if (!newParent.hasFolder(name) && !newParent.hasRepository(name)) {
            } else {
                return;
            }
        }

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                moveFoldersImpl(folders, newParent);
                return null;
            }
            @Override
            protected void done() {
                try {
                    get();
                    // Remove then add: removeFolder clears the parent link and fires a removal,
                    // then addSubFolder sets the new parent, sorts and fires an insert at the
                    // sorted index.
                    for (FolderNode node : folders) {
                        // remove from UI structure
                        node.parent.removeFolder(node);

                        // add at new position
                        newParent.addSubFolder(node);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(RepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);

                    JOptionPane.showMessageDialog(null, langBundle.getString(
                            "galvovan.repository.manager.RepositorySourceModel.moveFoldersError"),
                            langBundle.getString("Cannot_move_folders"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * The event is built once and shared by every registered RepositorySourceModelListener. Each
     * fire method passes its own integer code and the repository.
     */
    void fireRepositoryRenamed(RepositoryNode repository, String oldName) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(
                this, 1,
                repository.getRepository(), oldName);
        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryRenamed(evt);
        }
    }

    void fireRepositoryRemoved(RepositoryNode repository) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(
                this, 0, repository.getRepository());
        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryRemoved(evt);
        }
    }

    void fireRepositoryConverted(RepositoryNode repository) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(
                this, 2, repository.getRepository());
        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryConverted(evt);
        }
    }

    void fireRepositoryStatusChanged(RepositoryNode repository) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(
                this, 3, repository.getRepository());
        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryStatusChanged(evt);
        }
    }

    void fireRepositoryProgressChanged(RepositoryNode repository) {
        RepositorySourceModelEvent evt = new RepositorySourceModelEvent(
                this, 4, repository.getRepository());
        for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
            l.repositoryProgressChanged(evt);
        }
    }

    // Implementation of the TreeTableModel interface
    @Override
    public Class<?> getColumnClass(int column) {
        // Every column reports Object.class.
        return Object.class;
    }

    @Override
    public int getColumnCount() {
        // Adds the model-count column only when it is switched on.
        return showModelCount ? 5 : 4;
    }

    @Override
    public String getColumnName(int column) {
        // The visible index goes through realColumn first. With the count hidden, visible column 2
        // becomes 3 and shows "Created"; default covers the modified column.
        switch (realColumn(column)) {
            case COLUMN_TITLE:
                return langBundle.getString("Name");
            case COLUMN_VERSION:
                return langBundle.getString("RepositorySourceModel.version");
            case COLUMN_MODEL_COUNT:
                return langBundle.getString("Model_count");
            case COLUMN_CREATED:
                return langBundle.getString("Created");
            default:
                return langBundle.getString("Last_modified");
        }
    }

    @Override
    public int getHierarchicalColumn() {
        // The tree handles are drawn in column 0, the name column.
        return 0;
    }

    @Override
    public Object getValueAt(Object object, int column) {
        if (object instanceof FolderNode) {
            // Title is column 0 in both layouts, so no realColumn call is needed here. Folder rows
            // show only their name and leave the other cells empty.
            return column == COLUMN_TITLE ? ((FolderNode) object).getFolder().getName() : "";
        } else {
            MTRepositoryConnection rep = ((RepositoryNode) object).getRepository();
            switch (realColumn(column)) {
                case COLUMN_TITLE:
                    return rep.getName();
                case COLUMN_VERSION:
                    return getVersion(rep);
                case COLUMN_MODEL_COUNT:
                    // The count is shown only when the status is exactly "ONLINE"; any other
                    // status shows "#".
                    return !"ONLINE".equals(rep.getStatus()) ? "#" : rep.getModelCount();
                case COLUMN_CREATED:
                    return StringUtil.dateTime(rep.getCreated());
                default:
                    return StringUtil.dateTime(rep.getLastModified());
            }
        }
    }

    @Override
    public boolean isCellEditable(Object object, int column) {
        // The table is read-only; setValueAt below accordingly does nothing.
        return false;
    }

    @Override
    public void setValueAt(Object object, Object newValue, int column) {
    }

    // Implementation of the TreeModel interface
    @Override
    public void addTreeModelListener(TreeModelListener l) {
        // Tree listeners share the list with RepositorySourceModelListeners, kept apart by their
        // class key.
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Repository nodes have no children.
        if (parent instanceof FolderNode) {
            return  ((FolderNode) parent).getChild(index);
        }
        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent instanceof FolderNode) {
            return  ((FolderNode) parent).getChildCount();
        }
        return 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent instanceof FolderNode) {
            return  ((FolderNode) parent).getIndexOfChild(child);
        }
        // -1 is what TreeModel expects for a child not found under this parent.
        return -1;
    }

    @Override
    public Object getRoot() {
        return getRootNode();
    }

    @Override
    public boolean isLeaf(Object node) {
        if (node instanceof FolderNode) {
            return ((FolderNode) node).isLeaf();
        }
        // Repository nodes are always leaves.
        return true;
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    // Notification
    private void fireStructureChanged(TreePath path) {
        // A path-only event tells listeners to re-read everything below that path.
        TreeModelEvent evt = new TreeModelEvent(this, path);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(evt);
        }
    }

    /**
     * @return version string
     */
    protected String getVersion(MTRepositoryConnection conn) {
        // The base implementation ignores conn and uses the application's version; major 3 and
        // minor 2 give "3.2". Sorting on this column uses the repository's databaseVersion
        // property instead.
        return Application.getVersion().getMajor() + "." + Application.getVersion().getMinor();
    }

    /**
     * Empties only the flat list, so only the flat layout loses its children; folder nodes keep
     * their own lists.
     */
    protected void clear() {
        allRepositories.clear();
        fireStructureChanged(new TreePath(getRoot()));
    }

    /**
     * With the count hidden, visible indexes 2 and up shift by one: 2 maps to Created and 3 to
     * Modified. With the count shown, the index is used unchanged.
     */
    private int realColumn(int tableColumn) {
        return tableColumn >= COLUMN_MODEL_COUNT && !showModelCount ? tableColumn + 1 : tableColumn;
    }

    private void createContent(Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> content) {
        // The recursion only appends, so the list is cleared first to avoid duplicates from an
        // earlier load.
        allRepositories.clear();
        // If getRootFolder returns null, the root stays null.
        rootFolderNode = createContent(null, getRootFolder(), content);
        // The per-folder sorting orders only each folder's own list, so the merged flat list is
        // sorted once the whole tree is built.
        sortRepositoryNodes(allRepositories);
    }

    private FolderNode createContent(
            FolderNode parent, RepositoryFolder folder,
            Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> content) {
        if (folder == null) {
            return null;
        }

        FolderNode node = new FolderNode(parent, folder);

        // Looked up with the folder object's equals and hashCode as the key.
        Entry<List<RepositoryFolder>, List<MTRepositoryConnection>> entry = content.get(folder);
        if (entry != null) {
            // Sorts the loaded lists in place, so folder and repository nodes are created in
            // display order.
            sortFolders(entry.getKey());
            sortRepositories(entry.getValue());

            for (RepositoryFolder subFolder : entry.getKey()) {
                node.subFolders.add(createContent(node, subFolder, content));
            }
            for (MTRepositoryConnection repo : entry.getValue()) {
                RepositoryNode repoNode = new RepositoryNode(node, repo);
                node.repositories.add(repoNode);
                // Every repository goes into both its folder's list and the flat list.
                allRepositories.add(repoNode);
            }
        }

        return node;
    }

    private void sortRepositoryNodes(List<RepositoryNode> list) {
        Collections.sort(list, new Comparator<RepositoryNode>() {
            @Override
            public int compare(RepositoryNode o1, RepositoryNode o2) {
                return compareRepositories(o1.getRepository(), o2.getRepository());
            }
        });
    }

    private void sortRepositories(List<MTRepositoryConnection> list) {
        Collections.sort(list, new Comparator<MTRepositoryConnection>() {
            @Override
            public int compare(MTRepositoryConnection o1, MTRepositoryConnection o2) {
                return compareRepositories(o1, o2);
            }
        });
    }

    /**
     * Descending order is done by swapping the arguments. With sort descending, names "a" and "b"
     * compare as "b" against "a", which is positive.
     */
    private int compareRepositories(MTRepositoryConnection repo1, MTRepositoryConnection repo2) {
        // change order for descending sort
        if (!isSortAscending()) {
            MTRepositoryConnection tmp = repo1;
            repo1 = repo2;
            repo2 = tmp;
        }

        switch (realColumn(sortColumn)) {
            case COLUMN_TITLE:
                return repo1.getName().compareToIgnoreCase(repo2.getName());
            case COLUMN_VERSION:
                // A repository without the property counts as version -1, so it sorts first when
                // ascending.
                Integer version1 = repo1.getIntegerProperty("databaseVersion", -1);
                Integer version2 = repo2.getIntegerProperty("databaseVersion", -1);
                return version1.compareTo(version2);
            case COLUMN_MODEL_COUNT:
                return Integer.compare(repo1.getModelCount(), repo2.getModelCount());
            case COLUMN_CREATED:
                return compareDates(repo1.getCreated(), repo2.getCreated());
            case COLUMN_MODIFIED:
                return compareDates(repo1.getLastModified(), repo2.getLastModified());
        }
        // Only reached for an index outside the known columns; all repositories then compare as
        // equal.
        return 0;
    }

    /**
     * A null date sorts before any real date, and two nulls count as equal.
     */
    private int compareDates(Date date1, Date date2) {
        if (date1 == null) {
            return date2 == null ? 0 : -1;
        }
        if (date2 == null) {
            return 1;
        }
        return date1 == null ? -1 : date1.compareTo(date2);
    }

    /**
     * Folders always sort by name, case-insensitively and ascending, whatever the column sort
     * settings are.
     */
    private void sortFolderNodes(List<FolderNode> list) {
        Collections.sort(list, new Comparator<FolderNode>() {
            @Override
            public int compare(FolderNode o1, FolderNode o2) {
                return o1.getFolder().getName().compareToIgnoreCase(o2.getFolder().getName());
            }
        });
    }

    private void sortFolders(List<RepositoryFolder> list) {
        Collections.sort(list, new Comparator<RepositoryFolder>() {
            @Override
            public int compare(RepositoryFolder o1, RepositoryFolder o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Does nothing unless the result is OK. The initial properties give the same timestamp for
     * created and lastModified, a model count of "0", the data-source factory's version, and the
     * default colour profile path when that file exists.
     */
    private void createRepositoryCommon(final FolderNode parent, final CreateRepositoryResult result) {
        if (result.getMessage() == CreateRepositoryResult.Message.OK) {
            Map<String, String> props = new HashMap<>();

            Date date = new Date();

            props.put("created", StringUtil.dateTime(date));
            props.put("lastModified", StringUtil.dateTime(date));
            props.put("modelCount", "0");

            DataSourceFactory dsFactory = ExtensionFramework.getService(DataSourceFactory.class);

            props.put("databaseVersion", "" + dsFactory.getVersion());

            File defaultProfile
                    = new DefaultProfiles().getDefaultProfile(DefaultProfiles.ProfileType.COLOR_PROFILE);
            if (defaultProfile != null && defaultProfile.exists()) {
                props.put("defaultColorProfile", defaultProfile.getAbsolutePath());
            }

            // create properties file
            result.getRepository().storePropertiesForNewRepository(props);

            // Inserted on the event thread; addRepository also adds the node to the flat list and
            // fires the insert event.
            SwingUtilities.invokeLater(() -> parent.addRepository(new RepositoryNode(parent, result.getRepository())));
        }
    }

    /**
     * Pairs the backend outcome with the repository; code in this class reads the repository only
     * when the message is OK.
     */
    static class CreateRepositoryResult {

        enum Message {
            INCOMPATIBLE_VERSION, NAME_RESERVED, DUPLICATE, ILLEGAL_CHARACTERS, ENDS_WITH_PERIOD,
            FOLDER_EXISTS, UNKNOWN_ERROR, ERROR_IMPORT_FILE, IN_PROGRESS, OK
        }

        private MTRepositoryConnection repository;
        private Message message;

        public CreateRepositoryResult(MTRepositoryConnection repository, Message message) {
            this.repository = repository;
            this.message = message;
        }

        public MTRepositoryConnection getRepository() {
            return repository;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * Same pairing for folders; the folder is read only when the message is OK.
     */
    static class CreateFolderResult {

        enum Message {
            EXISTING_FOLDER, EXISTING_REPOSITORY, ENDS_WITH_PERIOD, ILLEGAL_CHARACTERS, OK
        }

        private RepositoryFolder folder;
        private Message message;

        public CreateFolderResult(RepositoryFolder folder, Message message) {
            this.folder = folder;
            this.message = message;
        }

        public RepositoryFolder getFolder() {
            return folder;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * Supplied by subclasses; instances serve as keys of the map returned by loadContent.
     */
    public interface RepositoryFolder {

        public boolean isRoot();
        public String getName();
    }

    /**
     * Inner class, so it reads the outer model's view mode, root and flat list.
     */
    class RepositoryNode {

        /**
         * Set by FolderNode.addRepository and cleared to null by removeRepository.
         */
        private FolderNode parent;
        private final MTRepositoryConnection repository;

        public RepositoryNode(FolderNode parent, MTRepositoryConnection repository) {
            this.parent = parent;
            this.repository = repository;
        }

        public MTRepositoryConnection getRepository() {
            return repository;
        }

        FolderNode getParent() {
            return parent;
        }

        /**
         * In folder view the path runs through all ancestor folders, which needs a non-null
         * parent. In flat view it is always root plus this node.
         */
        public TreePath getPath() {
            if (isShowFolders()) {
                TreePath parentPath = getParent().getPath();
                return parentPath.pathByAddingChild(this);
            } else {
                return new TreePath(new Object[]{rootFolderNode, this});
            }
        }

        public void nodeChanged() {
            // A local copy is needed because removeRepository sets this.parent to null before
            // addRepository runs.
            FolderNode theParent = parent;
            theParent.removeRepository(this);
            theParent.addRepository(this);
        }
    }

    /**
     * In folder view the children are the subfolders first and then the repositories, so a
     * repository's child index is its list position plus subFolders.size().
     */
    class FolderNode {
        private FolderNode parent;
        private final RepositoryFolder folder;
        private final List<FolderNode> subFolders;
        private final List<RepositoryNode> repositories;

        public FolderNode(FolderNode parent, RepositoryFolder folder) {
            this.parent = parent;
            this.folder = folder;
            subFolders = new ArrayList<>();
            repositories = new ArrayList<>();
        }

        FolderNode getParent() {
            return parent;
        }

        void addSubFolder(FolderNode subFolder) {
            // Re-parents first, because getPath of the inserted node and later removals rely on
            // the link.
            subFolder.parent = this;
            subFolders.add(subFolder);

            sortFolderNodes(subFolders);

            // Read after sorting, so the event reports the node's final position.
            int index = getIndexOfChild(subFolder);
            TreeModelEvent evt = new TreeModelEvent(
                    RepositorySourceModel.this, getPath(), new int[]{index}, new Object[]{subFolder});
            for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                l.treeNodesInserted(evt);
            }
        }

        void addRepository(RepositoryNode repository) {
            // Sets the back link here, so callers can pass a node that is detached or moved from
            // elsewhere.
            repository.parent = this;

            repositories.add(repository);
            sortRepositoryNodes(repositories);

            allRepositories.add(repository);
            sortRepositoryNodes(allRepositories);

            // Read after both sorts. In flat view it is the position in allRepositories, matching
            // the root path used for the event.
            int index = getIndexOfChild(repository);
            TreeModelEvent evt = new TreeModelEvent(RepositorySourceModel.this,
                    isShowFolders() ? getPath() : rootFolderNode.getPath(), new int[]{index}, new Object[]{repository});
            for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                l.treeNodesInserted(evt);
            }
        }

        /**
         * Post-order, so subfolders are sorted before this level; allRepositories is re-sorted at
         * each level and ends in the current order.
         */
        public void sortContent() {
            for (FolderNode subFolder : subFolders) {
                subFolder.sortContent();
            }

            // repositories
            sortRepositoryNodes(repositories);
            sortRepositoryNodes(allRepositories);

            // folders
            sortFolderNodes(subFolders);

            // notify
            if (this == rootFolderNode || isShowFolders()) {
                fireStructureChanged(getPath());
            }
        }

        public RepositoryFolder getFolder() {
            return folder;
        }

        public void nodeChanged() {
            // A renamed folder may change position, so its parent re-sorts and fires a structure
            // change.
            parent.sortContent();
        }

        public Object getChild(int index) {
            if (isShowFolders()) {
                // With two subfolders, index 1 is the second folder and index 3 is
                // repositories.get(1). In flat view every index reads the flat list.
                return index < subFolders.size() ? subFolders.get(index) : repositories.get(index - subFolders.size());
            }
            return allRepositories.get(index);
        }

        /**
         * Searches all depths and compares by identity.
         */
        public boolean isSubFolder(FolderNode folderNode) {
            for (FolderNode subFolder : subFolders) {
                if (subFolder == folderNode) {
                    return true;
                }
                if (subFolder.isSubFolder(folderNode)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True if this folder or any folder below it holds a repository.
         */
        public boolean hasRepositories() {
            if (!repositories.isEmpty()) {
                return true;
            }
            for (FolderNode subFolder : subFolders) {
                if (subFolder.hasRepositories()) {
                    return true;
                }
            }
            return false;
        }

        public int getChildCount() {
            if (isShowFolders()) {
                return subFolders.size() + repositories.size();
            }
            return allRepositories.size();
        }

        public int getIndexOfChild(Object child) {
            if (child instanceof FolderNode) {
                // A folder's index is its position in subFolders in both view modes.
                return subFolders.indexOf(child);
            } else if (child instanceof RepositoryNode) {
                if (isShowFolders()) {
                    int idx = repositories.indexOf(child);
                    // -1 when the repository is not a direct child of this folder.
                    return idx == -1 ? -1 : idx + subFolders.size();
                }
                return allRepositories.indexOf(child);
            }
            return -1;
        }

        public boolean isLeaf() {
            if (isShowFolders()) {
                return subFolders.isEmpty() && repositories.isEmpty();
            }
            return allRepositories.isEmpty();
        }

        public TreePath getPath() {
            // Walks parent links upward and prepends each one, so the path starts at the top
            // folder and ends at this node.
            List path = new ArrayList<>();
            FolderNode node = this;
            do {
                path.add(0, node);
                node = node.parent;

            } while (node != null);

            return new TreePath(path.toArray());
        }

        public List<FolderNode> getSubFolders() {
            return subFolders;
        }

        public void removeRepository(RepositoryNode node) {
            // The index is taken before removal, so the event reports the old position; a node
            // that isn't found is ignored.
            int idx = getIndexOfChild(node);
            if (idx != -1) {
                node.parent = null;
                repositories.remove(node);
                allRepositories.remove(node);

                // The event path matches the view mode: this folder in folder view, the root in
                // flat view.
                TreeModelEvent evt = new TreeModelEvent(RepositorySourceModel.this,
                        isShowFolders() ? getPath() : rootFolderNode.getPath(), new int[]{idx}, new Object[]{node});
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesRemoved(evt);
                }
            }
        }

        public void removeFolder(FolderNode node) {
            // Taken before removal, for the same event-index reason as removeRepository.
            int idx = getIndexOfChild(node);
            if (idx != -1) {
                node.parent = null;
                subFolders.remove(node);

                TreeModelEvent evt = new TreeModelEvent(RepositorySourceModel.this,
                        getPath(), new int[]{idx}, new Object[]{node});
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesRemoved(evt);
                }
            }
        }

        /**
         * Direct children only, compared case-sensitively by name.
         */
        public boolean hasRepository(String name) {
            for (RepositoryNode repoNode : repositories) {
                if (repoNode.getRepository().getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Direct subfolders only, compared case-sensitively by name.
         */
        public boolean hasFolder(String name) {
            for (FolderNode folderNode : subFolders) {
                if (folderNode.getFolder().getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
