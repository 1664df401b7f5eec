/*
 * Keeps one local repository folder: an optional open JDBC connection to its H2 database and a
 * cached copy of its properties file. Every property read goes through properties(), which reloads
 * the file when its modification time differs from the one recorded. Every property write goes
 * through setProperties(), which changes the cache, saves the file and records the new time.
 * open() connects and then registers this connection with the store when the extension framework
 * has started, and close() undoes both in reverse order. delete(), move() and renameTo() each call
 * close() first, so the database is not held open while its folder changes.
 */
package se.pelrabex.store.session;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import org.h2.api.ErrorCode;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.store.h2.H2DataSourceFactory;
import se.pelrabex.store.h2.H2LocalDataSource;
import se.pelrabex.store.impl.Db;
import se.pelrabex.store.impl.JdbcRepositoryConnection;

/**
 * A local repository folder: the H2 database beside its properties file. The properties are read again when
 * the file changed (another process, an import).
 */
public class LocalRepositoryConnection implements MTLocalRepositoryConnection, JdbcRepositoryConnection {

    private static final Logger LOG = Logger.getLogger(LocalRepositoryConnection.class.getName());
    /**
     * Prefix that failure() puts on lock errors; failure() checks for it first, so a message never
     * gets it twice.
     */
    static final String LOCKED = "Locked by another process";

    /**
     * Not final: move() and renameTo() point it at the new folder, and getDataSource() and the
     * property methods follow it.
     */
    private File directory;
    private Properties properties;
    /**
     * Modification time of the properties file when the cache was last filled or written.
     * lastModified() gives 0 for a missing file, so a file that appears later differs and is
     * loaded.
     */
    private long propertiesRead;
    /**
     * Set only by open() and cleared only by close(); isOpen() reports whether it is non-null.
     */
    private Connection connection;

    public LocalRepositoryConnection(File directory) {
        this.directory = directory;
    }

    private synchronized Properties properties() {
        long modified = new File(directory, H2LocalDataSource.PROPERTIES).lastModified();
        // Reloads on first use or when the file's time changed, for example after an import.
        // Otherwise the cached object is returned, and all callers share it.
        if (properties == null || modified != propertiesRead) {
            properties = H2LocalDataSource.readProperties(directory);
            propertiesRead = modified;
        }
        return properties;
    }

