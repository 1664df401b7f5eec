package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Remote server API: templates/mail flags, repositories, directories, drafts, lite repository,
 * dashboard workflow queries, users, default publish templates.
 */
public interface MTServer {

    boolean isRepositoryTemplatesEnabled() throws Exception;

    boolean isMailEnabled() throws Exception;

    List<MTRepository> findRepositories(boolean includeTemplates);

    List<MTRepositoryHeader> findRepositoryHeaders() throws Exception;

    List<MTRepositoryHeader> findRepositoryTemplateHeaders();

    MTRepository findRepository(long id);

    MTRepository findLiteRepository() throws Exception;

    /** From a template: name, template id, language ids, default language id. */
    MTRepository createRepository(String name, long templateId, Collection<Long> languageIds, long defaultLanguageId) throws Exception;

    /** From a template into a folder: name, directory id, template id, language ids, default language id. */
    MTRepository createRepository(String name, long directoryId, long templateId, Collection<Long> languageIds, long defaultLanguageId) throws Exception;

    /** From a configuration: name, template flag, configuration XML. */
    MTRepository createRepository(String name, boolean template, String configXML) throws Exception;

    /** From a configuration into a folder: name, template flag, directory id, configuration XML. */
    MTRepository createRepository(String name, boolean template, long directoryId, String configXML) throws Exception;

    MTDirectory createDirectory(String name, Long parentId);

    List<MTDirectory> findDirectories();

    List<MTUser> findUsers(boolean includeDisabled);

    /** The waiting draft of that code, a model of the lite repository, which must be the store's open repository; null if none. */
    MTCompleteModel findDraft(String code) throws Exception;

    /** Records the draft as imported as that model of the repository, with its roles (each may be null). */
    void importDraft(long draftId, MTRepository repository, long modelId, MTUserHeader maintainer, MTUserHeader reviewer,
            MTUserHeader approver) throws MTRemoteChangeException;

    /** Records the draft as rejected with the message to its submitter. */
    void rejectDraft(long draftId, String message) throws MTRemoteChangeException;

    Map<WorkflowState, List<? extends ModelReference>> findDashboardModels();

    Collection<? extends ModelReference> findModelsByMaintainer();

    Collection<? extends ModelReference> findModelsByApprover();

    Collection<? extends ModelReference> findModelsByReviewer();

    MTPublishTemplate getDefaultPublishTemplate(String profileType) throws Exception;
}
