/*
 * Lazily loads and caches, from the MTStore, the server's users, the repositories the current user
 * may manage users in, each repository's groups and roles, and the members of each group and role.
 * Every getter fills its cache on first call and then hands out copies, so callers can change the
 * returned lists without touching the cache. Member lists are built by looking up each header's
 * user name in the server user map, so every member lookup first forces that map to load. The add
 * and remove methods only patch lists that are already cached; they write nothing back to the
 * store.
 */
package galvovan.repository.users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * Keeps track of servers users, groups and roles
 */
public class ServerUserStore {

    private final MTStore store;
    /**
     * Null until the first getUsers call. The TreeMap orders keys ignoring case, so lookups by
     * name ignore case and names differing only in case share one entry.
     */
    private Map<String, MTUser> users;
    /**
     * Null until the first getRepositories call; a LinkedHashMap so values come out in the title
     * order they were inserted in.
     */
    private Map<Long, MTRepository> repositories;
    //support data
    private final Map<Long, List<MTUser>> repoUsers;
    private final Map<Long, List<MTGroup>> repoGroups;
    private final Map<Long, List<MTRole>> repoRoles;
    private final Map<Long, List<MTUser>> groupUsers;
    private final Map<Long, List<MTUser>> roleUsers;

    public ServerUserStore(MTStore store) {
        this.store = store;
        repoUsers = new HashMap<>();
        repoGroups = new HashMap<>();
        repoRoles = new HashMap<>();
        groupUsers = new HashMap<>();
        roleUsers = new HashMap<>();
    }

    /**
     * The map is assigned before the loop, so the getUsers call inside add sees a non-null map and
     * does not reload. The result is sorted by user name ignoring case.
     */
    public List<MTUser> getUsers() {
        if (users == null) {
            users = new TreeMap<>(usernameComp());
            for (MTUser user : store.getServer().findUsers(true)) {
                add(user);
            }
        }
        return new ArrayList<>(users.values());
    }

    /**
     * Returns null for an unknown name; "Alice" and "alice" find the same entry.
     */
    public MTUser getUser(String username) {
        getUsers();
        return users.get(username);
    }

    /**
     * Because the map's comparator ignores case, a user named "BOB" replaces the value stored for
     * "bob".
     */
    public void add(MTUser user) {
        getUsers();
        users.put(user.getUserName(), user);
    }

