package se.pelrabex.mt.server;

import java.util.List;

/**
 * Server-side repository service, reached through MTStore.service(Class). Rows are value maps keyed by
 * lower-case column names; repositories carry id, title, directory_id, template, owner, status, locked,
 * model_count, created, last_modified and the caller's privileges.
 */
public interface RepositoryService {

    /** Configuration templates with the keys name, uuid and configuration. */
    List<ValueMap> getConfigurationTemplates();

    /** templatesEnabled, mailEnabled. */
    ValueMap getSettings();

    List<ValueMap> findRepositories(boolean includeTemplates);

    /** null when absent or not visible to the caller. */
    ValueMap findRepository(long id);

    List<ValueMap> findWorkspaces(long repositoryId);

    List<ValueMap> findLanguages(long repositoryId);

    ValueMap createRepository(String name, Long directoryId, boolean template, String configXML);

    /** Copies a template in the background; "created", "progress" and "update" messages follow. */
    void cloneRepository(String name, Long directoryId, long templateId, List<Long> languageIds, long defaultLanguageId);

    /** Where the client reaches the repository database: port, path, user, password. */
    ValueMap openRepository(long id);

    void updateRepository(long id, String title, Long directoryId, boolean template);

    void removeRepository(long id);

    /** Records a change of the repository's contents by the caller. */
    void touch(long id);

    long createWorkspace(long repositoryId, String title);

    long createLanguage(long repositoryId, String title);

    void createDefaultDescriptionType(long repositoryId);

    List<ValueMap> findDirectories();

    long createDirectory(String name, Long parentId);

    void saveDirectory(long id, String name, Long parentId);

    void removeDirectory(long id);

    /** Workflow rows of the visible repositories; state or the caller's role (maintainer, reviewer, approver) filter them. */
    List<ValueMap> findWorkflowModels(String state, String role);

    /** The repository that holds the submitted drafts; every user may open it. */
    ValueMap findLiteRepository();

    /** The waiting draft with this code or this model id in the lite repository (model_id, code, user, message), or null. */
    ValueMap findDraft(String code, long id);

    /** Records the draft as imported as that model of the repository, with its roles; answers the model's workflow row; 409 if another user handled it. */
    ValueMap importDraft(long id, long repositoryId, long modelId, String maintainer, String reviewer, String approver);

    /** Records the draft as rejected with the message; 409 if another user handled it. */
    void rejectDraft(long id, String message);

    /** The server's default publish template of a profile type, or null. */
    byte[] getDefaultPublishTemplate(String profileType);
}
