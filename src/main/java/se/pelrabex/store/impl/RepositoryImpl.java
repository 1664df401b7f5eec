/*
 * Presents the repository held in the store's database. Workspaces, languages and users are read
 * from their tables on each call, and creations insert rows and build the matching objects. Only
 * the title is held in memory, and save writes it back to the repository row with ID 1. Groups and
 * roles are always empty.
 */
package se.pelrabex.store.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

/**
 * The open repository (row 1 of REPOSITORY).
 */
final class RepositoryImpl implements MTRepository {

    static final String DESCRIPTION = "description";

    private final Store store;
    private final String title;

    RepositoryImpl(Store store, String title) {
        this.store = store;
        this.title = title;
    }

    @Override
    public long getID() {
        // Uses the repository ID known to a JDBC repository connection; with any other connection
        // it answers 1.
        return store.getConnection() instanceof JdbcRepositoryConnection c ? c.getRepositoryID() : 1;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Long getDirectoryId() {
        return null;
    }

    @Override
    public List<MTWorkspaceHeader> findWorkspaceHeaders() {
        return store.db().list("SELECT ID, TITLE, ACTIVE, LOCKED FROM WORKSPACES ORDER BY ID",
                rs -> new WorkspaceImpl(store, rs.getLong(1), rs.getString(2), rs.getBoolean(3), rs.getBoolean(4)));
    }

    @Override
    public MTWorkspaceHeader createWorkspace(String title) {
        // The returned header is built as active and unlocked; the inserted row is not read back.
        long id = store.db().insert("INSERT INTO WORKSPACES(TITLE) VALUES(?)", title);
        return new WorkspaceImpl(store, id, title, true, false);
    }

    @Override
    public Collection<MTLanguageHeader> findLanguageHeaders() {
        // Copied into a new list so the language list can be returned under the header element
        // type.
        return new ArrayList<>(findLanguages());
    }

    @Override
    public List<MTLanguage> findLanguages() {
        return store.db().list("SELECT ID, TITLE FROM LANGUAGES ORDER BY POS, ID", rs -> new Named.Language(rs.getLong(1), rs.getString(2)));
    }

    @Override
    public MTLanguage createLanguage(String title) {
        // Appends the language at the end of the order: with positions 1 and 2 in use the new row
        // gets 3, and on an empty table COALESCE gives 0 + 1 = 1. The store is then told, so it
        // reloads its language list and notifies listeners.
        long id = store.db().insert("INSERT INTO LANGUAGES(TITLE, POS) VALUES(?, (SELECT COALESCE(MAX(POS), 0) + 1 FROM LANGUAGES))", title);
        MTLanguage language = new Named.Language(id, title);
        store.fireLanguageAdded(language);
        return language;
    }

    @Override
    public Iterable<? extends MTUserHeader> findUserHeaders() {
        return store.db().list("SELECT USERNAME, FIRST_NAME, LAST_NAME, ADMIN FROM USERS ORDER BY USERNAME", Store::user);
    }

    @Override
    public Iterable<? extends MTGroupHeader> findGroupHeaders() {
        return List.of();
    }

    @Override
    public Iterable<? extends MTRole> findRoles() {
        return List.of();
    }

    @Override
    public void createDefaultDescriptionType() {
        // MERGE with KEY(NAME) inserts or updates by name, so calling this again still leaves a
        // single description type.
        store.db().update("MERGE INTO ATTRIBUTE_TYPES(NAME, TITLE) KEY(NAME) VALUES(?, 'Description')", DESCRIPTION);
    }

    @Override
    public void save() {
        store.db().update("UPDATE REPOSITORY SET NAME=? WHERE ID=1", title);
    }

    @Override
    public MTRepository expand() {
        return this;
    }

    /**
     * Two repository objects are equal when they belong to the same store instance; the constant
     * hash code stays consistent with that.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RepositoryImpl r && r.store == store;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return title;
    }
}