    private synchronized void setProperties(Map<String, String> values) {
        Properties p = properties();
        // A null value removes the key, so callers can clear a property, as setWorkspaceID(null)
        // does.
        values.forEach((k, v) -> {
            if (v == null) {
                p.remove(k);
            } else {
                p.setProperty(k, v);
            }
        });
        try {
            H2LocalDataSource.writeProperties(directory, p);
            // Records the time of this write, so the next properties() call keeps the cache
            // instead of reading the same values back.
            propertiesRead = new File(directory, H2LocalDataSource.PROPERTIES).lastModified();
        } catch (IOException ex) {
            // A failed write is logged, not thrown; the cache then holds the new values while the
            // file may not.
            LOG.log(Level.SEVERE, "Cannot write the properties of " + directory, ex);
        }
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
        // Always 1, the single REPOSITORY row (ID=1) that updateToCurrentVersion() reads.
        return 1;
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
        String value = properties().getProperty(key);
        try {
            // A new SimpleDateFormat is made on each call because that class is not thread-safe. A
            // missing key gives null, and a value not in this pattern, such as one with no time
            // part, is logged at FINE and also gives null.
            return value == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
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
            // A missing key parses the default as text. Surrounding spaces are trimmed, so " 3 "
            // gives 3, and text that is not a number falls back to defaultValue.
            return Integer.parseInt(properties().getProperty(key, "" + defaultValue).trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    @Override
    public void setIntegerProperty(String key, int value) {
        setProperties(Map.of(key, "" + value));
    }

    @Override
    public void storePropertiesForNewRepository(Map<String, String> values) {
        setProperties(values);
    }

    @Override
    public boolean isCurrentVersion() {
        // A missing or non-numeric databaseVersion reads as -1.
        return getIntegerProperty("databaseVersion", -1) == H2DataSourceFactory.VERSION;
    }

    /**
     * The database holds its schema version; a properties file that lost or misstates it (a copied folder, a
     * restored database) is brought in line. A database of another schema cannot be converted.
     */
    @Override
    public void updateToCurrentVersion() throws IOException {
        int version;
        // Uses its own short-lived connection from getDataSource(), so it works whether or not
        // open() was called. A lock held by another process is reported through failure().
        try (Connection c = getDataSource().getConnection()) {
            version = new Db(c).first("SELECT VERSION FROM REPOSITORY WHERE ID=1", rs -> rs.getInt(1));
        } catch (SQLException ex) {
            throw failure(ex);
        }
        if (version != H2DataSourceFactory.VERSION) {
            throw new IOException("Repository " + getName() + " has database version " + version
                    + ", which cannot be converted to version " + H2DataSourceFactory.VERSION);
        }
        // Reached only when the versions match, so the property is only ever set to the current
        // version.
        setIntegerProperty("databaseVersion", version);
    }

    /** H2 reports a database that another process uses as error 90020; the message names the lock. */
    private static IOException failure(SQLException ex) {
        // String.valueOf turns a null message into "null", so contains() cannot fail.
        String message = String.valueOf(ex.getMessage());
        return new IOException(ex.getErrorCode() == ErrorCode.DATABASE_ALREADY_OPEN_1 && !message.contains(LOCKED) ? LOCKED + ": " + message : message, ex);
    }

    @Override
    public H2LocalDataSource getDataSource() {
        // A new data source per call, over the current folder, so it follows a move or rename.
        return new H2LocalDataSource(directory);
    }

    @Override
    public File getSettingsDirectory() {
        return directory;
    }

    @Override
    public Long getWorkspaceID() {
        String id = properties().getProperty("workspaceID");
        return id != null ? Long.valueOf(id) : null;
    }

    @Override
    public void setWorkspaceID(Long workspaceID) {
        setProperties(Collections.singletonMap("workspaceID", workspaceID != null ? "" + workspaceID : null));
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public void open() throws IOException {
        // A second open() is a no-op and keeps the existing connection.
        if (connection != null) {
            return;
        }
        try {
            connection = getDataSource().getConnection();
        } catch (SQLException ex) {
            throw failure(ex);
        }
        try {
            attach();
        } catch (Exception ex) {
            // Closes the connection just made, so a failed registration leaves the folder closed.
            close();
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void updateWorkspace() throws IOException {
        try {
            // Registers this connection with the store again without reconnecting.
            attach();
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private void attach() throws Exception {
        MTStore store = store();
        // store() gives null when the framework has not started; the connection is then open but
        // not registered.
        if (store != null) {
            store.setDataSourceConnection(this);
        }
    }

    @Override
    public void touch(int modelCount) {
        // Both properties go through one setProperties() call, so the file is saved once.
        setProperties(Map.of("modelCount", "" + modelCount, "lastModified", StringUtil.dateTime(new Date())));
    }

    @Override
    public void close() throws IOException {
        if (connection == null) {
            return;
        }
        try {
            MTStore store = store();
            // Detaches the store only if it still uses this connection, so closing a folder the
            // store no longer uses leaves the store's connection alone.
            if (store != null && store.getConnection() == this) {
                store.setDataSourceConnection(null);
            }
        } catch (Exception ex) {
            // A store failure is only logged, so the JDBC connection below still gets closed.
            LOG.log(Level.WARNING, null, ex);
        }
        try {
            connection.close();
        } catch (SQLException ex) {
            throw new IOException(ex);
        } finally {
            // Cleared even when closing fails, so isOpen() turns false and a later open()
            // reconnects.
            connection = null;
        }
    }

    @Override
    public boolean delete() throws IOException {
        close();
        try (Stream<Path> walk = Files.walk(directory.toPath())) {
            // Reverse path order puts every child before its parent, so contents are removed
            // before the folders that hold them. Results of single deletes are ignored here.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // Reports success by whether the folder is gone rather than by an exception.
        return !directory.exists();
    }

    @Override
    public void move(File parentDirectory) throws IOException {
        close();
        File target = new File(parentDirectory, directory.getName());
        // With no copy options, Files.move fails if the target exists. The field changes only
        // after the move succeeded.
        Files.move(directory.toPath(), target.toPath());
        directory = target;
    }

    @Override
    public boolean renameTo(String name) throws IOException {
        close();
        File target = new File(directory.getParentFile(), name);
        // An existing target or a failed rename returns false and keeps the old folder.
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
