package se.pelrabex.store.session;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.store.h2.H2DataSourceFactory;
import se.pelrabex.store.h2.H2LocalDataSource;
import se.pelrabex.store.impl.JdbcRepositoryConnection;

/**
 * A local repository folder: {@code repository.h2.db} beside {@code repository.properties}.
 */
public class LocalRepositoryConnection implements MTLocalRepositoryConnection, JdbcRepositoryConnection {

    static final String PROPERTIES = "repository.properties";
    private static final Logger LOG = Logger.getLogger(LocalRepositoryConnection.class.getName());

    private File directory;
    private final Properties properties = new Properties();
    private Connection connection;
    private Long workspaceID;

    public LocalRepositoryConnection(File directory) {
        this.directory = directory;
        File file = new File(directory, PROPERTIES);
        if (file.isFile()) {
            try (Reader r = new FileReader(file)) {
                properties.load(r);
            } catch (IOException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        }
        String ws = properties.getProperty("workspaceID");
        workspaceID = ws != null ? Long.valueOf(ws) : null;
    }

    @Override
    public Connection getJdbcConnection() {
        return connection;
    }

    @Override
    public String getName() {
        return directory.getName();
    }

    @Override
    public String getStatus() {
        return "ONLINE";
    }

    @Override
    public Optional<Double> getProgress() {
        return Optional.empty();
    }

    @Override
    public long getRepositoryID() {
        return 1;
    }

    @Override
    public int getModelCount() {
        return getIntegerProperty("modelCount", 0);
    }

    @Override
    public Date getCreated() {
        return date("created");
    }

    @Override
    public Date getLastModified() {
        return date("lastModified");
    }

    private Date date(String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
        } catch (ParseException ex) {
            LOG.log(Level.FINE, null, ex);
            return null;
        }
    }

    @Override
    public boolean isTemplate() {
        return false;
    }

    @Override
    public int getIntegerProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key, "" + defaultValue).trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    @Override
    public void setIntegerProperty(String key, int value) {
        properties.setProperty(key, "" + value);
        saveProperties();
    }

    /** Sets a property and writes the properties file. */
    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
        saveProperties();
    }

    @Override
    public void storePropertiesForNewRepository(Map<String, String> values) {
        properties.putAll(values);
        saveProperties();
    }

    private synchronized void saveProperties() {
        try (Writer w = new FileWriter(new File(directory, PROPERTIES))) {
            properties.store(w, "Repository properties");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public boolean isCurrentVersion() {
        return getIntegerProperty("databaseVersion", -1) == H2DataSourceFactory.VERSION;
    }

    @Override
    public void updateToCurrentVersion() throws IOException {
        // Version 75 is the first schema of this store: older databases cannot be converted.
        if (getIntegerProperty("databaseVersion", -1) > H2DataSourceFactory.VERSION) {
            throw new IOException("Repository " + getName() + " was made by a newer version");
        }
    }

    @Override
    public LocalDataSource getDataSource() {
        return new H2LocalDataSource(directory);
    }

    @Override
    public File getSettingsDirectory() {
        return directory;
    }

    @Override
    public Long getWorkspaceID() {
        return workspaceID;
    }

    @Override
    public void setWorkspaceID(Long workspaceID) {
        this.workspaceID = workspaceID;
        if (workspaceID != null) {
            setProperty("workspaceID", "" + workspaceID);
        }
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public synchronized void open() throws IOException {
        if (connection != null) {
            return;
        }
        try {
            connection = getDataSource().getConnection();
        } catch (SQLException ex) {
            // H2 reports a database used by another process as error 90020 "... Locked by another process ..."
            throw new IOException(ex.getErrorCode() == 90020 && !String.valueOf(ex.getMessage()).contains("Locked by another process")
                    ? "Locked by another process: " + ex.getMessage() : ex.getMessage(), ex);
        }
        try {
            attach();
        } catch (Exception ex) {
            close();
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void updateWorkspace() throws IOException {
        try {
            attach();
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private void attach() throws Exception {
        MTStore store = store();
        if (store != null) {
            store.setDataSourceConnection(this);
        }
    }

    /** Called by the store when it changed the repository (models added or removed, titles saved). */
    public void touch(int modelCount) {
        properties.setProperty("modelCount", "" + modelCount);
        properties.setProperty("lastModified", StringUtil.dateTime(new Date()));
        saveProperties();
    }

    @Override
    public synchronized void close() throws IOException {
        if (connection == null) {
            return;
        }
        try {
            MTStore store = store();
            if (store != null && store.getConnection() == this) {
                store.setDataSourceConnection(null);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, null, ex);
        }
        try {
            connection.close();
        } catch (SQLException ex) {
            throw new IOException(ex);
        } finally {
            connection = null;
        }
    }

    @Override
    public boolean delete() throws IOException {
        close();
        try (Stream<Path> walk = Files.walk(directory.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        return !directory.exists();
    }

    @Override
    public void move(File parentDirectory) throws IOException {
        close();
        File target = new File(parentDirectory, directory.getName());
        Files.move(directory.toPath(), target.toPath());
        directory = target;
    }

    @Override
    public boolean renameTo(String name) throws IOException {
        close();
        File target = new File(directory.getParentFile(), name);
        if (target.exists() || !directory.renameTo(target)) {
            return false;
        }
        directory = target;
        return true;
    }

    private static MTStore store() {
        return ExtensionFramework.isStarted() ? ExtensionFramework.getStore() : null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
