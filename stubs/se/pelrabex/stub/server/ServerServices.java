// Stand-in for the repository server product (the server the client logs in to); see the README.
package se.pelrabex.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.store.h2.H2LocalDataSource;
import se.pelrabex.stub.server.RepositoryServer.Fail;

/**
 * Stand-in for the repository server: the calls of the client, on the server's database (users, folders,
 * repositories, roles and groups, workflow states) and on the repository databases. A model that a user adds
 * to a repository gets the workflow state EDITABLE with that user as maintainer.
 */
class ServerServices implements RepositoryService, UserService {

    private static final Logger LOG = Logger.getLogger(ServerServices.class.getName());
    private static final String ALL = "READ,WRITE,MANAGE_USERS";
    private static final String WORKFLOW = "SELECT W.*, R.TITLE REPOSITORY_TITLE FROM WORKFLOW W JOIN REPOSITORIES R ON R.ID=W.REPOSITORY_ID ";
    private static final String REPO = "ID, TITLE, DIRECTORY_ID, TEMPLATE, OWNER, STATUS, LOCKED, MODEL_COUNT, CREATED, LAST_MODIFIED";
    private final RepositoryServer server;

    ServerServices(RepositoryServer server) throws Exception {
        this.server = server;
        for (String sql : new String[]{
            "CREATE TABLE IF NOT EXISTS USERS(USERNAME VARCHAR PRIMARY KEY, FULLNAME VARCHAR, PASSWORD VARCHAR, ADMIN BOOLEAN DEFAULT FALSE, DISABLED BOOLEAN DEFAULT FALSE, PRIVILEGES VARCHAR DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS DIRECTORIES(ID BIGINT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR, PARENT_ID BIGINT)",
            "CREATE TABLE IF NOT EXISTS REPOSITORIES(ID BIGINT AUTO_INCREMENT PRIMARY KEY, TITLE VARCHAR, DIRECTORY_ID BIGINT, TEMPLATE BOOLEAN DEFAULT FALSE, OWNER VARCHAR, STATUS VARCHAR DEFAULT 'ONLINE', LOCKED BOOLEAN DEFAULT FALSE, MODEL_COUNT INT DEFAULT 0, CREATED TIMESTAMP DEFAULT CURRENT_TIMESTAMP, LAST_MODIFIED TIMESTAMP DEFAULT CURRENT_TIMESTAMP, DB_PASSWORD VARCHAR)",
            "CREATE TABLE IF NOT EXISTS TEAMS(ID BIGINT AUTO_INCREMENT PRIMARY KEY, KIND CHAR(1), REPOSITORY_ID BIGINT, TITLE VARCHAR, PRIVILEGES VARCHAR DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS MEMBERS(TEAM_ID BIGINT, USERNAME VARCHAR, PRIMARY KEY(TEAM_ID, USERNAME))",
            "CREATE TABLE IF NOT EXISTS WORKFLOW(REPOSITORY_ID BIGINT, MODEL_ID BIGINT, UUID VARCHAR, TITLE VARCHAR, WORKSPACE_ID BIGINT, WORKSPACE_TITLE VARCHAR, STATE VARCHAR, MAINTAINER VARCHAR, REVIEWER VARCHAR, APPROVER VARCHAR, PRIMARY KEY(REPOSITORY_ID, MODEL_ID))",
            "CREATE TABLE IF NOT EXISTS DRAFTS(CODE VARCHAR PRIMARY KEY, MODEL_ID BIGINT)"}) {
            server.update(sql);
        }
        String admin = server.settings.getProperty("adminUser", "admin");
        if (server.rows("SELECT 1 FROM USERS WHERE USERNAME=?", admin).isEmpty()) {
            server.update("INSERT INTO USERS(USERNAME, FULLNAME, PASSWORD, ADMIN) VALUES(?,?,?,TRUE)", admin,
                    server.settings.getProperty("adminName", admin), hash(server.settings.getProperty("adminPassword", "admin"), RepositoryServer.secret()));
        }
        File configurations = new File(server.data, "configurations");
        if (configurations.mkdirs()) {
            Files.writeString(new File(configurations, "standard.mtc").toPath(), RepositoryConfigurationFactory.getStandardConfiguration());
            Files.writeString(new File(configurations, "extended.mtc").toPath(), RepositoryConfigurationFactory.getExtendedConfiguration());
        }
    }

