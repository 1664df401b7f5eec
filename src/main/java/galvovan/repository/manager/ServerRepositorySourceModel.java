/*
 * Connects the repository manager to a remote server. It builds the folder and repository tree
 * from server directories and repositories, fills the dashboard lists of models by workflow state
 * and by role, and passes create, rename, move and remove actions on to server objects. The
 * constructor creates the server connection, login opens it and logout closes it. Once connected,
 * loadContent subscribes to the repository message topic, and onMessage then updates tree nodes or
 * adds new ones as status and progress messages arrive. A small properties file named after the
 * server uuid stores the folder display preference; it is written when that value changes and on
 * dispose.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * Registered as a message listener so that server messages about repositories reach onMessage. The
 * subscription is made in loadContent and removed in logout.
 */
public class ServerRepositorySourceModel extends RepositorySourceModel implements MessageListener {

    /**
     * Localised strings for the root folder name and for dialog text.
     */
    private final ResourceBundle langBundle;
    private final DataSourceFactory dataSourceFactory;
    private final MTConnectionFactory connectionFactory;
    /**
     * Tree root. It wraps no server directory, so its name comes from the language bundle instead.
     */
    private final FolderImpl rootFolder;
    /**
     * Configuration XML of server templates keyed by uuid. loadConfigurations refills it and
     * loadConfigurationContent reads it.
     */
    private final Map<String, String> customConfigurations = new HashMap<>();
    /**
     * Dashboard lists. loadDashboardContent rebuilds all five together while holding this object's
     * lock, and the public getters hand out copies of them.
     */
    private final List<ModelReference> drafts = new ArrayList<>();
    private final List<ModelReference> maintenance = new ArrayList<>();
    private final List<ModelReference> approve = new ArrayList<>();
    /**
     * Filled from the server's by-maintainer query (meMaintenance) and from the merged approver
     * and reviewer queries (meApprove).
     */
    private final List<ModelReference> meMaintenance = new ArrayList<>();
    private final List<ModelReference> meApprove = new ArrayList<>();
    /**
     * Null until the first connected loadContent subscribes. Logout sets it back to null, so the
     * next connected load subscribes again.
     */
    private MessageService messageService;
    private MTServerConnection connection;
    /**
     * Local per-server preferences, read from disk in the constructor.
     */
    private LocalServerSettings serverSettings;
    /**
     * Held only in memory; it is not written to the settings file.
     */
    private boolean repositoryTemplates;
    
    public ServerRepositorySourceModel(MTStore store, UIProgressBar progress,
            Shell shell, Server server) {

        super(store, progress, shell);

        langBundle = Babel.getInstance().getLanguageBundle();
        dataSourceFactory = ExtensionFramework.getService(DataSourceFactory.class);
        connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);

        // Created once and kept for the life of the model. login later sets the credentials on it
        // and opens it.
        connection = connectionFactory.connectToServer(server);

        // The root passes a null directory, so getName is overridden here; FolderImpl.getName
        // would otherwise call a method on null.
        rootFolder = new FolderImpl(null, true) {

            @Override
            public String getName() {
                return langBundle.getString("Repositories");
            }

        };

        try {
            // The settings file is keyed by the server uuid. Any I/O failure while creating or
            // reading it aborts construction with an unchecked exception.
            serverSettings = new LocalServerSettings(server.getUuid().toString());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        
    }
    
    @Override
    void dispose() {
        try {
            serverSettings.save();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
            
        }
    }

    /**
     * Synchronized, so messages are handled one at a time and never while the dashboard is
     * reloading. The 'id' value must parse as a long. A repository missing from the tree is
     * fetched and added before the message is applied. Message types other than 'created',
     * 'update' and 'progress' are ignored, and a message with no 'type' value makes the string
     * switch throw a NullPointerException.
     */
    @Override
    public synchronized void onMessage(se.pelrabex.extensions.messaging.Message message) {
        final Long id = Long.valueOf(message.getValue("id"));
        
        RepositoryNode repoNode = findRepository(t -> Objects.equals(t.getRepository().getRepositoryID(), id));
        
        if (repoNode == null) {
            repoNode = loadRepository(id);
        }
        
        if (repoNode != null) {
            switch (message.getValue("type")) {
                case "created":
                case "update":
                    setStatus(repoNode, message.getValue("status"));
                    break;

                case "progress":
                    Double progress = Double.valueOf(message.getValue("progress"));
                    setProgress(repoNode, progress);
                    break;
            }
        } else {
            Logger.getLogger(getClass().getName()).log(Level.INFO, "could not find repository with id=" + id);
        }
        
    }

