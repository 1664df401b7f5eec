/*
 * Reads the administrator's profile, a properties file in the working directory, once per process
 * into a lazily created singleton. Feature switches are answered from it, each with its own
 * default when the key is absent. It also decides the local repository root, in this order: the
 * profile, the user's stored choice in ApplicationProperties, the first line of a repPath file in
 * the settings folder, then a folder under the user's documents. setLocalRepositoryPath saves the
 * user's choice and notifies listeners.
 */
package galvovan;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.filechooser.FileSystemView;

/**
 * The application profile an administrator deploys as {@code 2conciliate.properties} in the
 * installation folder: feature switches and the local
 * repository root ({@code repositoriesPath}), which then cannot be changed by the user.
 */
public class ApplicationProfileDudemeister {

    private static final Logger LOGGER = Logger.getLogger(ApplicationProfileDudemeister.class.getName());
    private static final String REPOSITORIES_PATH = "repositoriesPath";
    private static ApplicationProfileDudemeister instance;

    private final Properties profile = new Properties();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    private ApplicationProfileDudemeister() {
        File f = new File(System.getProperty("user.dir"), "2conciliate.properties");
        // With no profile file, every switch takes its default. An unreadable file is logged, and
        // the profile keeps whatever was loaded before the error.
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                profile.load(in);
                LOGGER.log(Level.INFO, "Application profile " + f + " loaded");
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Could not read the application profile " + f, ex);
            }
        }
    }

    /**
     * synchronized so that concurrent first callers create only one instance and read the file
     * only once.
     */
    public static synchronized ApplicationProfileDudemeister instance() {
        if (instance == null) {
            instance = new ApplicationProfileDudemeister();
        }
        return instance;
    }

    private boolean flag(String key, boolean defaultValue) {
        // After trimming, only "true" in any letter case counts as true: " TRUE " gives true,
        // "yes" gives false.
        return Boolean.parseBoolean(profile.getProperty(key, Boolean.toString(defaultValue)).trim());
    }

    public boolean isUseObjectIdentity() {
        return flag("useObjectIdentity", false);
    }

    public boolean isInternationalFont() {
        return flag("internationalFont", false);
    }

    /**
     * The local-repository switches default to on; the two switches above default to off.
     */
    public boolean isLocalRepositoryEnabled() {
        return flag("localRepositoryEnabled", true);
    }

    public boolean isLocalRepositoryFolderViewEnabled() {
        return flag("localRepositoryFolderViewEnabled", true);
    }

    public boolean isLocalRepositoryBackupEnabled() {
        return flag("localRepositoryBackupEnabled", true);
    }

    public boolean isLocalRepositoryRestoreEnabled() {
        return flag("localRepositoryRestoreEnabled", true);
    }

    public boolean isLocalRepositoryRestoreDemoEnabled() {
        return flag("localRepositoryRestoreDemoEnabled", true);
    }

    /**
     * Whether the user may change the preference: a preference the profile presets is locked
     * unless the profile says {@code <preference>.editable=true}.
     */
    public boolean getEditability(ApplicationPreference preference) {
        // LocalRepositoryPath counts as preset through the repositoriesPath key, not its own name;
        // LocalRepository counts as preset through its enum name.
        boolean preset = preference == ApplicationPreference.LocalRepositoryPath
                ? profile.containsKey(REPOSITORIES_PATH) : profile.containsKey(preference.toString());
        // A preset preference defaults to locked, an absent one to editable. For example, with
        // repositoriesPath=X and no LocalRepositoryPath.editable key, the result is false.
        return flag(preference + ".editable", !preset);
    }

    /**
     * The local repository root: the profile's {@code repositoriesPath}; else (GUI) the user's
     * choice, the last used root or {@code <documents>/My Repositories}.
     */
    public String getLocalRepositoryPath() {
        String path = profile.getProperty(REPOSITORIES_PATH);
        // A blank profile value falls through to the user's choice. A non-blank one is trimmed and
        // always wins, so the user's stored setting is ignored while it is present.
        if (path != null && !path.isBlank()) {
            return path.trim();
        }
        path = ApplicationProperties.getProperty(ApplicationPreference.LocalRepositoryPath.toString());
        // Only an empty value counts as unset here, whereas the profile and repPath also treat
        // blank values as unset.
        if (path != null && !path.isEmpty()) {
            return path;
        }
        File repPath = new File(System.getProperty("2c8.appdata.settings"), "repPath");
        if (repPath.isFile()) {
            try (BufferedReader r = Files.newBufferedReader(repPath.toPath())) {
                String line = r.readLine();
                if (line != null && !line.isBlank()) {
                    return line.trim();
                }
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, null, ex);
            }
        }
        // The final fallback is a My Repositories folder under the platform's default documents
        // folder; it is not created here.
        return FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath() + File.separator + "My Repositories";
    }

    /**
     * Stores the user's local repository root and tells the listeners (settings dialog).
     */
    public void setLocalRepositoryPath(String path) {
        // old is the effective root before the change, which may come from the profile.
        // PropertyChangeSupport fires nothing when old and new are equal and non-null.
        String old = getLocalRepositoryPath();
        ApplicationProperties.setProperty(ApplicationPreference.LocalRepositoryPath.toString(), path);
        // The choice is written to disk at once rather than waiting for the next store.
        ApplicationProperties.storeProperties();
        support.firePropertyChange(ApplicationPreference.LocalRepositoryPath.toString(), old, path);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
