package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A repository: workspaces, languages, membership, persistence.
 */
public interface MTRepository extends MTRepositoryHeader {

    /** null for repositories at the root. */
    Long getDirectoryId();

    List<MTLanguage> findLanguages();

    MTLanguage createLanguage(String title);

    MTWorkspaceHeader createWorkspace(String title);

    Iterable<? extends MTUserHeader> findUserHeaders();

    Iterable<? extends MTGroupHeader> findGroupHeaders();

    Iterable<? extends MTRole> findRoles();

    /** Makes sure the repository has the attribute type that holds symbol descriptions. */
    void createDefaultDescriptionType();

    void save() throws Exception;
}
