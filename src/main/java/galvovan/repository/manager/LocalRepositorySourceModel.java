/*
 * Shows repositories stored as directories on the local disk as a folder tree, and implements the
 * create, move, rename, delete and open operations of RepositorySourceModel with plain file-system
 * calls. The source directory is resolved on the first reload from the profile path, a path
 * recorded in the repPath file, or a folder in the default documents directory, and is replaced
 * whenever the profile's LocalRepositoryPath preference changes. loadContent walks that directory
 * recursively: a subdirectory is a repository when it holds derby.log or exactly one file ending
 * in h2.db, and a folder when it holds an entry named userdir. The new root folder is assigned on
 * the event dispatch thread, while opening a repository and restoring the demo run in
 * SwingWorkers. Repository configurations are read from .mtc files in a config directory under the
 * settings directory.
 */
package galvovan.repository.manager;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileSystemView;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UIOptionPane;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.profiles.DefaultProfiles;

public class LocalRepositorySourceModel extends RepositorySourceModel {

    /**
     * The settings directory is taken from a system property once per instance; the property must
     * be set, since new File(null) throws NullPointerException.
     */
    private final File SETTINGS_DIR = new File(System.getProperty("2c8.appdata.settings"));
    /**
     * Holds one <uuid>.mtc file per configuration, read by loadConfigurations and
     * loadConfigurationContent.
     */
    private final File LOCAL_CONFIGURATIONS_DIR = new File(SETTINGS_DIR, "config");
    private final ResourceBundle langBundle;
    private final DataSourceFactory dataSourceFactory;

    /**
     * Kept in a field so dispose can remove the same listener instance it registered.
     */
    private final PropertyChangeListener sourceDirectoryListener;

    /**
     * Maps the databaseVersion of an out-of-date repository to the label getVersion shows; several
     * keys can share a label, for example 75 and 76 both give "5.0".
     */
    private final Map<Integer, String> versions = new HashMap<Integer, String>();

    /**
     * Starts as a placeholder and is replaced by loadContent, always on the event dispatch thread.
     */
    private FolderImpl rootFolder;
    /**
     * Null until the first reload resolves it; later set only through setSourceDirectory.
     */
    private File sourceDirectory;

    public LocalRepositorySourceModel(MTStore store, UIProgressBar progressBar, Shell shell) {
        super(store, progressBar, shell);
        langBundle = Babel.getInstance().getLanguageBundle();
        // Placeholder root for the time before the first load; loadContent swaps in a folder on
        // the real source directory.
        rootFolder = new FolderImpl(new File("Repositories"), true);
        dataSourceFactory = ExtensionFramework.getService(DataSourceFactory.class);

        // Reacts only to the LocalRepositoryPath preference; the new value is cast to String and
        // handed to setSourceDirectory, which records the path and reloads.
        ApplicationProfileDudemeister.instance().addPropertyChangeListener(sourceDirectoryListener = (PropertyChangeEvent evt) -> {
            if (evt.getPropertyName().equals(ApplicationPreference.LocalRepositoryPath.toString())) {
                File newDir = new File( ((String) evt.getNewValue()));
                setSourceDirectory(newDir);
            }
        });

        versions.put(25, "2.2");
        versions.put(26, "2.3");
        versions.put(27, "2.4");
        versions.put(28, "2.5-2.6");
        versions.put(29, "2.7");
        versions.put(40, "3.0");
        versions.put(41, "3.1");
        versions.put(42, "3.2-3.3");
        versions.put(43, "3.4");
        versions.put(44, "3.5");
        versions.put(45, "4.0");
        versions.put(70, "4.1");
        versions.put(71, "4.2");
        versions.put(72, "4.3");
        versions.put(73, "4.4");
        versions.put(74, "4.5");
        versions.put(75, "5.0");
        versions.put(76, "5.0");
        versions.put(77, "5.1");
        versions.put(78, "5.2");
        versions.put(79, "5.2");

        // reload is the last step so the version map and the path listener are in place before the
        // first load.
        setShowModelCount(true, false);
        reload();
    }

