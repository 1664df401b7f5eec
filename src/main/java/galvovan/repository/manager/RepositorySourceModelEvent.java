/*
 * Carries the repository connection that a source model change concerns and, when the
 * four-argument constructor is used, the name it had before. getNewName reads the connection's
 * current name, so it also reflects later renames.
 */
package galvovan.repository.manager;

import java.util.EventObject;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * A change in a repository source model. Types: 0 removed, 1 renamed,
 * 2 converted, 3 status changed, 4 progress changed.
 */
public class RepositorySourceModelEvent extends EventObject {

    private final MTRepositoryConnection repository;
    private final String oldName;

    public RepositorySourceModelEvent(Object source, int type, MTRepositoryConnection repository, String oldName) {
        super(source);
        this.repository = repository;
        this.oldName = oldName;
    }

    /**
     * oldName is null for events built through this constructor.
     */
    public RepositorySourceModelEvent(Object source, int type, MTRepositoryConnection repository) {
        this(source, type, repository, null);
    }

    public MTRepositoryConnection getRepository() {
        return repository;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return repository.getName();
    }
}
