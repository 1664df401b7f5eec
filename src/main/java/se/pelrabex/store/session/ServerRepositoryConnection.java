/*
 * Wraps one repository row fetched from a server and answers name, owner, status, dates and flags
 * from that cached ValueMap. Edits are written to the server through server.repositories() before
 * the row is patched locally. A small local properties map overrides integer properties; its
 * "modelCount" entry is dropped whenever the row's model count may have changed, so the row value
 * is read again. open() gets a JDBC connection from the server once and hands this object to the
 * store as its data-source connection. close() hands the store back to the server if the server is
 * still open, then closes the JDBC connection.
 */
package se.pelrabex.store.session;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.store.h2.H2DataSourceFactory;
import se.pelrabex.store.impl.JdbcRepositoryConnection;

/**
 * A repository on a server. Opened, its H2 database is reached through the server's H2 TCP server, so the store
 * works on it as on a local repository.
 */
public class ServerRepositoryConnection implements MTServerRepositoryConnection, JdbcRepositoryConnection {

    private final ServerConnection server;
    /**
     * Not final: setStatus swaps in a fresh row from the server, and every getter reads whichever
     * row is current.
     */
    private ValueMap row;
    /**
     * Integer properties set locally, kept as decimal strings; they take precedence over the row
     * in getIntegerProperty.
     */
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Null while closed; isOpen tests exactly this field.
     */
    private Connection jdbc;
    private Long workspaceID;
    /**
     * Reported by getProgress only while the status is "CLONING".
     */
    private Double progress;

    ServerRepositoryConnection(ServerConnection server, Remote.Repository repository) {
        this.server = server;
        this.row = repository.row;
    }

    @Override
    public ServerConnection getServerConnection() {
        return server;
    }

    @Override
    public Connection getJdbcConnection() {
        return jdbc;
    }

    @Override
    public String getName() {
        return row.getString("title");
    }

    @Override
    public String getOwner() {
        return row.getString("owner");
    }

    @Override
    public boolean isLocked() {
        return Remote.flag(row, "locked");
    }

    @Override
    public String getStatus() {
        return row.getString("status");
    }

    /** Takes the status from a pushed message and the rest anew from the server. */
    @Override
    public void setStatus(String status) {
        // If the server returns null for this id, the old row is kept and only its status is
        // replaced.
        ValueMap fresh = server.repositories().findRepository(getRepositoryID());
        if (fresh != null) {
            row = fresh;
            // Drops a local modelCount override so the fresh row's model_count is read instead.
            properties.remove("modelCount");
        }
        row.put("status", status);
    }

    @Override
    public Optional<Double> getProgress() {
        // Outside cloning any stored progress is hidden: status "READY" with progress 0.5 gives an
        // empty Optional.
        return "CLONING".equals(getStatus()) ? Optional.ofNullable(progress) : Optional.empty();
    }

    @Override
    public void setProgress(Double progress) {
        this.progress = progress;
    }

    @Override
    public long getRepositoryID() {
        return Remote.id(row, "id");
    }

    @Override
    public Date getCreated() {
        return date("created");
    }

    @Override
    public Date getLastModified() {
        return date("last_modified");
    }

    private Date date(String key) {
        // Timestamps are epoch milliseconds; a missing or non-numeric value gives null rather than
        // an exception.
        return row.get(key) instanceof Number n ? new Date(n.longValue()) : null;
    }

    @Override
    public boolean isTemplate() {
        return Remote.flag(row, "template");
    }

    @Override
    public int getIntegerProperty(String key, int defaultValue) {
        // Lookup order is local property, then the row's model_count for "modelCount", then the H2
        // version constant for "databaseVersion", else the default; e.g. ("modelCount", 0) with no
        // local entry and model_count 12 returns 12.
        String value = properties.get(key);
        if (value != null) {
            return Integer.parseInt(value);
        }
        if (key.equals("modelCount") && row.get("model_count") instanceof Number n) {
            return n.intValue();
        }
        return key.equals("databaseVersion") ? H2DataSourceFactory.VERSION : defaultValue;
    }

    @Override
    public void setIntegerProperty(String key, int value) {
        properties.put(key, "" + value);
    }

    @Override
    public void storePropertiesForNewRepository(Map<String, String> values) {
        properties.putAll(values);
        // Keeps the row's model_count in charge of "modelCount" even if the given values contained
        // one.
        properties.remove("modelCount");
    }

    @Override
    public boolean isCurrentVersion() {
        return true;
    }

    @Override
    public Long getWorkspaceID() {
        return workspaceID;
    }

    @Override
    public void setWorkspaceID(Long workspaceID) {
        this.workspaceID = workspaceID;
    }

    /**
     * The server call takes all three fields, so each caller passes the current values of the ones
     * it leaves alone; the row is patched only after the server call returns without throwing.
     */
    private void update(String title, Long directoryId, boolean template) {
        server.repositories().updateRepository(getRepositoryID(), title, directoryId, template);
        row.put("title", title);
        row.put("directory_id", directoryId);
        row.put("template", template);
    }

    @Override
    public void renameTo(String name) {
        update(name, Remote.optionalId(row, "directory_id"), isTemplate());
    }

    @Override
    public void move(MTDirectory directory) {
        // A null directory is sent as a null directory id.
        update(getName(), directory == null ? null : directory.getID(), isTemplate());
    }

    @Override
    public void setTemplate(boolean template) {
        update(getName(), Remote.optionalId(row, "directory_id"), template);
    }

    @Override
    public boolean isOpen() {
        return jdbc != null;
    }

    /**
     * Synchronized with close so opening and closing do not interleave; a repeated call reuses the
     * connection but still re-registers with the store.
     */
    @Override
    public synchronized void open() throws IOException {
        if (jdbc == null) {
            try {
                jdbc = server.openJdbc(getRepositoryID());
            } catch (SQLException ex) {
                // Wraps SQLException to fit the IOException signature.
                throw new IOException(ex.getMessage(), ex);
            }
        }
        updateWorkspace();
    }

    @Override
    public void updateWorkspace() throws IOException {
        try {
            ExtensionFramework.getStore().setDataSourceConnection(this);
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void touch(int modelCount) {
        // Mirrors the change locally, then clears the modelCount override so the new row count is
        // read.
        row.put("model_count", modelCount);
        row.put("last_modified", System.currentTimeMillis());
        properties.remove("modelCount");
        server.repositories().touch(getRepositoryID());
    }

    /** Detaches from the store (which keeps the server) and closes the database connection. */
    @Override
    public synchronized void close() throws IOException {
        // Closing an already closed connection does nothing.
        if (jdbc == null) {
            return;
        }
        try {
            MTStore store = ExtensionFramework.getStore();
            // Only repoints the store when this repository is its current connection; otherwise
            // the store is left alone.
            if (store.getConnection() == this) {
                store.setDataSourceConnection(null);
                // After clearing, falls back to the server connection if the server is still open,
                // otherwise leaves the store with null.
                store.setDataSourceConnection(server.isOpen() ? server : null);
            }
            jdbc.close();
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            // Cleared even when closing fails, so isOpen reports false and a later close returns
            // early.
            jdbc = null;
        }
    }

    @Override
    public boolean delete() throws IOException {
        // Closes first, detaching the store and the database before the server removes the
        // repository; returns true whenever removal does not throw.
        close();
        server.repositories().removeRepository(getRepositoryID());
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }
}
