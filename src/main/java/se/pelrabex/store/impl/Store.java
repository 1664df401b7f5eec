/*
 * Holds the session state: the attached repository connection and its database wrapper, an
 * optional server connection, the current repository, workspace, user and language, and caches of
 * model and symbol objects by ID. attach replaces this state as connections change, and reads go
 * through synchronized getters. Writes queued by models, symbols and edits run in submission order
 * on one daemon writer thread. Listener lists are copy-on-write, so events are fired without
 * holding the store's lock.
 */
package se.pelrabex.store.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import se.pelrabex.extensions.store.MTEdit;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.store.session.ServerConnection;
import se.pelrabex.store.session.ServerRepositoryConnection;

/**
 * The store: works on the repository whose connection was attached with {@link #setDataSourceConnection}
 * (a {@link JdbcRepositoryConnection}; its JDBC connection reaches the repository's H2 database).
 */
public class Store implements MTStore, MTModelStore, MTSymbolStore {

    private static final Logger LOG = Logger.getLogger(Store.class.getName());

    private JdbcRepositoryConnection connection;
    private ServerConnection server;
    private Db db;
    private RepositoryImpl repository;
    private WorkspaceImpl workspace;
    private List<MTLanguage> languages = List.of();
    private MTLanguage language;
    private MTUser user;
    /**
     * One object per model ID until forget removes it; emptied, with the symbol cache, whenever
     * the database or the selected workspace changes.
     */
    private final Map<Long, ModelImpl> models = new HashMap<>();
    private final Map<Long, SymbolImpl> symbols = new HashMap<>();
    private final List<MTLanguageListener> languageListeners = new CopyOnWriteArrayList<>();
    private final List<MTModelStoreListener> modelListeners = new CopyOnWriteArrayList<>();
    private final List<MTSymbolStoreListener> symbolListeners = new CopyOnWriteArrayList<>();
    /**
     * One thread keeps queued writes in submission order; as a daemon it does not keep the JVM
     * running.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mt-store-writer");
        t.setDaemon(true);
        return t;
    });

    @Override
    public synchronized MTConnection getConnection() {
        return connection != null ? connection : server;
    }

    @Override
    public void setDataSourceConnection(MTConnection c) throws Exception {
        // Submitting an empty task and waiting for it blocks until every earlier queued write has
        // run, because the writer has a single thread; only then is the database swapped.
        writer.submit(() -> { }).get(); // queued saves reach the database they were made in
        attach(c);
    }

    private synchronized void attach(MTConnection c) {
        // A server connection leaves the repository state alone; its user becomes current only
        // while no repository connection is attached.
        if (c instanceof ServerConnection s) {
            server = s;
            user = connection == null ? s.getUser() : user;
            return;
        }
        // Null detaches everything and empties the caches.
        if (c == null) {
            server = null;
            connection = null;
            db = null;
            repository = null;
            workspace = null;
            user = null;
            languages = List.of();
            language = null;
            clearCaches();
            return;
        }
        if (!(c instanceof JdbcRepositoryConnection jc)) {
            throw new IllegalArgumentException("Not a repository connection: " + c);
        }
        // Attaching the same connection again keeps its database, user and languages and only
        // re-reads the workspace choice below.
        if (jc != connection) {
            workspace = null;
            clearCaches();
            connection = jc;
            db = new Db(jc.getJdbcConnection());
            repository = new RepositoryImpl(this, db.first("SELECT NAME FROM REPOSITORY WHERE ID=1", rs -> rs.getString(1)));
            // A server-backed repository takes its user from the server; otherwise the first user
            // row is taken, admins first and then lowest ID.
            user = jc instanceof ServerRepositoryConnection src ? src.getServerConnection().getUser()
                    : db.first("SELECT USERNAME, FIRST_NAME, LAST_NAME, ADMIN FROM USERS ORDER BY ADMIN DESC, ID", Store::user);
            languages = repository.findLanguages();
            language = languages.isEmpty() ? null : languages.get(0);
        }
        List<MTWorkspaceHeader> all = repository.findWorkspaceHeaders();
        List<MTWorkspaceHeader> active = all.stream().filter(MTWorkspaceHeader::isActive).toList();
        // When no workspace has been chosen and exactly one is active, that one is chosen and
        // stored on the connection; with none or several active, nothing is chosen here.
        if (jc.getWorkspaceID() == null && active.size() == 1) {
            jc.setWorkspaceID(active.get(0).getID());
        }
        WorkspaceImpl selected = (WorkspaceImpl) all.stream().filter(ws -> Objects.equals(ws.getID(), jc.getWorkspaceID()))
                .findFirst().orElse(null);
        // Cached models and symbols belong to a workspace, so a change of selection drops them;
        // Objects.equals, and so WorkspaceImpl's equals, decides what counts as a change.
        if (!Objects.equals(selected, workspace)) {
            clearCaches();
        }
        workspace = selected;
    }

    private void clearCaches() {
        models.clear();
        symbols.clear();
    }

    /**
     * Expects the columns USERNAME, FIRST_NAME, LAST_NAME, ADMIN in that order. Null name parts
     * count as empty: "Ada" with a null last name gives "Ada", and when the joined name is blank
     * the user name is used.
     */
    static MTUser user(ResultSet rs) throws SQLException {
        String full = ((rs.getString(2) != null ? rs.getString(2) : "") + " " + (rs.getString(3) != null ? rs.getString(3) : "")).trim();
        return new Named.User(rs.getString(1), full.isEmpty() ? rs.getString(1) : full, rs.getBoolean(4));
    }

