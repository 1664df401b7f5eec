/*
 * Logs a user in to a repository server and answers the server API for that session. Every remote
 * call goes through call, with the session token added as a header once open has set it. open logs
 * in, reads the current message sequence, starts a daemon listener thread and registers this
 * connection as the store's data source. close logs out and clears the token, which ends that
 * thread, then detaches from the store. Listing methods wrap the server's rows in Remote objects,
 * and dashboard drafts are remembered so that a later import can update their reference.
 */
package se.pelrabex.store.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import galvovan.Application;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Session to a repository server and the server API ({@link MTServer}) while it is open. Calls go as JSON to the
 * server's one endpoint ({@link #service(Class)} proxies); pushed messages arrive by long polling and are
 * published on the registered {@link MessageService}.
 */
public class ServerConnection implements MTServerConnection, MTServer {

    private static final Logger LOG = Logger.getLogger(ServerConnection.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Server server;
    private final LocalMessageService messageService = new LocalMessageService();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Volatile because the listener thread reads it. A non-null token is what isOpen reports, and
     * each login's token object marks which session a listener thread belongs to.
     */
    private volatile String token;
    /**
     * This session's id; messages whose origin equals it came from this client and are not
     * published again.
     */
    private String sid;
    /**
     * Null until open succeeds.
     */
    private Remote.User user;
    /** The New list's references by draft id: an imported draft's reference becomes its model's. */
    private final Map<Long, Remote.ModelRef> drafts = new ConcurrentHashMap<>();

    public ServerConnection(Server server) {
        // getServer and the credential setters work on this new Server built from the argument.
        this.server = new Server(server);
    }

    /** A call the server refused: its HTTP status and answer. */
    static final class ServerError extends MTAccessException {
        /**
         * Unchecked, so it passes through service proxies and Runnable calls unwrapped. An answer
         * without an error field gives "HTTP" plus the status, for example "HTTP 500".
         */
        final int status;
        final JsonNode answer;

        ServerError(int status, JsonNode answer) {
            super(answer.path("error").asText("HTTP " + status));
            this.status = status;
            this.answer = answer;
        }
    }

    private Object call(String service, String method, Object[] args, Type type) throws IOException {
        // The scheme follows the server's SSL flag, and host and HTTP port complete the URL. A
        // proxy method with no parameters passes null args, which becomes an empty array because
        // Map.of rejects null values.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create((server.isSsl() ? "https://" : "http://")
                + server.getHostname() + ":" + server.getHttpPort() + "/api"))
                .timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(
                        Map.of("service", service, "method", method, "args", args == null ? new Object[0] : args))));
        if (token != null) {
            request.header("X-Session", token);
        }
        HttpResponse<byte[]> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(ex.getMessage());
        }
        // The body is parsed before the status is checked, so a refusal's JSON reaches
        // ServerError; a body that is not JSON fails here as an IOException instead.
        JsonNode answer = JSON.readTree(response.body());
        if (response.statusCode() != 200) {
            throw new ServerError(response.statusCode(), answer);
        }
        // Converting to the method's generic return type keeps element types, so a List<ValueMap>
        // return gets ValueMap elements.
        return type == void.class ? null : JSON.convertValue(answer, JSON.constructType(type));
    }

    /** A proxy whose calls run on the server; failures are unchecked. */
    public <T> T service(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            try {
                // The service name is the interface's simple name, for example UserService. An
                // IOException becomes an UncheckedIOException, while a ServerError passes through
                // as it is.
                return call(type.getSimpleName(), method.getName(), args, method.getGenericReturnType());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }));
    }

    RepositoryService repositories() {
        return service(RepositoryService.class);
    }

    UserService users() {
        return service(UserService.class);
    }

    /** A new JDBC connection to a repository's database, through the server's H2 TCP server. */
    public Connection openJdbc(long repositoryId) throws SQLException {
        // The server answers the repository database's port, path, user and password; each call
        // opens a new connection, which the caller must close.
        ValueMap where = repositories().openRepository(repositoryId);
        return DriverManager.getConnection("jdbc:h2:tcp://" + server.getHostname() + ":" + where.getString("port")
                + "/" + where.getString("path") + ";MV_STORE=FALSE", where.getString("user"), where.getString("password"));
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void setUsername(String username) {
        server.setUsername(username);
    }

    @Override
    public void setPassword(String password) {
        server.setPassword(password);
    }

    public MTUser getUser() {
        return user;
    }

    @Override
    public void open() throws IOException, VersionException, DisabledUserException, MessageServiceException, ServiceConnectException {
        ValueMap login;
        try {
            login = (ValueMap) call("UserService", "login", new Object[]{server.getUsername(), server.getPassword(), Application.getVersion().toString()}, ValueMap.class);
        } catch (ServerError ex) {
            // 401 means bad credentials, 403 a disabled user, and 409 a version mismatch whose
            // answer carries both versions. Any other refusal becomes a general connect failure,
            // and transport IOExceptions pass through unchanged.
            switch (ex.status) {
                case 401:
                    throw new ServiceConnectException("Unauthorized");
                case 403:
                    throw new DisabledUserException(server.getUsername());
                case 409:
                    throw new VersionException(ex.answer.path("clientVersion").asText(), ex.answer.path("serverVersion").asText());
                default:
                    throw new ServiceConnectException(ex.getMessage(), ex);
            }
        }
        // The token is set before the first poll because users() calls send it as the session
        // header.
        token = login.getString("token");
        sid = login.getString("sid");
        user = new Remote.User(this, JSON.convertValue(login.get("user"), ValueMap.class));
        long seq;
        try {
            // This first poll, with -1, is used only for its seq, which is where listening starts.
            // On failure the token is cleared so that isOpen stays false.
            seq = ((Number) users().poll(-1).get("seq")).longValue();
        } catch (RuntimeException ex) {
            token = null;
            throw new MessageServiceException("The server's messages cannot be received", ex);
        }
        // Reset because open may follow an earlier close on the same object, which cleared open.
        messageService.setOpen(true);
        messageService.setConnectionLost(false);
        listen(seq);
        try {
            ExtensionFramework.getStore().setDataSourceConnection(this);
        } catch (Exception ex) {
            // close logs out and clears the token, which also stops the listener that was just
            // started.
            close();
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @SuppressWarnings("unchecked")
    private void listen(long from) {
        // The loop continues only while the field still holds this very token object. close sets
        // it to null and a later open sets a new string, and either one ends this thread at its
        // next check.
        String session = token;
        String mine = sid;
        Thread thread = new Thread(() -> {
            long since = from;
            while (session == token) {
                try {
                    // Each answer's seq becomes the starting point of the next request.
                    ValueMap answer = users().poll(since);
                    since = ((Number) answer.get("seq")).longValue();
                    for (Map<String, Object> m : (List<Map<String, Object>>) answer.get("messages")) {
                        Map<String, String> values = (Map<String, String>) m.get("values");
                        if (session == token && !mine.equals(values.get("origin"))) {
                            // Published on the framework's registered MessageService, which is not
                            // necessarily this connection's own messageService.
                            ExtensionFramework.getService(MessageService.class).publish(new Message((String) m.get("topic"), values));
                        }
                    }
                } catch (RuntimeException ex) {
                    // Failures after close or after a new login stay silent. close clears open
                    // before logging out, so its own logout does not flag a lost connection.
                    if (session == token && messageService.isOpen()) {
                        LOG.log(Level.WARNING, "Lost the server's messages", ex);
                        messageService.setConnectionLost(true);
                    }
                    return;
                }
            }
        }, "mt-server-messages");
        // A daemon thread, so a poll still waiting does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        // A second close, or a close before any open, does nothing.
        if (token == null) {
            return;
        }
        messageService.setOpen(false);
        try {
            users().logout();
        } catch (RuntimeException ex) {
            LOG.log(Level.FINE, "Logout failed", ex);
        }
        // Cleared only after logout, because that call needs the token in its header.
        token = null;
        try {
            MTStore store = ExtensionFramework.getStore();
            // Detaches the store only if it still uses this connection, leaving any newer data
            // source in place.
            if (store.getServer() == this) {
                store.setDataSourceConnection(null);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, null, ex);
        }
    }

    @Override
    public boolean isOpen() {
        return token != null;
    }

    @Override
    public MessageService getMessageService() {
        return messageService;
    }

    // ---- MTServer

    @Override
    public boolean isRepositoryTemplatesEnabled() {
        // Only a Boolean TRUE counts; a missing setting or any other value reads as false.
        return Boolean.TRUE.equals(repositories().getSettings().get("templatesEnabled"));
    }

    @Override
    public boolean isMailEnabled() {
        return Boolean.TRUE.equals(repositories().getSettings().get("mailEnabled"));
    }

    private <T> List<T> map(List<ValueMap> rows, Function<ValueMap, T> f) {
        // toList answers an unmodifiable list, so the copy gives callers a list they may change.
        return new ArrayList<>(rows.stream().map(f).toList());
    }

    @Override
    public List<MTRepository> findRepositories(boolean withModelCount) {
        return map(repositories().findRepositories(withModelCount), r -> new Remote.Repository(this, r));
    }

    @Override
    public List<MTRepositoryHeader> findRepositoryHeaders() {
        return new ArrayList<>(findRepositories(false));
    }

    @Override
    public List<MTRepositoryHeader> findRepositoryTemplateHeaders() {
        return new ArrayList<>(findRepositories(false).stream().filter(r -> ((Remote.Repository) r).isTemplate()).toList());
    }

    @Override
    public MTRepository findRepository(long id) {
        ValueMap row = repositories().findRepository(id);
        return row == null ? null : new Remote.Repository(this, row);
    }

    @Override
    public MTRepository findLiteRepository() {
        return new Remote.Repository(this, repositories().findLiteRepository());
    }

    @Override
    public MTCompleteModel findDraft(String code) {
        ValueMap row = repositories().findDraft(code, -1);
        // The draft row's model_id is looked up among the current workspace's models. The result
        // is null if the server has no draft for the code or the model is not in that workspace.
        return row == null ? null : ExtensionFramework.getStore().getCurrentWorkspace().findModelHeaders().stream()
                .filter(m -> m.getID() == Remote.id(row, "model_id")).findFirst().map(MTModelHeader::load).orElse(null);
    }

    @Override
    public void importDraft(long draftId, MTRepository repository, long modelId, MTUserHeader maintainer, MTUserHeader reviewer,
            MTUserHeader approver) throws MTRemoteChangeException {
        handled(() -> {
            // Absent users are sent as null names.
            ValueMap model = repositories().importDraft(draftId, repository.getID(), modelId, name(maintainer), name(reviewer), name(approver));
            // Only drafts listed by findDashboardModels are known here. Merging the model row into
            // that reference turns it into the imported model's reference in any list still
            // holding it.
            Remote.ModelRef ref = drafts.remove(draftId);
            if (ref != null) {
                ref.row().putAll(model);
            }
        });
    }

    @Override
    public void rejectDraft(long draftId, String message) throws MTRemoteChangeException {
        handled(() -> repositories().rejectDraft(draftId, message));
    }

    private static String name(MTUserHeader user) {
        return user == null ? null : user.getUserName();
    }

    /** Runs a draft call; the server's conflict answer (another user handled the draft) becomes an MTRemoteChangeException. */
    private static void handled(Runnable call) throws MTRemoteChangeException {
        try {
            call.run();
        } catch (ServerError ex) {
            // Only 409 is a conflict, and every other refusal is rethrown unchanged. Transport
            // errors arrive as UncheckedIOException and are not caught here.
            if (ex.status != 409) {
                throw ex;
            }
            throw new MTRemoteChangeException(ex.getMessage(), ex.answer.path("user").asText());
        }
    }

    @Override
    public MTRepository createRepository(String name, long templateId, Collection<Long> languageIds, long defaultLanguageId) {
        // The server's answer is not read back, and this overload answers null, as does the next
        // one.
        repositories().cloneRepository(name, null, templateId, new ArrayList<>(languageIds), defaultLanguageId);
        return null;
    }

    @Override
    public MTRepository createRepository(String name, long directoryId, long templateId, Collection<Long> languageIds, long defaultLanguageId) {
        repositories().cloneRepository(name, directoryId, templateId, new ArrayList<>(languageIds), defaultLanguageId);
        return null;
    }

    @Override
    public MTRepository createRepository(String name, boolean template, String configXML) {
        return new Remote.Repository(this, repositories().createRepository(name, null, template, configXML));
    }

    @Override
    public MTRepository createRepository(String name, boolean template, long directoryId, String configXML) {
        return new Remote.Repository(this, repositories().createRepository(name, directoryId, template, configXML));
    }

    @Override
    public MTDirectory createDirectory(String name, Long parentId) {
        // The directory row is built locally from the id the server returns plus the given name
        // and parent.
        ValueMap row = new ValueMap();
        row.put("id", repositories().createDirectory(name, parentId));
        row.put("name", name);
        row.put("parent_id", parentId);
        return new Remote.Directory(this, row);
    }

    @Override
    public List<MTDirectory> findDirectories() {
        return map(repositories().findDirectories(), r -> new Remote.Directory(this, r));
    }

    @Override
    public List<MTUser> findUsers(boolean includeDisabled) {
        return map(users().findUsers(includeDisabled), r -> new Remote.User(this, r));
    }

    @Override
    public Map<WorkflowState, List<? extends ModelReference>> findDashboardModels() {
        Map<WorkflowState, List<? extends ModelReference>> result = new EnumMap<>(WorkflowState.class);
        for (ValueMap row : repositories().findWorkflowModels(null, null)) {
            @SuppressWarnings("unchecked")
            List<ModelReference> list = (List<ModelReference>) result.computeIfAbsent(WorkflowState.valueOf(row.getString("state")), s -> new ArrayList<>());
            Remote.ModelRef ref = new Remote.ModelRef(row);
            if ("NEW".equals(row.getString("state"))) {
                // NEW rows are drafts; keeping their references lets importDraft update them
                // later.
                drafts.put(ref.getID(), ref);
            }
            list.add(ref);
        }
        return result;
    }

    @Override
    public Collection<? extends ModelReference> findModelsByMaintainer() {
        return map(repositories().findWorkflowModels(null, "maintainer"), Remote.ModelRef::new);
    }

    @Override
    public Collection<? extends ModelReference> findModelsByApprover() {
        return map(repositories().findWorkflowModels(null, "approver"), Remote.ModelRef::new);
    }

    @Override
    public Collection<? extends ModelReference> findModelsByReviewer() {
        return map(repositories().findWorkflowModels(null, "reviewer"), Remote.ModelRef::new);
    }

    @Override
    public MTPublishTemplate getDefaultPublishTemplate(String profileType) {
        byte[] data = repositories().getDefaultPublishTemplate(profileType);
        // Null when the server has no template for the profile type; otherwise the template hands
        // out the same array on every call.
        return data == null ? null : () -> data;
    }

    @Override
    public String toString() {
        return server.getName();
    }
}