    private static String hash(String password, String salt) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return salt + ":" + HexFormat.of().formatHex(d);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void require(boolean allowed) {
        if (!allowed) {
            throw new Fail(403, "Not allowed");
        }
    }

    private static ValueMap map(Object... kv) {
        ValueMap m = new ValueMap();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private ValueMap me() {
        return server.rows("SELECT USERNAME, FULLNAME, ADMIN, PRIVILEGES FROM USERS WHERE USERNAME=?", server.user()).get(0);
    }

    private boolean admin() {
        return Boolean.TRUE.equals(me().get("admin"));
    }

    private boolean serverPrivilege(String privilege) {
        return admin() || Arrays.asList(me().getString("privileges").split(",")).contains(privilege);
    }

    /** The caller's privileges in a repository: all for admins, else the union of the caller's roles'. */
    private Set<String> privileges(long repositoryId) {
        Set<String> result = new TreeSet<>();
        for (ValueMap r : admin() ? List.of(map("privileges", ALL)) : server.rows("SELECT T.PRIVILEGES FROM TEAMS T JOIN MEMBERS M ON M.TEAM_ID=T.ID "
                + "WHERE T.KIND='R' AND T.REPOSITORY_ID=? AND M.USERNAME=?", repositoryId, server.user())) {
            result.addAll(Arrays.asList(r.getString("privileges").split(",")));
        }
        result.remove("");
        return result;
    }

    private boolean can(long repositoryId, String privilege) {
        return privileges(repositoryId).contains(privilege);
    }

    private boolean canEdit(long id) {
        return admin() || serverPrivilege("MANAGE_REPOSITORIES") && server.user().equals(repository(id).get("owner"));
    }

    private ValueMap repository(long id) {
        return server.rows("SELECT " + REPO + " FROM REPOSITORIES WHERE ID=?", id).get(0);
    }

    // ---- sessions and users

    @Override
    public ValueMap login(String username, String password, String clientVersion) {
        String version = server.settings.getProperty("version", "7.2.0");
        if (!version.replaceAll("^(\\d+\\.\\d+).*", "$1").equals(String.valueOf(clientVersion).replaceAll("^(\\d+\\.\\d+).*", "$1"))) {
            throw new Fail(409, Map.of("error", "version", "clientVersion", clientVersion, "serverVersion", version));
        }
        List<ValueMap> users = server.rows("SELECT PASSWORD, DISABLED FROM USERS WHERE USERNAME=?", username);
        String stored = users.isEmpty() ? ":" : users.get(0).getString("password");
        if (users.isEmpty() || !hash(password, stored.substring(0, stored.indexOf(':'))).equals(stored)) {
            throw new Fail(401, "Unauthorized");
        }
        if (Boolean.TRUE.equals(users.get(0).get("disabled"))) {
            throw new Fail(403, "disabled");
        }
        String[] session = server.openSession(username);
        return map("token", session[0], "sid", session[1], "user", server.rows("SELECT USERNAME, FULLNAME, ADMIN, PRIVILEGES FROM USERS WHERE USERNAME=?", username).get(0));
    }

    @Override
    public void logout() {
        server.closeSession();
    }

    @Override
    public ValueMap poll(long since) {
        try {
            return server.poll(since);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean hasPrivilegeInAnyRepository(String privilege) {
        return admin() || server.rows("SELECT T.PRIVILEGES FROM TEAMS T JOIN MEMBERS M ON M.TEAM_ID=T.ID WHERE T.KIND='R' AND M.USERNAME=?", server.user())
                .stream().anyMatch(r -> Arrays.asList(r.getString("privileges").split(",")).contains(privilege));
    }

    @Override
    public List<ValueMap> findUsers(boolean includeDisabled) {
        return server.rows("SELECT USERNAME, FULLNAME, ADMIN, DISABLED, PRIVILEGES FROM USERS WHERE ? OR NOT DISABLED ORDER BY USERNAME", includeDisabled);
    }

    @Override
    public void saveUser(String username, String fullName, String password, boolean admin, boolean disabled, List<String> privileges) {
        require(admin());
        server.update("MERGE INTO USERS(USERNAME, FULLNAME, ADMIN, DISABLED, PRIVILEGES) KEY(USERNAME) VALUES(?,?,?,?,?)",
                username, fullName, admin, disabled, String.join(",", privileges));
        if (password != null) {
            server.update("UPDATE USERS SET PASSWORD=? WHERE USERNAME=?", hash(password, RepositoryServer.secret()), username);
        }
    }

    @Override
    public void changePassword(String password) {
        server.update("UPDATE USERS SET PASSWORD=? WHERE USERNAME=?", hash(password, RepositoryServer.secret()), server.user());
    }

    @Override
    public List<ValueMap> findRepositoryUsers(long repositoryId) {
        return server.rows("SELECT DISTINCT U.USERNAME, U.FULLNAME, U.ADMIN, U.DISABLED, U.PRIVILEGES FROM USERS U JOIN MEMBERS M ON M.USERNAME=U.USERNAME "
                + "JOIN TEAMS T ON T.ID=M.TEAM_ID WHERE T.REPOSITORY_ID=? ORDER BY U.USERNAME", repositoryId);
    }

    @Override
    public List<ValueMap> findTeams(String kind, long repositoryId) {
        return server.rows("SELECT ID, TITLE, PRIVILEGES FROM TEAMS WHERE KIND=? AND REPOSITORY_ID=? ORDER BY TITLE", kind, repositoryId);
    }

    @Override
    public long createTeam(String kind, long repositoryId, String title, List<String> privileges) {
        require(can(repositoryId, "MANAGE_USERS"));
        return server.update("INSERT INTO TEAMS(KIND, REPOSITORY_ID, TITLE, PRIVILEGES) VALUES(?,?,?,?)", kind, repositoryId, title, String.join(",", privileges));
    }

    private long teamRepository(long id) {
        long repositoryId = ((Number) server.rows("SELECT REPOSITORY_ID FROM TEAMS WHERE ID=?", id).get(0).get("repository_id")).longValue();
        require(can(repositoryId, "MANAGE_USERS"));
        return repositoryId;
    }

    @Override
    public void removeTeam(long id) {
        teamRepository(id);
        server.update("DELETE FROM MEMBERS WHERE TEAM_ID=?", id);
        server.update("DELETE FROM TEAMS WHERE ID=?", id);
    }

    @Override
    public List<ValueMap> findMembers(long id) {
        return server.rows("SELECT U.USERNAME, U.FULLNAME, U.ADMIN, U.DISABLED, U.PRIVILEGES FROM MEMBERS M JOIN USERS U ON U.USERNAME=M.USERNAME WHERE M.TEAM_ID=? ORDER BY U.USERNAME", id);
    }

    @Override
    public void setMembers(long id, List<String> usernames, boolean add) {
        teamRepository(id);
        for (String u : usernames) {
            server.update(add ? "MERGE INTO MEMBERS(TEAM_ID, USERNAME) VALUES(?,?)" : "DELETE FROM MEMBERS WHERE TEAM_ID=? AND USERNAME=?", id, u);
        }
    }

    // ---- repositories and folders

    @Override
    public List<ValueMap> getConfigurationTemplates() {
        File[] files = new File(server.data, "configurations").listFiles((d, n) -> n.endsWith(".mtc"));
        return Stream.of(files).sorted().map(f -> {
            try {
                String xml = Files.readString(f.toPath());
                return map("name", RepositoryConfigurationFactory.loadConfiguration(xml).getName(),
                        "uuid", UUID.nameUUIDFromBytes(f.getName().getBytes(StandardCharsets.UTF_8)).toString(), "configuration", xml);
            } catch (Exception ex) {
                throw new IllegalStateException(f + ": " + ex.getMessage(), ex);
            }
        }).toList();
    }

    @Override
    public ValueMap getSettings() {
        return map("templatesEnabled", Boolean.parseBoolean(server.settings.getProperty("templates", "true")),
                "mailEnabled", Boolean.parseBoolean(server.settings.getProperty("mail", "false")));
    }

    @Override
    public List<ValueMap> findRepositories(boolean withModelCount) {
        return server.rows("SELECT " + REPO + " FROM REPOSITORIES WHERE STATUS<>'LITE' ORDER BY TITLE").stream().filter(r -> {
            Set<String> p = privileges(((Number) r.get("id")).longValue());
            r.put("privileges", String.join(",", p));
            if (!withModelCount) {
                r.remove("model_count");
            }
            return !p.isEmpty() || Boolean.TRUE.equals(r.get("template"));
        }).toList();
    }

    @Override
    public ValueMap findRepository(long id) {
        return findRepositories(true).stream().filter(r -> ((Number) r.get("id")).longValue() == id).findAny().orElse(null);
    }

    @Override
    public List<ValueMap> findWorkspaces(long repositoryId) {
        return server.inRepository(repositoryId, c -> RepositoryServer.rows(c, "SELECT ID, TITLE, ACTIVE, LOCKED FROM WORKSPACES ORDER BY ID"));
    }

    @Override
    public List<ValueMap> findLanguages(long repositoryId) {
        return server.inRepository(repositoryId, c -> RepositoryServer.rows(c, "SELECT ID, TITLE FROM LANGUAGES ORDER BY POS, ID"));
    }

    /** Registers a new repository row with its password and the caller's Owner role. */
    private long register(String name, Long directoryId, boolean template, String status) {
        require(serverPrivilege("MANAGE_REPOSITORIES"));
        long id = server.update("INSERT INTO REPOSITORIES(TITLE, DIRECTORY_ID, TEMPLATE, OWNER, STATUS, DB_PASSWORD) VALUES(?,?,?,?,?,?)",
                name, directoryId, template, server.user(), status, RepositoryServer.secret());
        long role = server.update("INSERT INTO TEAMS(KIND, REPOSITORY_ID, TITLE, PRIVILEGES) VALUES('R',?,'Owner',?)", id, ALL);
        server.update("INSERT INTO MEMBERS(TEAM_ID, USERNAME) VALUES(?,?)", role, server.user());
        return id;
    }

    /** Opens a new repository database (embedded, before the TCP server serves it) and sets its password. */
    private void initialize(long id, DatabaseSetup work) throws Exception {
        File dir = new File(server.data, "repos/" + id);
        dir.mkdirs();
        work.run(dir);
        try (Connection c = DriverManager.getConnection(H2LocalDataSource.url(dir), "sa", "")) {
            RepositoryServer.update(c, "ALTER USER SA SET PASSWORD ?", server.rows("SELECT DB_PASSWORD FROM REPOSITORIES WHERE ID=?", id).get(0).get("db_password"));
        }
    }

    private interface DatabaseSetup {
        void run(File dir) throws Exception;
    }

    @Override
    public ValueMap createRepository(String name, Long directoryId, boolean template, String configXML) {
        long id = register(name, directoryId, template, "ONLINE");
        try {
            initialize(id, dir -> new H2LocalDataSource(dir).create(name, configXML, null, server.user(), me().getString("fullname"), ""));
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        server.push(id, "update", "ONLINE", "", true);
        return findRepository(id);
    }

    @Override
    public void cloneRepository(String name, Long directoryId, long templateId, List<Long> languageIds, long defaultLanguageId) {
        long id = register(name, directoryId, false, "CLONING");
        server.push(id, "created", "CLONING", "", false);
        new Thread(() -> {
            String status = "ONLINE";
            try {
                File script = File.createTempFile("clone", ".sql");
                server.inRepository(templateId, c -> c.createStatement().execute("SCRIPT TO '" + script.getPath() + "'"));
                server.push(id, "progress", "CLONING", "0.5", false);
                initialize(id, dir -> {
                    try (Connection c = DriverManager.getConnection(H2LocalDataSource.url(dir), "sa", "")) {
                        c.createStatement().execute("RUNSCRIPT FROM '" + script.getPath() + "'");
                        RepositoryServer.update(c, "UPDATE REPOSITORY SET NAME=?, CREATED=CURRENT_TIMESTAMP", name);
                        for (ValueMap l : RepositoryServer.rows(c, "SELECT ID FROM LANGUAGES")) {
                            if (!languageIds.contains(((Number) l.get("id")).longValue())) {
                                RepositoryServer.update(c, "DELETE FROM LANGUAGES WHERE ID=?", l.get("id"));
                            }
                        }
                        RepositoryServer.update(c, "UPDATE LANGUAGES SET POS=-1 WHERE ID=?", defaultLanguageId);
                        server.update("UPDATE REPOSITORIES SET MODEL_COUNT=? WHERE ID=?",
                                RepositoryServer.rows(c, "SELECT COUNT(*) N FROM MODELS").get(0).get("n"), id);
                    }
                });
                script.delete();
                server.push(id, "progress", "CLONING", "1.0", false);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Cloning failed", ex);
                status = "FAILED";
            }
            server.update("UPDATE REPOSITORIES SET STATUS=? WHERE ID=?", status, id);
            server.push(id, "update", status, "", false);
        }, "clone-" + id).start();
    }

    @Override
    public ValueMap openRepository(long id) {
        require(can(id, "READ") || id == lite());
        return map("port", server.dbPort, "path", RepositoryServer.path(id), "user", "sa",
                "password", server.rows("SELECT DB_PASSWORD FROM REPOSITORIES WHERE ID=?", id).get(0).get("db_password"));
    }

    @Override
    public void updateRepository(long id, String title, Long directoryId, boolean template) {
        require(canEdit(id));
        server.update("UPDATE REPOSITORIES SET TITLE=?, DIRECTORY_ID=?, TEMPLATE=? WHERE ID=?", title, directoryId, template, id);
        server.inRepository(id, c -> RepositoryServer.update(c, "UPDATE REPOSITORY SET NAME=?", title));
        server.push(id, "update", repository(id).getString("status"), "", true);
    }

    @Override
    public void removeRepository(long id) {
        require(canEdit(id));
        server.inRepository(id, c -> c.createStatement().execute("SHUTDOWN"));
        try (Stream<Path> walk = Files.walk(new File(server.data, "repos/" + id).toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        server.update("DELETE FROM MEMBERS WHERE TEAM_ID IN (SELECT ID FROM TEAMS WHERE REPOSITORY_ID=?)", id);
        server.update("DELETE FROM TEAMS WHERE REPOSITORY_ID=?", id);
        server.update("DELETE FROM WORKFLOW WHERE REPOSITORY_ID=?", id);
        server.update("DELETE FROM REPOSITORIES WHERE ID=?", id);
    }

    @Override
    public void touch(long id) {
        require(can(id, "WRITE"));
        List<ValueMap> models = server.inRepository(id, c -> RepositoryServer.rows(c,
                "SELECT M.ID, M.UUID, M.TITLE, M.WORKSPACE_ID, W.TITLE WORKSPACE_TITLE FROM MODELS M JOIN WORKSPACES W ON W.ID=M.WORKSPACE_ID"));
        server.update("UPDATE REPOSITORIES SET MODEL_COUNT=?, LAST_MODIFIED=CURRENT_TIMESTAMP WHERE ID=?", models.size(), id);
        Set<Object> ids = new TreeSet<>(models.stream().map(m -> ((Number) m.get("id")).longValue()).toList());
        for (ValueMap w : server.rows("SELECT MODEL_ID FROM WORKFLOW WHERE REPOSITORY_ID=?", id)) {
            if (!ids.contains(((Number) w.get("model_id")).longValue())) {
                server.update("DELETE FROM WORKFLOW WHERE REPOSITORY_ID=? AND MODEL_ID=?", id, w.get("model_id"));
            }
        }
        for (ValueMap m : models) {
            Object[] values = {m.get("uuid"), m.get("title"), m.get("workspace_id"), m.get("workspace_title"), id, m.get("id")};
            if (server.update("UPDATE WORKFLOW SET UUID=?, TITLE=?, WORKSPACE_ID=?, WORKSPACE_TITLE=? WHERE REPOSITORY_ID=? AND MODEL_ID=?", values) == 0) {
                server.update("INSERT INTO WORKFLOW(UUID, TITLE, WORKSPACE_ID, WORKSPACE_TITLE, REPOSITORY_ID, MODEL_ID, STATE, MAINTAINER) VALUES(?,?,?,?,?,?,'EDITABLE',?)",
                        values[0], values[1], values[2], values[3], values[4], values[5], server.user());
            }
        }
        server.push(id, "update", "ONLINE", "", true);
    }

    @Override
    public long createWorkspace(long repositoryId, String title) {
        require(can(repositoryId, "WRITE"));
        return server.inRepository(repositoryId, c -> RepositoryServer.update(c, "INSERT INTO WORKSPACES(TITLE) VALUES(?)", title));
    }

    @Override
    public long createLanguage(long repositoryId, String title) {
        require(can(repositoryId, "WRITE"));
        return server.inRepository(repositoryId, c -> RepositoryServer.update(c,
                "INSERT INTO LANGUAGES(TITLE, POS) VALUES(?, (SELECT COALESCE(MAX(POS), 0) + 1 FROM LANGUAGES))", title));
    }

    @Override
    public void createDefaultDescriptionType(long repositoryId) {
        require(can(repositoryId, "WRITE"));
        server.inRepository(repositoryId, c -> RepositoryServer.update(c, "MERGE INTO ATTRIBUTE_TYPES(NAME, TITLE) KEY(NAME) VALUES('description', 'Description')"));
    }

    @Override
    public List<ValueMap> findDirectories() {
        return server.rows("SELECT ID, NAME, PARENT_ID FROM DIRECTORIES ORDER BY NAME");
    }

    @Override
    public long createDirectory(String name, Long parentId) {
        require(admin());
        return server.update("INSERT INTO DIRECTORIES(NAME, PARENT_ID) VALUES(?,?)", name, parentId);
    }

    @Override
    public void saveDirectory(long id, String name, Long parentId) {
        require(admin());
        server.update("UPDATE DIRECTORIES SET NAME=?, PARENT_ID=? WHERE ID=?", name, parentId, id);
    }

    @Override
    public void removeDirectory(long id) {
        require(admin() && server.rows("SELECT 1 FROM REPOSITORIES WHERE DIRECTORY_ID=?", id).isEmpty());
        server.update("DELETE FROM DIRECTORIES WHERE ID=?", id);
    }

    @Override
    public List<ValueMap> findWorkflowModels(String state, String role) {
        String column = role == null ? "'-'" : Map.of("maintainer", "W.MAINTAINER", "reviewer", "W.REVIEWER", "approver", "W.APPROVER").get(role);
        long lite = lite();
        return server.rows(WORKFLOW + "WHERE (CAST(? AS VARCHAR) IS NULL OR W.STATE=?) AND (CAST(? AS VARCHAR) IS NULL OR " + column + "=?) ORDER BY W.TITLE", state, state, role, server.user())
                .stream().filter(w -> {
                    long id = ((Number) w.get("repository_id")).longValue();
                    return id == lite ? serverPrivilege("ACCEPT_DRAFTS") : can(id, "READ");
                }).toList();
    }

    // ---- drafts: another client leaves drafts/<code>.json in the data folder (title, type, user, message, symbols with
    // type, title, x, y, w, h, and edges with type, from, to as symbol indexes); the server answers in the same file

    /** The lite repository (made on first use), with the draft files not loaded yet loaded as its models. */
    private synchronized long lite() {
        List<ValueMap> rows = server.rows("SELECT ID FROM REPOSITORIES WHERE STATUS='LITE'");
        long lite = rows.isEmpty() ? server.update("INSERT INTO REPOSITORIES(TITLE, OWNER, STATUS, DB_PASSWORD) VALUES('Drafts', '', 'LITE', ?)",
                RepositoryServer.secret()) : ((Number) rows.get(0).get("id")).longValue();
        try {
            if (rows.isEmpty()) {
                initialize(lite, dir -> new H2LocalDataSource(dir).create("Drafts", null, null, "lite", "", ""));
            }
            File[] files = new File(server.data, "drafts").listFiles((d, n) -> n.endsWith(".json"));
            for (File f : files == null ? new File[0] : files) {
                String code = f.getName().replaceAll("\\.json$", "");
                JsonNode draft = RepositoryServer.JSON.readTree(f);
                if (!draft.has("state") && server.rows("SELECT 1 FROM DRAFTS WHERE CODE=?", code).isEmpty()) {
                    long model = server.inRepository(lite, c -> load(c, lite, code, draft));
                    server.update("INSERT INTO DRAFTS(CODE, MODEL_ID) VALUES(?,?)", code, model);
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        return lite;
    }

    /** Makes a draft a model of the lite repository's first workspace, in its first language; answers the model id. */
    private long load(Connection c, long lite, String code, JsonNode draft) {
        ValueMap ws = RepositoryServer.rows(c, "SELECT ID, TITLE FROM WORKSPACES ORDER BY ID").get(0);
        Object language = RepositoryServer.rows(c, "SELECT ID FROM LANGUAGES ORDER BY POS, ID").get(0).get("id");
        String title = draft.path("title").asText();
        long model = RepositoryServer.update(c, "INSERT INTO MODELS(WORKSPACE_ID, UUID, TYPE_ID, TITLE, MODIFIED) VALUES(?,?,?,?,CURRENT_TIMESTAMP)",
                ws.get("id"), UUID.randomUUID().toString(), draft.path("type").asText(), title);
        List<Long> vertices = new ArrayList<>();
        for (JsonNode s : draft.path("symbols")) {
            long symbol = RepositoryServer.update(c, "INSERT INTO SYMBOLS(WORKSPACE_ID, UUID, TYPE_ID) VALUES(?,?,?)",
                    ws.get("id"), UUID.randomUUID().toString(), s.path("type").asText());
            RepositoryServer.update(c, "INSERT INTO TITLES(OWNER_KIND, OWNER_ID, LANGUAGE_ID, TITLE) VALUES('S',?,?,?)", symbol, language, s.path("title").asText());
            vertices.add(RepositoryServer.update(c, "INSERT INTO VERTICES(MODEL_ID, SYMBOL_ID, UUID, X, Y, W, H, Z_ORDER) VALUES(?,?,?,?,?,?,?,?)", model, symbol,
                    UUID.randomUUID().toString(), s.path("x").asInt(), s.path("y").asInt(), s.path("w").asInt(), s.path("h").asInt(), vertices.size()));
        }
        for (JsonNode e : draft.path("edges")) {
            RepositoryServer.update(c, "INSERT INTO EDGES(MODEL_ID, UUID, TYPE_ID, FROM_ID, TO_ID) VALUES(?,?,?,?,?)", model, UUID.randomUUID().toString(),
                    e.path("type").asText(), vertices.get(e.path("from").asInt()), vertices.get(e.path("to").asInt()));
        }
        server.update("INSERT INTO WORKFLOW(REPOSITORY_ID, MODEL_ID, UUID, TITLE, WORKSPACE_ID, WORKSPACE_TITLE, STATE) VALUES(?,?,?,?,?,?,'NEW')",
                lite, model, code, title, ws.get("id"), ws.get("title"));
        return model;
    }

    private File draftFile(String code) {
        return new File(server.data, "drafts/" + code + ".json");
    }

    @Override
    public ValueMap findLiteRepository() {
        return repository(lite());
    }

    @Override
    public ValueMap findDraft(String code, long id) {
        lite();
        for (ValueMap d : server.rows("SELECT CODE, MODEL_ID FROM DRAFTS WHERE UPPER(CODE)=UPPER(TRIM(?)) OR MODEL_ID=?", code, id)) {
            try {
                JsonNode draft = RepositoryServer.JSON.readTree(draftFile(d.getString("code")));
                if (!draft.has("state")) {
                    return map("model_id", d.get("model_id"), "code", d.get("code"), "user", draft.path("user").asText(), "message", draft.path("message").asText());
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }
        return null;
    }

    @Override
    public ValueMap importDraft(long id, long repositoryId, long modelId, String maintainer, String reviewer, String approver) {
        require(can(repositoryId, "WRITE"));
        handle(id, "IMPORTED", repository(repositoryId).getString("title"));
        touch(repositoryId);
        server.update("UPDATE WORKFLOW SET STATE='EDITABLE', MAINTAINER=?, REVIEWER=?, APPROVER=? WHERE REPOSITORY_ID=? AND MODEL_ID=?",
                maintainer, reviewer, approver, repositoryId, modelId);
        return server.rows(WORKFLOW + "WHERE W.REPOSITORY_ID=? AND W.MODEL_ID=?", repositoryId, modelId).get(0);
    }

    @Override
    public void rejectDraft(long id, String message) {
        handle(id, "REJECTED", message);
    }

    /** Writes the outcome into the draft's file and takes the draft off the New list, unless another user handled it. */
    private synchronized void handle(long id, String state, String answer) {
        try {
            File f = draftFile(server.rows("SELECT CODE FROM DRAFTS WHERE MODEL_ID=?", id).get(0).getString("code"));
            ObjectNode draft = (ObjectNode) RepositoryServer.JSON.readTree(f);
            if (draft.has("state")) {
                String by = draft.path("handledBy").asText();
                List<ValueMap> user = server.rows("SELECT FULLNAME FROM USERS WHERE USERNAME=?", by);
                throw new Fail(409, Map.of("error", "The draft was handled by another user", "user", user.isEmpty() ? by : user.get(0).getString("fullname")));
            }
            draft.put("state", state).put("handledBy", server.user()).put("answer", answer);
            RepositoryServer.JSON.writerWithDefaultPrettyPrinter().writeValue(f, draft);
        } catch (Fail ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        server.update("DELETE FROM WORKFLOW WHERE REPOSITORY_ID=? AND MODEL_ID=?", lite(), id);
        LOG.info("Draft " + id + " " + state + " by " + server.user() + ": " + answer);
    }

    @Override
    public byte[] getDefaultPublishTemplate(String profileType) {
        File f = new File(new File(server.data, "publish-templates"), profileType.replaceAll("[^\\w-]", "") + ".publishx");
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