    synchronized Db db() {
        if (db == null) {
            throw new IllegalStateException("No repository is open");
        }
        return db;
    }

    /**
     * Building a missing entry loads its rows from the database while the store's lock is held.
     */
    synchronized ModelImpl model(long id) {
        return models.computeIfAbsent(id, k -> new ModelImpl(this, k));
    }

    synchronized SymbolImpl symbol(long id) {
        return symbols.computeIfAbsent(id, k -> new SymbolImpl(this, k));
    }

    synchronized void forget(ModelImpl model) {
        models.remove(model.getID());
    }

    /** Records a change of the repository in its properties (last modified). */
    void touch() {
        JdbcRepositoryConnection c = connection;
        if (c != null) {
            // The connection is handed the current number of rows in MODELS.
            c.touch(db().first("SELECT COUNT(*) FROM MODELS", rs -> rs.getInt(1)));
        }
    }

    interface Write {
        void run() throws MTRemoteChangeException;
    }

    /** Runs a write on the store's writer thread; failures go to the handler. */
    void queue(Write write, MTRemoteChangeHandler handler) {
        // The caller returns at once. MTRemoteChangeException goes to remoteChangeException and
        // runtime exceptions to unknownError, both on the writer thread.
        writer.execute(() -> {
            try {
                write.run();
            } catch (MTRemoteChangeException ex) {
                handler.remoteChangeException(ex);
            } catch (RuntimeException ex) {
                handler.unknownError(ex);
            }
        });
    }

    @Override
    public void queueEdits(LinkedHashSet<MTEdit> edits) {
        // The copy keeps later changes to the caller's set out of the queued run; edits run in set
        // order, and a failing edit is logged without stopping the rest.
        List<MTEdit> copy = new ArrayList<>(edits);
        writer.execute(() -> {
            for (MTEdit edit : copy) {
                try {
                    edit.execute();
                } catch (MTRemoteChangeException | RuntimeException ex) {
                    LOG.log(Level.SEVERE, "Queued edit failed", ex);
                }
            }
        });
    }

    @Override
    public synchronized boolean isRemote() {
        // With a repository connection, remote means a server-backed repository; without one, it
        // means a server is attached.
        return connection != null ? connection instanceof ServerRepositoryConnection : server != null;
    }

    @Override
    public synchronized MTServer getServer() {
        return server;
    }

    @Override
    public <T> T service(Class<T> type) {
        if (server == null) {
            throw new UnsupportedOperationException("No server connection: " + type.getName());
        }
        return server.service(type);
    }

    @Override
    public synchronized MTRepository getCurrentRepository() {
        return repository;
    }

    @Override
    public synchronized MTWorkspace getCurrentWorkspace() {
        return workspace;
    }

    @Override
    public synchronized MTUser getCurrentUser() {
        return user;
    }

    @Override
    public synchronized MTLanguage getCurrentLanguage() {
        return language;
    }

    /**
     * The old language is captured and replaced under the lock, and listeners are then called
     * outside it with old and new.
     */
    @Override
    public void setCurrentLanguage(MTLanguage newLanguage) {
        MTLanguage old;
        synchronized (this) {
            old = language;
            language = newLanguage;
        }
        languageListeners.forEach(l -> l.languageChanged(old, newLanguage));
    }

    @Override
    public synchronized Collection<MTLanguage> getCurrentLanguages() {
        return languages;
    }

    /**
     * Re-reading the table first means getCurrentLanguages already includes the new language, in
     * position order, when listeners hear of it.
     */
    void fireLanguageAdded(MTLanguage added) {
        synchronized (this) {
            languages = repository.findLanguages();
        }
        languageListeners.forEach(l -> l.languageAdded(added));
    }

    @Override
    public void addLanguageListener(MTLanguageListener listener) {
        languageListeners.add(listener);
    }

    @Override
    public void removeLanguageListener(MTLanguageListener listener) {
        languageListeners.remove(listener);
    }

    @Override
    public MTModelStore getModelStore() {
        return this;
    }

    @Override
    public MTSymbolStore getSymbolStore() {
        return this;
    }

    @Override
    public void addMTModelStoreListener(MTModelStoreListener listener) {
        modelListeners.add(listener);
    }

    @Override
    public void removeMTModelStoreListener(MTModelStoreListener listener) {
        modelListeners.remove(listener);
    }

    @Override
    public void addMTSymbolStoreListener(MTSymbolStoreListener listener) {
        symbolListeners.add(listener);
    }

    @Override
    public void removeMTSymbolStoreListener(MTSymbolStoreListener listener) {
        symbolListeners.remove(listener);
    }

    @Override
    public MTSymbolHeader findSymbol(long id) {
        // Null when the ID is not a symbol of the current workspace; otherwise the cached symbol
        // object for it.
        Long found = db().first("SELECT ID FROM SYMBOLS WHERE ID=? AND WORKSPACE_ID=?", rs -> rs.getLong(1), id, workspace.getID());
        return found != null ? symbol(found) : null;
    }

    @Override
    public void batchLock(Collection<? extends MTSymbol> symbols) {
        // One user per local repository: nobody else can hold symbol locks.
    }

    /**
     * Listeners run on the calling thread, which for queued saves is the writer thread.
     */
    void fireModel(Consumer<MTModelStoreListener> event) {
        modelListeners.forEach(event);
    }

    void fireSymbol(Consumer<MTSymbolStoreListener> event) {
        symbolListeners.forEach(event);
    }
}
