/*
 * Adds privilege queries to a user header: a server-wide admin flag, checks per repository, per
 * server privilege, and across all repositories.
 */
package se.pelrabex.extensions.store;

/**
 * Full user with server-wide and per-repository privilege checks.
 */
public interface MTUser extends MTUserHeader {

    boolean isAdmin();

    /**
     * Takes several repository privileges at once as varargs.
     */
    boolean hasPrivileges(MTRepository repository, MTUserHeader.RepositoryPrivilege... privileges);

    boolean hasServerPrivileges(MTUserHeader.ServerPrivilege privilege);

    boolean hasPrivilegesInAnyRepository(MTUserHeader.RepositoryPrivilege privilege);
}
