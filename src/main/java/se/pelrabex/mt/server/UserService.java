package se.pelrabex.mt.server;

import java.util.List;

/**
 * Server-side session and user service, reached through MTStore.service(Class). Kinds: "R" role, "G" group.
 */
public interface UserService {

    /** token, sid (the session's public id) and user (username, fullname, admin, privileges). */
    ValueMap login(String username, String password, String clientVersion);

    void logout();

    /** Waits for messages after seq {@code since} (a negative value answers at once): seq, messages. */
    ValueMap poll(long since);

    boolean hasPrivilegeInAnyRepository(String privilege);

    List<ValueMap> findUsers(boolean includeDisabled);

    /** Creates or updates a user (admins only); a null password keeps the old one. */
    void saveUser(String username, String fullName, String password, boolean admin, boolean disabled, List<String> privileges);

    void changePassword(String password);

    List<ValueMap> findRepositoryUsers(long repositoryId);

    /** Roles (id, title, privileges) or groups (id, title) of a repository. */
    List<ValueMap> findTeams(String kind, long repositoryId);

    long createTeam(String kind, long repositoryId, String title, List<String> privileges);

    void removeTeam(long id);

    List<ValueMap> findMembers(long id);

    void setMembers(long id, List<String> usernames, boolean add);
}
