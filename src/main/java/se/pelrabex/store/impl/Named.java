/*
 * Keeps the store's small value objects as nested records. A language is identified by its numeric
 * ID and title. A user is identified by user name and carries an admin flag that decides its
 * server privileges.
 */
package se.pelrabex.store.impl;

import java.util.Objects;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Value objects of the store: languages (also the server's), users.
 */
public final class Named {

    private Named() {
    }

    /**
     * toString returns the bare title, so wherever a language is rendered as text only its title
     * appears.
     */
    public record Language(long id, String title) implements MTLanguage {

        @Override
        public long getID() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    record User(String userName, String fullName, boolean admin) implements MTUser {

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public boolean isAdmin() {
            return admin;
        }

        /**
         * Every repository privilege check passes, whatever repository or privileges are asked
         * for; only server privileges depend on the admin flag.
         */
        @Override
        public boolean hasPrivileges(MTRepository repository, MTUserHeader.RepositoryPrivilege... privileges) {
            return true;
        }

        @Override
        public boolean hasServerPrivileges(MTUserHeader.ServerPrivilege privilege) {
            return admin;
        }

        @Override
        public boolean hasPrivilegesInAnyRepository(MTUserHeader.RepositoryPrivilege privilege) {
            return true;
        }

        /**
         * Equal to any user header with the same user name, not only to other records, so full
         * name and admin flag play no part; hashCode hashes only the user name to match.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof MTUserHeader u && Objects.equals(u.getUserName(), userName);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(userName);
        }
    }
}
