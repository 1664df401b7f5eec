/*
 * Receives events about a repository source being renamed, removed or converted, or changing
 * status or progress, each with a RepositorySourceModelEvent.
 */
package galvovan.repository.manager;

import java.util.EventListener;

public interface RepositorySourceModelListener extends EventListener {

    void repositoryRenamed(RepositorySourceModelEvent evt);

    void repositoryRemoved(RepositorySourceModelEvent evt);

    void repositoryConverted(RepositorySourceModelEvent evt);

    void repositoryStatusChanged(RepositorySourceModelEvent evt);

    void repositoryProgressChanged(RepositorySourceModelEvent evt);
}
