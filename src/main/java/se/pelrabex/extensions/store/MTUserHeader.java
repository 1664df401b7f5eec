package se.pelrabex.extensions.store;

/**
 * Lightweight user reference: user name, full name, privilege vocabulary. Equal by user name.
 */
public interface MTUserHeader {

    enum RepositoryPrivilege {
        READ, WRITE, MANAGE_USERS
    }

    enum ServerPrivilege {
        MANAGE_REPOSITORIES, ACCEPT_DRAFTS
    }

    String getUserName();

    String getFullName();
}
