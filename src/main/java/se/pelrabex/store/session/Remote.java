/*
 * Wraps rows that a repository server returned as the store's interface types. Repository, User
 * and Team read their values from the row on demand, pass queries and changes to the
 * ServerConnection they were made with, and build new wrappers from the rows it answers, so each
 * list call reflects the server at that moment. Directory instead copies its row into fields that
 * its setters change until save() sends them. The static helpers convert row values: numbers to
 * ids, only Boolean.TRUE to true, and comma-separated text to lists.
 */
package se.pelrabex.store.session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.store.impl.Named;

/**
 * Objects of a repository server, each over the row the server answered.
 */
public final class Remote {

    private Remote() {
    }

    /**
     * The key must hold a number. Number covers Integer and Long columns alike, and a missing
     * value throws a NullPointerException.
     */
    static long id(ValueMap row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    static Long optionalId(ValueMap row, String key) {
        // A missing or null value gives null instead of the exception id() would raise.
        return row.get(key) == null ? null : id(row, key);
    }

    static boolean flag(ValueMap row, String key) {
        // Only Boolean.TRUE counts; null, a missing key or any other value gives false.
        return Boolean.TRUE.equals(row.get(key));
    }

    static List<String> list(ValueMap row, String key) {
        String value = row.getString(key);
        // "A,B" gives [A, B], and null or empty text gives an empty list. Parts are not trimmed,
        // so "A, B" gives "A" and " B". Arrays.asList gives a fixed-size list.
        return value == null || value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }

    /** A repository or template on the server, with the current user's privileges in it. */
    static final class Repository implements MTRepository {
        /**
         * Every query this class makes goes through this connection. The row is the server's
         * answer from when the repository was listed.
         */
        final ServerConnection server;
        final ValueMap row;

        Repository(ServerConnection server, ValueMap row) {
            this.server = server;
            this.row = row;
        }

        @Override
        public long getID() {
            // Read from the row on each call, so equals() and hashCode() depend on the row's id.
            return id(row, "id");
        }

        @Override
        public String getTitle() {
            return row.getString("title");
        }

        @Override
        public Long getDirectoryId() {
            return optionalId(row, "directory_id");
        }

        boolean isTemplate() {
            // Read by save(), so the template flag goes back to the server as the row has it.
            return flag(row, "template");
        }

        @Override
        public List<MTWorkspaceHeader> findWorkspaceHeaders() {
            // Copied into an ArrayList because toList() returns an unmodifiable list.
            return new ArrayList<>(server.repositories().findWorkspaces(getID()).stream()
                    .map(r -> new Workspace(id(r, "id"), r.getString("title"), flag(r, "active"), flag(r, "locked"))).toList());
        }

        @Override
        public Collection<MTLanguageHeader> findLanguageHeaders() {
            // Languages also serve as language headers, so the header list is a copy of the
            // language list.
            return new ArrayList<>(findLanguages());
        }

        @Override
        public List<MTLanguage> findLanguages() {
            return new ArrayList<>(server.repositories().findLanguages(getID()).stream().map(r -> new Named.Language(id(r, "id"), r.getString("title"))).toList());
        }

        @Override
        public MTLanguage createLanguage(String title) {
            // The server returns the new id, and the title is the one passed in, not read back.
            return new Named.Language(server.repositories().createLanguage(getID(), title), title);
        }

        @Override
        public MTWorkspaceHeader createWorkspace(String title) {
            // A new workspace is reported as active and unlocked without asking the server.
            return new Workspace(server.repositories().createWorkspace(getID(), title), title, true, false);
        }

        @Override
        public Iterable<? extends MTUserHeader> findUserHeaders() {
            return server.users().findRepositoryUsers(getID()).stream().map(r -> new User(server, r)).toList();
        }

        @Override
        public Iterable<? extends MTGroup> findGroupHeaders() {
            // "G" selects the repository's groups, and findRoles() passes "R" for its roles; both
            // kinds come back as Team.
            return server.users().findTeams("G", getID()).stream().map(r -> new Team(server, r)).toList();
        }

        @Override
        public Iterable<? extends MTRole> findRoles() {
            return server.users().findTeams("R", getID()).stream().map(r -> new Team(server, r)).toList();
        }

        @Override
        public void createDefaultDescriptionType() {
            server.repositories().createDefaultDescriptionType(getID());
        }

        @Override
        public void save() {
            // Sends the values the row holds, because no method in this class changes them.
            server.repositories().updateRepository(getID(), getTitle(), getDirectoryId(), isTemplate());
        }

        @Override
        public MTRepository expand() {
            return this;
        }

        @Override
        public boolean equals(Object o) {
            // Equal by id alone, so a wrapper fetched again equals the earlier one.
            return o instanceof Repository r && r.getID() == getID();
        }

        @Override
        public int hashCode() {
            return Long.hashCode(getID());
        }

        @Override
        public String toString() {
            return getTitle();
        }
    }

    /**
     * Built from a workspace row, or by createWorkspace() from the id the server returned.
     */
    record Workspace(long id, String title, boolean active, boolean locked) implements MTWorkspaceHeader {
        @Override
        public long getID() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean isLocked() {
            return locked;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /** A folder on the server; equal by id. */
    static final class Directory implements MTDirectory {
        private final ServerConnection server;
        private final long id;
        private String name;
        private Long parentId;

        /**
         * Copies the row into fields, so setName() and setAncestorDirectory() change only this
         * object until save() sends them.
         */
        Directory(ServerConnection server, ValueMap row) {
            this.server = server;
            id = id(row, "id");
            name = row.getString("name");
            parentId = optionalId(row, "parent_id");
        }

        @Override
        public long getID() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public Long getAncestorDirectoryId() {
            return parentId;
        }

        @Override
        public void setAncestorDirectory(MTDirectory parent) {
            // A null parent stores a null parent id.
            parentId = parent == null ? null : parent.getID();
        }

        @Override
        public void save() {
            server.repositories().saveDirectory(id, name, parentId);
        }

        @Override
        public void remove() {
            server.repositories().removeDirectory(id);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Directory d && d.id == id;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(id);
        }
    }

    /** A server user: admin flag, server privileges, disabled flag; equal by user name. */
    public static final class User implements MTUser {
        private final ServerConnection server;
        private final ValueMap row;

        User(ServerConnection server, ValueMap row) {
            this.server = server;
            this.row = row;
        }

        @Override
        public String getUserName() {
            return row.getString("username");
        }

        @Override
        public String getFullName() {
            return row.getString("fullname");
        }

        @Override
        public boolean isAdmin() {
            return flag(row, "admin");
        }

        /**
         * disabled and privileges are read from this user's row, like the admin flag.
         */
        public boolean isDisabled() {
            return flag(row, "disabled");
        }

        public List<String> getServerPrivileges() {
            return list(row, "privileges");
        }

        /**
         * An admin has every privilege. Otherwise the repository must be a Repository of this
         * class, or the answer is false. Privileges are compared by enum name, and every requested
         * one must appear: if one role gives A and another gives B, asking for A and B is true.
         * Asking for no privilege at all gives true. For a user other than the logged-in one, each
         * role of the repository costs one findMembers call.
         */
        @Override
        public boolean hasPrivileges(MTRepository repository, RepositoryPrivilege... privileges) {
            // the repository row holds the current user's privileges; another user's come from the roles that user is in
            return isAdmin() || repository instanceof Repository r
                    && (equals(server.getUser()) ? list(r.row, "privileges") : server.users().findTeams("R", r.getID()).stream()
                            .filter(t -> server.users().findMembers(id(t, "id")).stream().anyMatch(m -> getUserName().equals(m.getString("username"))))
                            .flatMap(t -> list(t, "privileges").stream()).toList())
                    .containsAll(Arrays.stream(privileges).map(Enum::name).toList());
        }

        @Override
        public boolean hasServerPrivileges(ServerPrivilege privilege) {
            // Admins pass; otherwise the enum name must be one of the comma-separated names in the
            // row.
            return isAdmin() || getServerPrivileges().contains(privilege.name());
        }

        @Override
        public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege privilege) {
            // For the logged-in user the server answers in one call. For any other user, each
            // repository from findRepositories(false) is checked with hasPrivileges(), which may
            // query roles and members for each one.
            return isAdmin() || (equals(server.getUser()) ? server.users().hasPrivilegeInAnyRepository(privilege.name())
                    : server.findRepositories(false).stream().anyMatch(r -> hasPrivileges(r, privilege)));
        }

        @Override
        public boolean equals(Object o) {
            // Accepts any MTUserHeader, not only User, and compares user names. hashCode() uses
            // the same name, so the two stay consistent.
            return o instanceof MTUserHeader u && Objects.equals(u.getUserName(), getUserName());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getUserName());
        }

        @Override
        public String toString() {
            return getFullName() + " (" + getUserName() + ")";
        }
    }

    /** A role (with privileges) or a group of a repository. */
    public static final class Team implements MTGroup, MTRole {
        private final ServerConnection server;
        private final ValueMap row;

        /**
         * One type serves as both group and role, depending on which kind findTeams() returned.
         */
        Team(ServerConnection server, ValueMap row) {
            this.server = server;
            this.row = row;
        }

        @Override
        public long getID() {
            return id(row, "id");
        }

        @Override
        public String getTitle() {
            return row.getString("title");
        }

        public List<String> getPrivileges() {
            // An absent or empty privileges value gives an empty list.
            return list(row, "privileges");
        }

        @Override
        public Iterable<? extends MTUserHeader> findUserHeaders() {
            // Each call builds new User wrappers from the member rows.
            return server.users().findMembers(getID()).stream().map(r -> new User(server, r)).toList();
        }

        @Override
        public MTGroup expand() {
            return this;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Team t && t.getID() == getID();
        }

        @Override
        public int hashCode() {
            return Long.hashCode(getID());
        }

        @Override
        public String toString() {
            // With privileges, for example A and B, the text is the title followed by "[A, B]";
            // otherwise it is only the title.
            return getPrivileges().isEmpty() ? getTitle() : getTitle() + " " + getPrivileges();
        }
    }

    /**
     * A model in a workflow state, as the dashboard lists it. Each fetch gives new references: a list fetched again
     * is never equal to the one before, so the dashboard always shows it anew.
     */
    record ModelRef(ValueMap row) implements ModelReference {
        @Override
        public boolean equals(Object other) {
            // Identity equality replaces the record's default, which would compare rows.
            return this == other;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }

        @Override
        public long getID() {
            // The id comes from model_id, not from an id column.
            return id(row, "model_id");
        }

        @Override
        public String getUUID() {
            return row.getString("uuid");
        }

        @Override
        public String getTitle() {
            return row.getString("title");
        }

        @Override
        public long getRepositoryID() {
            return id(row, "repository_id");
        }

        @Override
        public String getRepositoryTitle() {
            return row.getString("repository_title");
        }

        @Override
        public Long getWorkspaceID() {
            // A model with no workspace_id gives null.
            return optionalId(row, "workspace_id");
        }

        @Override
        public String getWorkspaceTitle() {
            return row.getString("workspace_title");
        }
    }
}