    @Override
    void dispose() {
        // Without this the profile singleton keeps a reference to the model and would keep
        // reloading it on path changes.
        ApplicationProfileDudemeister.instance().removePropertyChangeListener(sourceDirectoryListener);
    }

    @Override
    boolean isFoldersEnabled() {
        return ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled();
    }

    @Override
    boolean isRepositoryTemplatesEnabled() {
        // Templates are not offered for local repositories: the setter does nothing, loadTemplates
        // is empty and the template overload of createRepositoryImpl throws.
        return false;
    }

    @Override
    void setRepositoryTemplatesEnabled(boolean enabled) {
    }

    @Override
    void reload() {
        // Only the first reload resolves the directory; later changes come through
        // setSourceDirectory, which sets the field first, so findSourceDirectory with its possible
        // folder move and dialog runs once.
        if (sourceDirectory == null) {
            sourceDirectory = findSourceDirectory();
        }
        super.reload();
    }

    @Override
    RepositoryFolder getRootFolder() {
        return rootFolder;
    }

    File getSourceDirectory() {
        return sourceDirectory;
    }

    @Override
    public List<MTLocalRepositoryConnection> getAllRepositories() {
        // The cast is unchecked, so an element of another connection type would only fail when it
        // is read as MTLocalRepositoryConnection.
        return (List<MTLocalRepositoryConnection>) super.getAllRepositories();
    }

    @Override
    public List<MTLocalRepositoryConnection> getRootRepositories() {
        return (List<MTLocalRepositoryConnection>) super.getRootRepositories();
    }