    public List<MTRepository> getRepositories() {
        if (repositories == null) {
            repositories = new LinkedHashMap<>();
            List<MTRepository> all = store.getServer().findRepositories(false);
            Iterator<MTRepository> it = all.iterator();
            while (it.hasNext()) {
                // Drops repositories where the current user lacks MANAGE_USERS, removing through
                // the iterator so the list can be edited while it is walked.
                if (!store.getCurrentUser().hasPrivileges(it.next(),
                        new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_USERS})) {
                    it.remove();
                }
            }
            // Sorted by title ignoring case before insertion, because the LinkedHashMap keeps
            // insertion order.
            Collections.sort(all, repoComp());
            for (MTRepository repo : all) {
                repositories.put(repo.getID(), repo);
            }
        }
        return new ArrayList<>(repositories.values());
    }

    public MTRepository getRepository(long id) {
        getRepositories();
        return repositories.get(id);
    }

    /**
     * Headers whose user name is not in the server user map are logged at SEVERE and left out of
     * the result.
     */
    public List<MTUser> getUsers(MTRepository repository) {
        List<MTUser> result = repoUsers.get(repository.getID());
        if (result == null) {
            getUsers();
            result = new ArrayList<>();
            for (MTUserHeader u : repository.findUserHeaders()) {
                MTUser user = getUser(u.getUserName());
                if (user != null) {
                    result.add(user);
                } else {
                    Logger.getLogger(getClass().getName()).log(
                            Level.SEVERE, String.format(
                            "Could not find a user with username: %s", u
                            .getUserName()));
                }
            }
            Collections.sort(result, userComp());
            repoUsers.put(repository.getID(), result);
        }
        // Runs on every call, cached or not, and fills the member cache of each of the
        // repository's roles, so later role lookups need no fetch.
        for (MTRole role : getRoles(repository)) {
            getUsers(role);
        }
        return new ArrayList<>(result);
    }

    public List<MTGroup> getGroups(MTRepository repository) {
        List<MTGroup> result = repoGroups.get(repository.getID());
        if (result == null) {
            result = new ArrayList<>();
            // Each group header is expanded into a full group before it is sorted by title.
            for (MTGroupHeader g : repository.findGroupHeaders()) {
                result.add(g.expand());
            }
            Collections.sort(result, groupComp());
            repoGroups.put(repository.getID(), result);
        }
        return new ArrayList<>(result);
    }

    public List<MTRole> getRoles(MTRepository repository) {
        List<MTRole> result = repoRoles.get(repository.getID());
        if (result == null) {
            result = new ArrayList<>();
            for (MTRole r : repository.findRoles()) {
                result.add(r);
            }
            Collections.sort(result, roleComp());
            repoRoles.put(repository.getID(), result);
        }
        return new ArrayList<>(result);
    }

    /**
     * Does nothing if this repository's roles were never loaded; the next getRoles then fetches
     * them fresh. Otherwise the role is appended and the list re-sorted to keep title order.
     */
    public void addRole(MTRepository repository, MTRole role) {
        List<MTRole> roles = repoRoles.get(repository.getID());
        if (roles != null) {
            roles.add(role);
            Collections.sort(roles, roleComp());
        }
    }

    /**
     * Removal matches by equals; the remaining list stays sorted, so no re-sort is needed.
     */
    public void removeRole(MTRepository repository, MTRole role) {
        List<MTRole> roles = repoRoles.get(repository.getID());
        if (roles != null) {
            roles.remove(role);
        }
    }

    /**
     * Unlike the repository version, user names that cannot be resolved are dropped without
     * logging.
     */
    public List<MTUser> getUsers(MTGroup group) {
        List<MTUser> result = groupUsers.get(group.getID());
        if (result == null) {
            getUsers();
            result = new ArrayList<>();
            for (MTUserHeader u : group.findUserHeaders()) {
                MTUser user = getUser(u.getUserName());
                if (user != null) {
                    result.add(user);
                }
            }
            Collections.sort(result, userComp());
            groupUsers.put(group.getID(), result);
        }
        return new ArrayList<>(result);
    }

    /**
     * Only patches a group that is already cached. Users are added as given and the list is
     * re-sorted by name.
     */
    public void addUsers(MTGroup group, Collection<MTUser> users) {
        List<MTUser> result = groupUsers.get(group.getID());
        if (result != null) {
            result.addAll(users);
            Collections.sort(result, userComp());
        }
    }

    public void removeUsers(MTGroup group, Collection<MTUser> users) {
        List<MTUser> result = groupUsers.get(group.getID());
        if (result != null) {
            // removeAll drops every entry equal to any of the given users.
            result.removeAll(users);
        }
    }

    /**
     * Fills the same role cache that getUsers for a repository preloads.
     */
    public List<MTUser> getUsers(MTRole role) {
        List<MTUser> result = roleUsers.get(role.getID());
        if (result == null) {
            getUsers();
            result = new ArrayList<>();
            for (MTUserHeader u : role.findUserHeaders()) {
                MTUser user = getUser(u.getUserName());
                if (user != null) {
                    result.add(user);
                }
            }
            Collections.sort(result, userComp());
            roleUsers.put(role.getID(), result);
        }
        return new ArrayList<>(result);
    }

    /**
     * Only patches a role that is already cached; the list is re-sorted by name after adding.
     */
    public void addUsers(MTRole role, Collection<MTUser> users) {
        List<MTUser> result = roleUsers.get(role.getID());
        if (result != null) {
            result.addAll(users);
            Collections.sort(result, userComp());
        }
    }

    public void removeUsers(MTRole role, Collection<MTUser> users) {
        List<MTUser> result = roleUsers.get(role.getID());
        if (result != null) {
            result.removeAll(users);
        }
    }

    /**
     * Orders users by name ignoring case, so "bob" sorts before "Carol".
     */
    private Comparator<MTUser> userComp() {
        return new Comparator<MTUser>() {
            @Override
            public int compare(MTUser o1, MTUser o2) {
                return o1.getUserName().compareToIgnoreCase(o2.getUserName());
            }
        };
    }

    /**
     * The repository, group and role comparators all order by title ignoring case.
     */
    private Comparator<MTRepository> repoComp() {
        return new Comparator<MTRepository>() {
            @Override
            public int compare(MTRepository o1, MTRepository o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        };
    }

    private Comparator<MTGroup> groupComp() {
        return new Comparator<MTGroup>() {
            @Override
            public int compare(MTGroup o1, MTGroup o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        };
    }

    private Comparator<MTRole> roleComp() {
        return new Comparator<MTRole>() {
            @Override
            public int compare(MTRole o1, MTRole o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        };
    }

    /**
     * Used only as the key order of the users map, which is what makes name lookups
     * case-insensitive.
     */
    private Comparator<String> usernameComp() {
        return new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        };
    }

}