    /**
     * Returns null when the server no longer knows the id, or when the repository's directory has
     * no folder in the current tree. Otherwise it builds a node and attaches it to that folder on
     * the event thread with invokeAndWait, so the node is in the tree before the caller applies
     * the message. Because of that wait it must not be called from the event thread itself. If the
     * wait fails, the failure is only logged and the node is still returned.
     */
    private RepositoryNode loadRepository(long id) {
        MTRepository repo = ExtensionFramework.getStore().getServer().findRepository(id);
        if (repo == null) {
            return null;
        }
        MTServerRepositoryConnection conn = connectionFactory.connectToServerRepository(repo);
        FolderNode node = findFolder(repo.getDirectoryId());
        if (node == null) {
            return null;
        }
        RepositoryNode repoNode = new RepositoryNode(node, conn);
        try {
            SwingUtilities.invokeAndWait(() -> node.addRepository(repoNode));
        } catch (InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(ServerRepositorySourceModel.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        return repoNode;
    }

    /**
     * Raises the cached model count of the matching loaded repository by one, so the tree shows
     * the import without a reload; for example, a count of 4 becomes 5. Nothing happens when no
     * loaded repository has that id.
     */
    void draftImported(MTModel model, MTRepository repository) {
        this.getAllRepositories()
                .stream()
                .filter(repo -> repo.getRepositoryID() == repository.getID())
                .findAny()
                .ifPresent(repo -> {
                    long count = repo.getModelCount();
                    repo.setIntegerProperty("modelCount", (int)count + 1);
                });
    }
    
    @Override
    public RepositoryFolder getRootFolder() {
        return rootFolder;
    }

    @Override
    public boolean isFoldersEnabled() {
        return true;
    }

    @Override
    boolean isRepositoryTemplatesEnabled() {
        return repositoryTemplates;
    }

    @Override
    void setRepositoryTemplatesEnabled(boolean enabled) {
        this.repositoryTemplates = enabled;
    }
    
    /**
     * Writes the settings file only when the value actually changes. Switching from false to true
     * saves once, while setting true a second time writes nothing. Returns the previous value
     * reported by the superclass.
     */
    @Override
    boolean setShowFolders(boolean showFolders) {
        boolean oldValue = super.setShowFolders(showFolders);
        if (oldValue != showFolders) {
            serverSettings.setShowFolders(showFolders);
            try {
                serverSettings.save();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return oldValue;
    }
    
    @Override
    Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent() {
        // Builds the folder map first, then refreshes the dashboard lists, both on the calling
        // thread.
        Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result = new HashMap<>();
        loadContent(rootFolder, result);
        loadDashboardContent();
        return result;
    }
    
    @Override
    Map<String, String> loadConfigurations() {
        // Cleared first so templates removed on the server no longer resolve. The result maps each
        // template uuid to its display name. When two templates share a uuid, the later one
        // overwrites the earlier in both maps.
        customConfigurations.clear();
        
        Map<String, String> configs = new HashMap<>();
        RepositoryService service = ExtensionFramework.getStore().service(RepositoryService.class);
        for (ValueMap vm : service.getConfigurationTemplates()) {
            String title = vm.getString("name");
            String uuid = vm.getString("uuid");
            String configXML = vm.getString("configuration");
            configs.put(uuid, title);
            customConfigurations.put(uuid, configXML);
        }
        return configs;
    }
    
    @Override
    String loadConfigurationContent(String uuid) {
        // Server templates loaded by loadConfigurations take precedence. Two fixed uuids fall back
        // to the built-in standard and extended configurations, and any other uuid returns null.
        if (customConfigurations.containsKey(uuid)) {
            return customConfigurations.get(uuid);
        }
        if ("f486baf0-c231-11de-8a39-0800200c9a66".equals(uuid)) {
            return RepositoryConfigurationFactory.getStandardConfiguration();
        }
        if ("f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d".equals(uuid)) {
            return RepositoryConfigurationFactory.getExtendedConfiguration();
        }
        return null;
    }
    
    @Override
    void openRepositoryConnection(final MTRepositoryConnection repository, final Runnable onOk, final Runnable onOkEDT) {
        // A locked repository only gets a dialog and is not opened. Otherwise the work runs on a
        // SwingWorker: the connection is opened if it is closed, or its workspace is updated if it
        // is already open. onOk then runs on the worker thread, and onOkEDT is queued to the event
        // thread only if nothing threw.
        MTServerRepositoryConnection remoteRepo = (MTServerRepositoryConnection) repository;
        if (remoteRepo.isLocked()) {
            JOptionPane.showMessageDialog(null, langBundle.getString("[This_repository_is_locked_by_an_administrator.Please_check_back_later.]"));
            return;
        }
        
        new SwingWorker<Void, Void>() {
            
            @Override
            protected Void doInBackground() throws Exception {
                if (!repository.isOpen()) {
                    // Busy is cleared in finally so that a failed open does not leave the shell
                    // marked busy.
                    getShell().setBusy(true);
                    try {
                        repository.open();
                    } finally {
                        getShell().setBusy(false);
                    }
                }
                else {
                    repository.updateWorkspace();
                }
                
                if (onOk != null) {
                    onOk.run();
                }
                return null;
            }

            @Override
            protected void done() {
                // The progress bar is hidden whether the work succeeded or failed.
                ServerRepositorySourceModel.this.getProgress().hideProgress();
                try {
                    get();
                    if (onOkEDT != null) {
                        SwingUtilities.invokeLater(onOkEDT);
                    }
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
            
        }.execute();
    }
    
    @Override
    CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, long templateId,
            Collection<Long> languageIds, long defaultLanguageId) {

        // The repository is not added to the tree here, so the result carries no connection and
        // reports IN_PROGRESS. A later 'created' message for the unknown id would add it through
        // onMessage. A duplicate name yields DUPLICATE, and a server failure is logged and yields
        // UNKNOWN_ERROR.
        CreateRepositoryResult.Message message = CreateRepositoryResult.Message.IN_PROGRESS;
        if (parent.hasRepository(name)) {
            message = CreateRepositoryResult.Message.DUPLICATE;
        }

        if (message == CreateRepositoryResult.Message.IN_PROGRESS) {
            try {
                MTDirectory mtDir = ((FolderImpl) parent.getFolder()).directory;
                // A null directory means the parent is the root, so the server overload without a
                // directory id is used.
                if (mtDir == null) {
                    getStore().getServer()
                            .createRepository(name, templateId, languageIds, defaultLanguageId);
                }
                else {
                    getStore().getServer()
                            .createRepository(name, mtDir.getID(), templateId, languageIds, defaultLanguageId);
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                message = CreateRepositoryResult.Message.UNKNOWN_ERROR;
            }
        }

        return new CreateRepositoryResult(null, message);
    }
    
    @Override
    CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name,
            boolean template, String configXML) {

        MTServerRepositoryConnection repository = null;
        // Unlike the template-id variant, this one creates the repository from configuration XML,
        // saves it and connects to it at once, so a success result carries the connection and OK.
        // A duplicate name returns DUPLICATE with a null connection.
        CreateRepositoryResult.Message message = CreateRepositoryResult.Message.OK;

        if (parent.hasRepository(name)) {
            message = CreateRepositoryResult.Message.DUPLICATE;
        }

        if (message == CreateRepositoryResult.Message.OK) {
            try {
                MTDirectory mtDir = ((FolderImpl) parent.getFolder()).directory;
                MTRepository mtRepo;
                if (mtDir == null) {
                    mtRepo = getStore().getServer().createRepository(name, template, configXML);
                }
                else {
                    mtRepo = getStore().getServer()
                            .createRepository(name, template, mtDir.getID(), configXML);
                }
                mtRepo.save();
                repository = connectionFactory.connectToServerRepository(mtRepo);
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                message = CreateRepositoryResult.Message.UNKNOWN_ERROR;
            }
        }

        return new CreateRepositoryResult(repository, message);
    }
    
    @Override
    void renameRepositoryImpl(RepositoryNode repositoryNode, String newName) {
        ((MTServerRepositoryConnection) repositoryNode.getRepository()).renameTo(newName);
    }
    
    @Override
    CreateFolderResult createFolderImpl(FolderNode parent, String name) {
        RepositoryFolder folder = null;
        CreateFolderResult.Message message = CreateFolderResult.Message.OK;

        // Names used by a repository are checked before names used by folders, so a name used by
        // both reports EXISTING_REPOSITORY. Otherwise a server directory is created and saved, and
        // server failures here go straight to the caller.
        if (parent.hasRepository(name)) {
            message = CreateFolderResult.Message.EXISTING_REPOSITORY;
        }
        else if (parent.hasFolder(name)) {
            message = CreateFolderResult.Message.EXISTING_FOLDER;
        }
        else {
            FolderImpl parentFolder = (FolderImpl) parent.getFolder();
            // The root has no directory, so a folder created directly under it gets a null parent
            // id.
            Long parentId = parentFolder.isRoot() ? null : parentFolder.getDirectory().getID();
            MTDirectory mtDir = getStore().getServer().createDirectory(name, parentId);
            mtDir.save();
            folder = new FolderImpl(mtDir, false);
        }

        return new CreateFolderResult(folder, message);
    }

    /**
     * Looks up the folder node for a directory id, starting from the tree's root node.
     */
    private FolderNode findFolder(Long id) {
        return findFolder(this.getRootNode(), id);
    }

    /**
     * Depth-first search of the subtree for the folder that wraps the directory with this id. A
     * null id stands for the top level and returns the starting node. Returns null when nothing in
     * the subtree matches.
     */
    private FolderNode findFolder(FolderNode parent, Long id) {
        if (id == null) {
            return parent;
        }
        // the root folder has no directory
        MTDirectory parentDir = ((FolderImpl)parent.getFolder()).directory;
        if (parentDir != null && parentDir.getID() == id) {
            return parent;
        }
        
        for (FolderNode subFolder : parent.getSubFolders()) {
            FolderNode folder = findFolder(subFolder, id);
            if (folder != null) {
                return folder;
            }
        }
        
        return null;
    }
    
    @Override
    void removeFolderImpl(FolderNode node) {
        // The server directory is deleted only when the folder holds no repositories; otherwise
        // this call does nothing.
        if (!node.hasRepositories()) {
            ((FolderImpl)node.getFolder()).directory.remove();
        }
    }

    @Override
    void renameFolderImpl(final FolderNode folderNode, String newName) {
        MTDirectory mtDir = ((FolderImpl) folderNode.getFolder()).directory;
        // The rename is written to the server at once by save.
        mtDir.setName(newName);
        mtDir.save();
    }

    @Override
    void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode newParent) {
        // When the target is the root, the directory passed to move is null.
        MTDirectory mtDir = ((FolderImpl) newParent.getFolder()).getDirectory();
        for (RepositoryNode repoNode : repositories) {
            ((MTServerRepositoryConnection) repoNode.getRepository()).move(mtDir);
        }
    }

    @Override
    void moveFoldersImpl(Collection<FolderNode> folders, FolderNode newParent) {
        // Each moved directory is re-parented and saved one at a time; with the root as target,
        // the new ancestor is null.
        MTDirectory mtDir = ((FolderImpl) newParent.getFolder()).getDirectory();
        for (FolderNode folderNode : folders) {
            MTDirectory directory = ((FolderImpl) folderNode.getFolder()).getDirectory();
            directory.setAncestorDirectory(mtDir);
            directory.save();
        }        
    }

    @Override
    public boolean isConnected() {
        // Reads the live state of the server connection instead of a cached flag.
        return getConnection().isOpen();
    }

    @Override
    void reloadDashboard() {
        // Three chained steps: mark the shell busy, reload the dashboard, then clear busy in the
        // completion callback. Busy is cleared even when a step failed, and that failure is then
        // rethrown as an unchecked exception.
        WorkChain.start().make(() -> {
            getShell().setBusy(true);
            return true;            
        }).thenMake((ignored) -> {
            loadDashboardContent();
            return true;
        }).send((value, ex) -> {
            getShell().setBusy(false);
            if (ex.isPresent()) {
                throw new RuntimeException(ex.get());
            }
        }).done();            
    }
    
    /**
     * Changes the repository's template flag on a worker thread. Then, on the event thread, it
     * refreshes the node and tells listeners the repository was converted. A failure is logged and
     * shown in an error dialog.
     */
    void setTemplate(final RepositoryNode repositoryNode, final boolean template) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                ((MTServerRepositoryConnection) repositoryNode.getRepository()).setTemplate(template);
                
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    repositoryNode.nodeChanged();
                    fireRepositoryConverted(repositoryNode);
                }
                catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("galvovan.repository.manager.RepositorySourceModel.renameRepositoriesError"),
                            langBundle.getString("Cannot_rename_repository"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }    
    
    /**
     * Runs on onMessage's thread. The status is set on that thread; then the node refresh and the
     * status event run on the event thread through invokeAndWait. Listeners therefore see this
     * change before onMessage returns and the next message is handled.
     */
    void setStatus(RepositoryNode repositoryNode, final String status) {
        try {
            ((MTServerRepositoryConnection) repositoryNode.getRepository()).setStatus(status);
            ((MTServerRepositoryConnection) repositoryNode.getRepository()).getModelCount();
            SwingUtilities.invokeAndWait(() -> {
                repositoryNode.nodeChanged();
                fireRepositoryStatusChanged(repositoryNode);
            });
        } catch (InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(ServerRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    void setProgress(final RepositoryNode repositoryNode, final Double progress) {
        try {
            // Unlike setStatus, the progress value itself is set inside the event-thread block, so
            // the new value and the repaint happen together.
            SwingUtilities.invokeAndWait(() -> {
                ((MTServerRepositoryConnection) repositoryNode.getRepository()).setProgress(progress);
                repositoryNode.nodeChanged();
                fireRepositoryProgressChanged(repositoryNode);
            });
        } catch (InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(ServerRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    // ------------------------------------------------------------------------
    
    public Server getServer() {
        return getConnection().getServer();
    }
    
    public MTServerConnection getConnection() {
        return connection;
    }

    /**
     * Calling this while already connected returns ALREADY_LOGGED_ON and ignores the credentials
     * given. Otherwise the host is resolved first, so an unknown host name maps to
     * FAILED_TO_CONNECT before the connection is touched. Each kind of failure maps to its own
     * LoginResult message.
     */
    public LoginResult login(String username, String password) {
        
        if (!isConnected()) {
            
            InetAddress address;
            try {
                String host = getServer().getHostname();
                address = InetAddress.getByName(host);
            } catch (UnknownHostException ex) {
                Logger.getLogger(ServerRepositorySourceModel.class.getName())
                        .log(Level.SEVERE, "Failed to connect", ex);
                
                return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
            }
            
            if (address != null) {
                try {
                    getConnection().setUsername(username);
                    getConnection().setPassword(password);
                    getConnection().open();
                    // A short pause after opening and before listeners are told the connection is
                    // up.
                    Thread.sleep(200);
                    SwingUtilities.invokeLater(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Listeners are told of the new state on the event thread.
                            firePropertyChange("connected", false, true);
                        }
                    });
                    
                    // Reapplies the stored folder preference. Through setShowFolders, the file is
                    // written again only if the stored value differs from the value in memory.
                    setShowFolders(serverSettings.isShowFolders());
                    
                    return new LoginResult(LoginResult.Message.LOGGED_ON);
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                    return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
                } catch (VersionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                    // Both version strings from the exception are parsed so that the result can
                    // report the client version and the server version.
                    ServerVersion clientVersion = ServerVersion.fromString(ex.getClientVersion());
                    ServerVersion serverVersion = ServerVersion.fromString(ex.getServerVersion());
                    return new LoginResult(LoginResult.Message.INCORRECT_VERSION, clientVersion, serverVersion);
                } catch (DisabledUserException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                    return new LoginResult(LoginResult.Message.DISABLED_USER);
                } catch (MessageServiceException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                    return new LoginResult(LoginResult.Message.MESSAGE_SERVICE_FAILED);
                } catch (ServiceConnectException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                    // Only a message of exactly 'Unauthorized' counts as bad credentials; any
                    // other service error is a connection failure.
                    if ("Unauthorized".equals(ex.getMessage())) {
                        return new LoginResult(LoginResult.Message.FAILED_CREDENTIALS);
                    }
                    else {
                        return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
                    }
                }
                catch (Throwable th) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", th);
                    if (th instanceof ExceptionInInitializerError) {
                        return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
                    }
                    else {
                        return new LoginResult(LoginResult.Message.UNKNOWN_EXCEPTION);
                    }
                }
            }
            else {
                Logger.getLogger(getClass().getName())
                        .log(Level.SEVERE, "Failed to connect, adress is null!");
                return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
            }
        } else {
            return new LoginResult(LoginResult.Message.ALREADY_LOGGED_ON);
        }
    }
    
    public void logout() {
        // Does nothing when not connected. The message subscription is dropped first and the field
        // reset, so the next connected load subscribes again. Then the connection is closed, the
        // model cleared, and 'connected' false is sent on the event thread.
        if (isConnected()) {
            if (messageService != null) {
                messageService.unsubscribe("/mt/repositories", this);
                messageService = null;
            }
            
            getConnection().close();
            
            clear();
            
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    firePropertyChange("connected", true, false);
                }
            });
        }
    }
    
    public MTRepositoryConnection connectTo(MTRepository repo) {
        return connectionFactory.connectToServerRepository(repo);
    }
    
    /**
     * The dashboard getters return copies, so changing a returned list does not change the model's
     * lists.
     */
    public List<ModelReference> getNewModels() {
        return new ArrayList<>(drafts);
    }
    
    public List<ModelReference> getMaintained() {
        return new ArrayList<>(maintenance);
    }
    
    public List<ModelReference> getApproved() {
        return new ArrayList<>(approve);
    }

    public List<ModelReference> getMeMaintainer() {
        return new ArrayList<>(meMaintenance);
    }

    public List<ModelReference> getMeApprover() {
        return new ArrayList<>(meApprove);
    }
    
    // ------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------
    
    private void loadContent(FolderImpl root, Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result) {
    
        // Groups the server repositories by directory id, with null meaning the root, and the
        // directories by parent id. It then adds one entry for the root and one for each server
        // directory, each holding its child folders and repositories. When not connected, the root
        // gets an entry with empty lists.
        if (isConnected()) {
            Map<Long, List<RepositoryFolder>> dirMap = findDirectories();
            Map<Long, List<MTServerRepositoryConnection>> repMap = new HashMap<>();

            for (MTRepository repo : ExtensionFramework
                    .getStore()
                    .getServer()
                    .findRepositories(isShowModelCount())) {
                
                // A HashMap accepts the null key, which holds repositories that sit directly under
                // the root.
                List<MTServerRepositoryConnection> list = repMap.get(repo.getDirectoryId());
                if (list == null) {
                    list = new ArrayList<>();
                    repMap.put(repo.getDirectoryId(), list);
                }
                
                MTServerRepositoryConnection conn = connectionFactory.connectToServerRepository(repo);
                list.add(conn);
            }

            fillMap(root, dirMap.get(null), repMap.get(null), result);

            for (MTDirectory dir : ExtensionFramework.getStore().getServer().findDirectories()) {
                long id = dir.getID();

                // A fresh FolderImpl is a valid key here because FolderImpl equality depends only
                // on the wrapped directory.
                fillMap(new FolderImpl(dir, false), dirMap.get(id), repMap.get(id), result);
            }
            
            // Subscribes at most once per connected session; logout sets the field back to null.
            if (messageService == null) {
             messageService = ExtensionFramework.getService(MessageService.class);
             messageService.subscribe("/mt/repositories", this);
            }
        }
        else {
            fillMap(root, null, null, result);
        }
    }

    /**
     * Synchronized with onMessage. The old lists are copied first for the change events, then
     * refilled: drafts from NEW, maintenance from UNDER_REVISION plus EDITABLE, and approve from
     * UNDER_APPROVAL plus UNDER_REVIEW. Nothing happens when not connected.
     */
    private synchronized void loadDashboardContent() {
        if (isConnected()) {
            List<ModelReference> oldDrafts = new ArrayList<>(drafts);
            List<ModelReference> oldMaintenance = new ArrayList<>(maintenance);
            List<ModelReference> oldApprove = new ArrayList<>(approve);
            List<ModelReference> oldMeMaintainer = new ArrayList<>(meMaintenance);
            List<ModelReference> oldMeApprover = new ArrayList<>(meApprove);
            
            drafts.clear();
            maintenance.clear();
            approve.clear();
            meMaintenance.clear();
            meApprove.clear();

                Map<WorkflowState, List<? extends ModelReference>> dashboardModels = getStore().getServer().findDashboardModels();
                
                // computeIfAbsent gives an empty list for any state the server did not return, and
                // also puts that list into the returned map.
                List<? extends ModelReference> draftRefs = dashboardModels.computeIfAbsent(WorkflowState.NEW, s -> new ArrayList<>());
                List<? extends ModelReference> maintainRefs = dashboardModels.computeIfAbsent(WorkflowState.UNDER_REVISION, s -> new ArrayList<>());
                ((List) maintainRefs).addAll(dashboardModels.computeIfAbsent(WorkflowState.EDITABLE, s -> new ArrayList<>()));
                List<ModelReference> approveRefs = new ArrayList<>();
                approveRefs.addAll(dashboardModels.computeIfAbsent(WorkflowState.UNDER_APPROVAL, s -> new ArrayList<>()));
                approveRefs.addAll(dashboardModels.computeIfAbsent(WorkflowState.UNDER_REVIEW, s -> new ArrayList<>()));
                
                List<ModelReference> meMaintainerRefs = new ArrayList<>();
                // Approver and reviewer results are keyed by uuid, so a model in both appears once
                // in meApprove, in HashMap order.
                Map<String, ModelReference> meApproverRefs = new HashMap<>();
                
                getStore().getServer().findModelsByMaintainer().stream().forEach(m -> meMaintainerRefs.add(m));
                getStore().getServer().findModelsByApprover().forEach(m -> meApproverRefs.put(m.getUUID(), m));
                getStore().getServer().findModelsByReviewer().forEach(m -> meApproverRefs.put(m.getUUID(), m));
                
                drafts.addAll(draftRefs);
                maintenance.addAll(maintainRefs);
                approve.addAll(approveRefs);
                meMaintenance.addAll(meMaintainerRefs);
                meApprove.addAll(meApproverRefs.values());
                
                // The new values in these events are the live fields, not copies.
                firePropertyChange("drafts", oldDrafts, drafts);
                firePropertyChange("maintenance", oldMaintenance, maintenance);
                firePropertyChange("approve", oldApprove, approve);
                firePropertyChange("meMaintainer", oldMeMaintainer, meMaintenance);
                firePropertyChange("meApprover", oldMeApprover, meApprove);
        }
    }
    
    private void fillMap(FolderImpl folder, List<RepositoryFolder> dirList,
            List<MTServerRepositoryConnection> repList,
            Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result) {

        // Null lists are replaced with empty ones so that every folder key maps to non-null
        // children. The raw cast widens the server connection list to the interface element type.
        if (dirList == null) {
            dirList = new ArrayList<>();
        }
        if (repList == null) {
            repList = new ArrayList<>();
        }
        
        result.put(folder, new AbstractMap.SimpleEntry<>(dirList, (List) repList));
    }

    /**
     * Groups every server directory under its parent id; top-level directories have a null parent
     * and go under the null key. Returns an empty map when not connected.
     */
    private Map<Long, List<RepositoryFolder>> findDirectories() {
        Map<Long, List<RepositoryFolder>> dirs = new HashMap<>();
        if (isConnected()) {
            for (MTDirectory dir : ExtensionFramework.getStore().getServer().findDirectories()) {
                List<RepositoryFolder> list = dirs.get(dir.getAncestorDirectoryId());
                if (list == null) {
                    list = new ArrayList<>();
                    dirs.put(dir.getAncestorDirectoryId(), list);
                }
                
                list.add(new FolderImpl(dir, false));
            }
        }
        return dirs;
    }
    
    /**
     * Adds the platform line separator after every line, so the result always ends with one even
     * if the input did not. The reader is closed whether or not reading fails.
     */
    private String readToString(BufferedReader reader) throws IOException {
        try {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
            
            return builder.toString();
        }
        finally {
            reader.close();
        }
    }

    @Override
    List<MTRepositoryHeader> loadTemplates() {
        // Returns an empty immutable list when not connected.
        if (isConnected()) {
            return ExtensionFramework.getStore().getServer().findRepositoryTemplateHeaders();
        }
        else {
            return Collections.EMPTY_LIST;
        }
    }
    
    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------
    
    public static class LoginResult {
        
        /**
         * Outcome of login. In the shown calls, the client and server versions are set only
         * together with INCORRECT_VERSION.
         */
        private Message message;
        private String portVerifierErrorMessage;
        private ServerVersion clientVersion;
        private ServerVersion serverVersion;
        
        enum Message {
            LOGGED_ON,
            ALREADY_LOGGED_ON,
            FAILED_TO_CONNECT,
            INCORRECT_VERSION,
            DISABLED_USER,
            FAILED_CREDENTIALS,
            UNKNOWN_EXCEPTION,
            SERVER_NOT_DEPLOYED, 
            MESSAGE_SERVICE_FAILED
        }
        
        LoginResult(Message message) {
            this.message = message;
        }
        
        LoginResult(Message message, ServerVersion clientVersion, ServerVersion serverVersion) {
            this.message = message;
            this.clientVersion = clientVersion;
            this.serverVersion = serverVersion;
        }
        
        LoginResult(Message message, String portVerifierErrorMessage) {
            this.message = message;
            this.portVerifierErrorMessage = portVerifierErrorMessage;
        }
        
        public Message getMessage() {
            return message;
        }
        
        public ServerVersion getClientVersion() {
            return clientVersion;
        }
        
        public ServerVersion getServerVersion() {
            return serverVersion;
        }

        public String getPortVerifierErrorMessage() {
            return portVerifierErrorMessage;
        }
        
    }
    
    /**
     * Adapts a server directory to the tree's folder type; the root instance holds no directory.
     */
    private class FolderImpl implements RepositoryFolder {

        private MTDirectory directory;
        private boolean root;

        public FolderImpl(MTDirectory dir, boolean root) {
            this.directory = dir;
            this.root = root;
        }

        @Override
        public boolean isRoot() {
            return root;
        }
        
        @Override
        public String getName() {
            return directory.getName();
        }

        public MTDirectory getDirectory() {
            return directory;
        }

        /**
         * Replacing the directory changes hashCode, so it must not be done while the instance is a
         * key in a hash map.
         */
        public void setFile(MTDirectory dir) {
            this.directory = dir;
        }

        /**
         * Hash and equality use only the wrapped directory and ignore the root flag, so two
         * wrappers of the same directory act as one map key.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 67 * hash + Objects.hashCode(this.directory);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final FolderImpl other = (FolderImpl) obj;
            if (!Objects.equals(this.directory, other.directory)) {
                return false;
            }
            return true;
        }

    }
    
    /**
     * One properties file per server inside the roaming settings folder, holding the showFolders
     * flag. A missing folder or file is created when the object is built.
     */
    private class LocalServerSettings {
        
        private final File SETTINGS_FOLDER = new File(
                System.getProperty("2c8.appdata.roaming"), 
                "/settings/servers");

        private final String SHOW_FOLDERS = "showFolders";
        
        private Properties serverSettings = new Properties();
        private File settingsFile;
        
        /**
         * Creates the folder and an empty file when they are missing, then loads any stored
         * properties.
         */
        public LocalServerSettings(String uuid) throws FileNotFoundException, IOException {
            if (!SETTINGS_FOLDER.exists()) {
                SETTINGS_FOLDER.mkdirs();
            }
            settingsFile = new File(SETTINGS_FOLDER, uuid + ".properties");
            if (!settingsFile.exists()) {
                settingsFile.createNewFile();
            }
            try (FileInputStream in = new FileInputStream(settingsFile)) {
                serverSettings.load(in);
            }
        }
        
        /**
         * Overwrites the whole file with the current properties.
         */
        public void save() throws FileNotFoundException, IOException {
            try (FileOutputStream out = new FileOutputStream(settingsFile)) {
                serverSettings.store(out, "");
            }
        }
        
        /**
         * Returns false when the key is absent or holds anything other than "true", compared
         * ignoring case.
         */
        public boolean isShowFolders() {
            return Boolean.parseBoolean(
                    serverSettings.getProperty(SHOW_FOLDERS, "false"));
        }
        
        public void setShowFolders(boolean showFolders) {
            serverSettings.setProperty(SHOW_FOLDERS, String.valueOf(showFolders));
        }
        
    }
    
}