    @Override
    Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent() throws IOException {
        // Maps every loaded folder, the root included, to its direct subfolders and repositories.
        final Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result
                = new HashMap<>();

        // A root is built even when there is no source directory, so the tree always has a root;
        // the map then stays empty.
        final FolderImpl newRoot = new FolderImpl(sourceDirectory, true);

        if (sourceDirectory != null) {
            loadContent(newRoot, result);
        }

        try {
            // The root is read by UI code, so it is assigned on the event dispatch thread; this
            // method must therefore run off that thread, where invokeAndWait throws an Error.
            SwingUtilities.invokeAndWait(() -> {
                rootFolder = newRoot;
            });
        } catch (Exception ex) {
            // On interruption the failure is logged and the map is still returned, possibly with
            // the old root in place.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return result;
    }

    @Override
    Map<String, String> loadConfigurations() {
        Map<String, String> configs = new HashMap<>();

        // A missing config directory gives an empty map.
        if (LOCAL_CONFIGURATIONS_DIR.exists()) {
            File[] files = LOCAL_CONFIGURATIONS_DIR.listFiles();

            // listFiles returns null on an I/O error or when the path is not a directory.
            if (files == null) {
                throw new RuntimeException("I/O error or directory file is not a directory, while listing repository directories.");
            }

            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".mtc")) {
                    // Strips the extension to get the key, so "abc.mtc" becomes "abc".
                    String uuid = file.getName().replace(".mtc", "");

                    try {
                        // Parses only as a check: a name that is not a UUID throws
                        // IllegalArgumentException, which is logged below and skips that file, as
                        // does a file whose name cannot be read.
                        UUID.fromString(uuid);

                        String name;
                        try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
                            name = RepositoryConfigurationFactory.readConfigurationName(stream);
                        }

                        configs.put(uuid, name);

                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                }
            }
        }

        return configs;
    }

    @Override
    String loadConfigurationContent(String uuid) {
        // A demo license always uses the bundled demo configuration.
        if (ExtensionFramework.getService(Activation.class).isDemoLicense()) {
            // The demo check comes before the null check, so a demo license gets the bundled
            // configuration for any uuid, null included.
            try {
                InputStream is = getClass().getResourceAsStream("/demo/demo_rep_config.mtc");
                return readToString(new BufferedReader(new InputStreamReader(is)));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        // Null uuid means no configuration.
        if (uuid == null) {
            return null;
        }
        // Standard configuration
        if ("f486baf0-c231-11de-8a39-0800200c9a66".equals(uuid)) {
            return RepositoryConfigurationFactory.getStandardConfiguration();
        }
        // Extended configuration
        if ("f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d".equals(uuid)) {
            return RepositoryConfigurationFactory.getExtendedConfiguration();
        }

        try {
            // Any other uuid maps to <uuid>.mtc in the config directory; a missing file gives null
            // and a read failure becomes an unchecked RuntimeException.
            File fileOnDisk = new File(LOCAL_CONFIGURATIONS_DIR, String.format("%s.mtc", uuid));

            if (!fileOnDisk.exists()) {
                return null;
            }

            return readToString(new BufferedReader(new FileReader(fileOnDisk)));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    @Override
    void openRepositoryConnection(MTRepositoryConnection repository, final Runnable onOk, final Runnable onOkEDT) {

        // Only local connections are accepted; another connection type fails here with
        // ClassCastException.
        final MTLocalRepositoryConnection localRepo = (MTLocalRepositoryConnection) repository;

        // The Boolean result means: true opened, false locked by another process, null still not
        // at the current version.
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                try {

                    // An older database is upgraded first, and the version is checked again in
                    // case the upgrade did not reach it.
                    if (!localRepo.isCurrentVersion()) {
                        localRepo.updateToCurrentVersion();
                    }

                    if (!localRepo.isCurrentVersion()) {
                        // Null makes done do nothing further.
                        return null;
                    }
                    // A closed repository is opened with the shell marked busy, and the finally
                    // block clears the busy state even if open throws; an open one only has its
                    // workspace refreshed.
                    if (!repository.isOpen()) {
                        getShell().setBusy(true);
                        try {
                            repository.open();
                        } finally {
                            getShell().setBusy(false);
                        }
                    } else {
                        repository.updateWorkspace();
                    }
                    // Records this repository as the default by name.
                    ApplicationProperties.setProperty("defaultRepository", repository.getName());

                    // onOk runs on the background thread before done; onOkEDT runs later on the
                    // event dispatch thread.
                    if (onOk != null) {
                        onOk.run();
                    }

                    return true;
                } catch (Exception ex) {
                    // A lock reported through the exception message becomes false, which makes
                    // done show RemoveLockDialog.
                    if (ex.getMessage() != null
                            && ex.getMessage().contains("Locked by another process")) {
                        return false;
                    }
                    // Other failures propagate and reach done wrapped in an ExecutionException.
                    throw ex;
                }
            }

            @Override
            protected void done() {
                // done runs on the event dispatch thread; isOk stays null after any failure, so
                // neither callback nor lock dialog follows an error.
                Boolean isOk = null;
                try {
                    isOk = get();
                } catch (InterruptedException ex) {
                    ExceptionHandler.show(ex);
                } catch (ExecutionException ex) {

                    // A lock raised as a RuntimeException whose cause's class name contains
                    // DatabaseLockedException gets a localized locked-repository message instead
                    // of the generic handler.
                    if (ex.getCause() instanceof RuntimeException
                            && ex.getCause().getCause() != null
                            && ex.getCause().getCause().getClass().getName().contains("DatabaseLockedException")) {
                        JOptionPane.showMessageDialog(null, langBundle.getString("This_repository_has_been_locked_by_another_process_on_the_system"),
                                langBundle.getString("Repository_Locked_Title"),
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        ExceptionHandler.show(ex);
                    }
                }

                if (isOk != null) {
                    if (isOk) {
                        if (onOkEDT != null) {
                            onOkEDT.run();
                        }
                    } else {
                        RemoveLockDialog.show(null);
                    }
                }
            }
        };

        worker.execute();
    }

    @Override
    CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, boolean template, String configXML) {
        MTLocalRepositoryConnection repository = null;
        CreateRepositoryResult.Message message = CreateRepositoryResult.Message.OK;

        // The parent's folder must be a FolderImpl; the new repository directory is created
        // directly under it.
        File parentDirectory = ((FolderImpl) parent.getFolder()).getFile();
        File directory = new File(parentDirectory, name);

        // Checks run in order: a repository of that name in the tree, then an existing directory,
        // then a failed mkdirs, which is reported as ILLEGAL_CHARACTERS for any cause.
        if (parent.hasRepository(name)) {
            message = CreateRepositoryResult.Message.DUPLICATE;
        } else if (directory.exists()) {
            message = CreateRepositoryResult.Message.FOLDER_EXISTS;
        } else {
            if (!directory.mkdirs()) {
                message = CreateRepositoryResult.Message.ILLEGAL_CHARACTERS;
            } else {
                try {
                    DataSourceFactory factory = ExtensionFramework.getService(DataSourceFactory.class);
                    // The data source is created in the new directory and filled with the
                    // configuration, the default color profile, the lower-cased default username
                    // ("user" when unset) and the activation's first and last name.
                    LocalDataSource dataSource = factory.createLocalDataSource(directory);
                    File colorProfile = new DefaultProfiles().getDefaultProfile(DefaultProfiles.ProfileType.COLOR_PROFILE);
                    String username = ApplicationProperties.getProperty("localDefaultUsername", "user").toLowerCase();
                    Activation activation = ExtensionFramework.getService(Activation.class);
                    dataSource.create(name, configXML, colorProfile, username, activation.getFirstName(), activation.getLastName());

                    MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
                    repository = connectionFactory.connectToLocalRepository(getShell(), directory);

                } catch (Exception ex) {
                    // Any failure gives UNKNOWN_ERROR with a null repository; the directory made
                    // above is left on disk.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    message = CreateRepositoryResult.Message.UNKNOWN_ERROR;
                }
            }
        }

        // The repository is non-null only when the message is OK.
        return new CreateRepositoryResult(repository, message);
    }

    @Override
    CreateFolderResult createFolderImpl(FolderNode parent, String name) {
        RepositoryFolder folder = null;
        CreateFolderResult.Message message = CreateFolderResult.Message.OK;

        File file = new File(((FolderImpl) parent.getFolder()).getFile(), name);

        // An existing name is reported as a repository when the tree knows it as one, otherwise as
        // a folder.
        if (file.exists()) {
            if (parent.hasRepository(name)) {
                message = CreateFolderResult.Message.EXISTING_REPOSITORY;
            } else {
                message = CreateFolderResult.Message.EXISTING_FOLDER;
            }
        } else {
            try {
                System.gc();
                // If mkdir fails, creating the marker file below throws IOException and the caller
                // gets ILLEGAL_CHARACTERS.
                file.mkdir();

                // The empty userdir file marks the directory as a folder, which is how loadContent
                // recognises it on the next load.
                File userDirFile = new File(file, "userdir");
                userDirFile.createNewFile();

                folder = new FolderImpl(file, false);
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                message = CreateFolderResult.Message.ILLEGAL_CHARACTERS;
            }
        }

        return new CreateFolderResult(folder, message);
    }

    @Override
    void removeFolderImpl(FolderNode node) throws Exception {
        // Only folders without repositories are deleted, recursively; a folder holding
        // repositories is left in place without an error.
        if (!node.hasRepositories() && !deleteFile(((FolderImpl) node.getFolder()).getFile())) {
            throw new IOException("Could not delete folder: " + ((FolderImpl) node.getFolder()).getFile().getAbsolutePath());
        }
    }

    @Override
    void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode newParent) throws Exception {
        File parentDir = ((FolderImpl) newParent.getFolder()).getFile();

        // A repository whose directory name already exists in the target is skipped silently;
        // moving is left to the connection.
        for (RepositoryNode repoNode : repositories) {
            File currentDir = ((MTLocalRepositoryConnection) repoNode.getRepository()).getDataSource().getDirectory();
            File newDir = new File(parentDir, currentDir.getName());
            if (!newDir.exists()) {
                ((MTLocalRepositoryConnection) repoNode.getRepository()).move(parentDir);
            }
        }
    }

    @Override
    void moveFoldersImpl(Collection<FolderNode> folders, FolderNode newParent) throws Exception {
        File parentDir = ((FolderImpl) newParent.getFolder()).getFile();

        // Folders whose name already exists in the target are skipped; after a move the FolderImpl
        // is pointed at the new path so the existing node stays valid.
        for (FolderNode folderNode : folders) {
            FolderImpl folder = (FolderImpl) folderNode.getFolder();
            File currentDir = folder.getFile();
            File newDir = new File(parentDir, currentDir.getName());

            if (!newDir.exists()) {
                FileUtil.moveFolder(currentDir, newDir);
                folder.setFile(newDir);
            }
        }
    }

    @Override
    void renameRepositoryImpl(RepositoryNode repositoryNode, String newName) throws Exception {
        // Renaming is left to the connection; a false result becomes an IOException naming its
        // settings directory.
        if (!((MTLocalRepositoryConnection) repositoryNode.getRepository()).renameTo(newName)) {
            throw new IOException("Could not rename repository folder: " + ((MTLocalRepositoryConnection) repositoryNode.getRepository()).getSettingsDirectory().getAbsolutePath());
        }
    }

    @Override
    void renameFolderImpl(FolderNode folderNode, String newName) throws Exception {
        FolderImpl folder = (FolderImpl) folderNode.getFolder();
        // The new name stays in the same parent; an existing target makes this a no-op, and a
        // failed rename throws while the folder keeps its old file.
        File newFolder = new File(folder.getFile().getParentFile(), newName);

        if (!newFolder.exists()) {
            if (!folder.getFile().renameTo(newFolder)) {
                throw new IOException("Could not rename folder: " + ((FolderImpl) folderNode.getFolder()).getFile().getAbsolutePath());
            }
            folder.setFile(newFolder);
        }
    }

    @Override
    boolean setShowFolders(boolean showFolders) {
        // The preference is written only when the value actually changes.
        boolean oldValue = super.setShowFolders(showFolders);

        if (oldValue != showFolders) {
            ApplicationProperties.setBoolean("repAdvancedView", showFolders);
        }
        return oldValue;
    }
    
     /**
      * Restores the bundled demo repository under the root in a directory named from the language
      * bundle; nothing happens unless the zip resource exists, the directory is absent and mkdirs
      * succeeds.
      */
     void restoreDemoRepository() {
        String name = langBundle.getString("galvovan.repository.viewer.LocalRepositoryModel.demoCompany");
        URL url = getClass().getResource("/demo/demo.zip");

        final File directory = new File(((FolderImpl)getRootFolder()).getFile(), name);
        if (url != null && !directory.exists() && directory.mkdirs()) {

            SwingWorker<MTLocalRepositoryConnection, Void> worker = new SwingWorker<MTLocalRepositoryConnection, Void>() {

                @Override
                protected MTLocalRepositoryConnection doInBackground() throws Exception {
                    // Unpacking and connecting run on the worker thread.
                    try (ZipInputStream zis = new ZipInputStream(url.openStream())) {
                        FileUtil.unpack(zis, directory);
                    }

                    MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);
                    return factory.connectToLocalRepository(getShell(), directory);

                }

                @Override
                protected void done() {
                    try {
                        // Adds the new repository to the root node on the event dispatch thread; a
                        // failure is only logged and the unpacked directory stays.
                        MTLocalRepositoryConnection repository = get();
                        getRootNode().addRepository(new RepositoryNode(getRootNode(), repository));
                    } catch (Exception ex) {
                        Logger.getLogger(LocalRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };

            worker.execute();
        }
    }
    
    @Override
    protected String getVersion(MTRepositoryConnection conn) {
        // Current databases use the base label; older ones are looked up in the versions map, so
        // databaseVersion 42 gives "3.2-3.3", while 30 or a missing property (-1) gives "?".
        if (conn.isCurrentVersion()) {
            return super.getVersion(conn);
        }
        String versionString = "?";

        Integer version = conn.getIntegerProperty("databaseVersion", -1);

        if (version >= 0 && versions.containsKey(version)) {
            versionString = versions.get(version);
        }
        return versionString;
    }
    
    private void setSourceDirectory(File sourceDirectory){
        try {
            // The field is set before reloading so reload skips findSourceDirectory; if
            // getCanonicalPath fails the field is already changed but no reload happens.
            this.sourceDirectory = sourceDirectory;
            setRepPath(sourceDirectory.getCanonicalPath());
            reload();
        } catch (IOException ex) {
            Logger.getLogger(LocalRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Overwrites the repPath file in the settings directory with the path; getOldPath reads its
     * first line back on the next start.
     */
    private void setRepPath(String path) {
        try {
            File rep = new File(System.getProperty("2c8.appdata.settings") + "/repPath");
            if (!rep.exists()) {
                rep.getParentFile().mkdirs();
                rep.createNewFile();
            }
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(rep))) {
                buf.append(path);
            }
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Registers the parent's entry before listing, so even an empty folder appears in the result,
     * then recurses depth-first into each subfolder.
     */
    private void loadContent(final FolderImpl parent, final Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result) throws IOException {

        final List<RepositoryFolder> folders = new ArrayList<>();
        final List<MTRepositoryConnection> repositories = new ArrayList<>();
        result.put(parent, new AbstractMap.SimpleEntry<>(folders, repositories));

        File[] fileArray = parent.getFile().listFiles();

        if (fileArray != null) {
            List<File> files = Arrays.asList(fileArray);

            MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);

            for (File file : files) {

                if (file.isDirectory()) {

                    // A repository is recognised by its database files alone, without opening it.
                    File derbyLog = new File(file.getAbsolutePath() + "/derby.log");

                    boolean isRepository = derbyLog.exists();

                    if (!isRepository) {
                        // Exactly one file ending in h2.db counts; none or several does not.
                        File[] dbFiles = file.listFiles((File dir, String name) -> name.endsWith("h2.db"));
                        isRepository = dbFiles != null && dbFiles.length == 1;
                    }

                    // A directory that is not a repository becomes a folder only when it contains
                    // an entry named userdir; any other directory is ignored.
                    boolean isUserDir = false;
                    try {
                        if (!isRepository) {
                            File[] subFiles = file.listFiles();
                            if (subFiles != null) {
                                for (File subFile : subFiles) {
                                    if (subFile.getName().equals("userdir")) {
                                        isUserDir = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                    }

                    if (isRepository) {
                        MTLocalRepositoryConnection lrc = factory.connectToLocalRepository(getShell(), file);
                        // A missing property reads as 0; repositories newer than the version the
                        // data source factory supports are left out of the tree.
                        int version = lrc.getIntegerProperty("databaseVersion", 0);
                        if (version <= dataSourceFactory.getVersion()) {
                            repositories.add(lrc);
                        }
                    } else if (isUserDir) {
                        FolderImpl subFolder = new FolderImpl(file, false);
                        folders.add(subFolder);

                        loadContent(subFolder, result);
                    }
                }
            }
        } else {
            // A folder that cannot be listed aborts the whole load with a localized I/O message.
            throw new IOException(String.format(langBundle.getString("disk.error.list-files.message"), parent.getFile().toString(), this.getClass().getName() + "2"));
        }
    }

    /**
     * Chooses the directory repositories are loaded from, possibly moving the old one to a path
     * the profile enforces.
     */
    private File findSourceDirectory() {

        ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();
        String path = profile.getLocalRepositoryPath();
        boolean editable = profile.getEditability(ApplicationPreference.LocalRepositoryPath);

        // oldDir is the path recorded in repPath, else the stored preference, else the default
        // documents folder.
        File oldDir = new File(getOldPath());
        File newDir = new File(path);

        try {
            if (oldDir.exists()) {
                // When the profile does not allow editing the path and it differs from the old
                // one, the old folder is moved to the enforced path.
                if (!newDir.getCanonicalPath().equals(oldDir.getCanonicalPath())) {
                    if (!editable) {
                        FileUtil.moveFolder(oldDir, newDir);

                    }
                }
            }

        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        if (!newDir.exists()) {
            newDir.mkdirs();
        }

        // If the path is not writable, an editable profile falls back to oldDir without recording
        // it, while a locked profile shows a warning and still continues with newDir.
        if (!newDir.canWrite()) {
            if (editable) {
                return oldDir;
            } else {
                UIOptionPane.showMessageDialog(null,
                        langBundle.getString("Could_not_create_repository_path._The_application_profile_does_not_allow_you_to_change_the_default_path."),
                        langBundle.getString("Exiting_application"), JOptionPane.WARNING_MESSAGE);
            }
        }
        try {
            // Records the chosen path so getOldPath finds it next time.
            setRepPath(newDir.getCanonicalPath());
        } catch (IOException ex) {
            Logger.getLogger(LocalRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return newDir;
    }

    private String getOldPath() {

        // If "repPath" exists, then use the directory listed in this file.
        File repPath = new File(System.getProperty("2c8.appdata.settings") + "/repPath");
        // Only the first line is read, and it is used only if it still names a directory.
        if (repPath.isFile()) {

            try {
                BufferedReader buf = new BufferedReader(new FileReader(repPath));

                String line = buf.readLine();

                if (line == null) {
                    buf.close();
                } else {

                    File rep = new File(line);
                    buf.close();

                    if (rep.isDirectory()) {
                        return rep.getCanonicalPath();
                    }
                }

            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,null,ex);
            }

        }

        // Otherwise use the "LocalRepositoryPath" preference

        String p = ApplicationProperties.getProperty(ApplicationPreference.LocalRepositoryPath.toString());

        // An empty preference is treated like a missing one.
        if (p != null && ! p.isEmpty()) {
            return p;
        } else {
            // last resort, a folder in the default documents directory.
            String myDocs = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();

            // Last resort, for example "<documents>/My Repositories".
            return myDocs + "/My Repositories";
        }
    }

    /**
     * Closes the reader through try-with-resources and ends every line, the last included, with
     * the platform line separator, so lines "a" and "b" give "a" + separator + "b" + separator.
     */
    private String readToString(BufferedReader reader) throws IOException {
        try (BufferedReader reader1 = reader) {
            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }

            return builder.toString();
        }
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete; an unlistable
     * directory returns false, while a child that cannot be deleted throws IOException naming it.
     */
    private boolean deleteFile(File file) throws IOException {
        if (file.isDirectory()) {
            File[] fileArray = file.listFiles();

            if (fileArray == null) {
                return false;
            }

            for (File subFile : fileArray) {
                if (!deleteFile(subFile)) {
                    throw new IOException("Could not delete file: " + subFile.getAbsolutePath());
                }
            }
        }
        System.gc();
        return file.delete();
    }

    @Override
    List<MTRepositoryHeader> loadTemplates() {
        return Collections.emptyList();
    }

    @Override
    CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, long templateId, Collection<Long> languages, long defaultLanguageId) {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * A tree folder backed by a directory; the file is mutable so move and rename can repoint the
     * same folder, and its name is the last path segment.
     */
    private static class FolderImpl implements RepositoryFolder {

        private final boolean root;
        private File file;

        public FolderImpl(File file, boolean root) {
            this.file = file;
            this.root = root;
        }

        @Override
        public boolean isRoot() {
            return root;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }
}
