// Stand-in for the repository server product (the server the client logs in to); see the README.
package se.pelrabex.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import se.pelrabex.mt.server.ValueMap;

/**
 * Stand-in for the repository server: one JSON-over-HTTP endpoint ({@code POST /api} with
 * {@code {"service", "method", "args"}}, dispatched by reflection to {@link ServerServices}) on 127.0.0.1, and an
 * H2 TCP server through which clients reach the repository databases. Settings (a properties file): port, dbPort,
 * dataFolder, adminUser, adminPassword, adminName, version, templates, mail.
 * Start: {@code java -cp modeling-tool.jar:lib/* se.pelrabex.stub.server.RepositoryServer server.properties}.
 */
public class RepositoryServer {

    private static final Logger LOG = Logger.getLogger(RepositoryServer.class.getName());
    static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    final Properties settings;
    final File data;
    final int dbPort;
    private final Connection meta;
    private final org.h2.tools.Server tcp;
    private final HttpServer http;
    private final ServerServices services;
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final ThreadLocal<String[]> caller = new ThreadLocal<>();
    private final List<ValueMap> messages = new ArrayList<>();
    private long seq;

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (Reader r = new FileReader(args.length > 0 ? args[0] : "server.properties")) {
            p.load(r);
        }
        RepositoryServer server = new RepositoryServer(p);
        LOG.info("Repository server stand-in listening on 127.0.0.1:" + server.getPort() + ", data in " + server.data.getAbsolutePath());
    }

    public RepositoryServer(Properties settings) throws Exception {
        this.settings = settings;
        System.setProperty("h2.bindAddress", "127.0.0.1"); // read when H2 first loads
        data = new File(settings.getProperty("dataFolder", "server-data")).getAbsoluteFile();
        new File(data, "repos").mkdirs();
        meta = DriverManager.getConnection("jdbc:h2:" + new File(data, "server").getPath() + ";MV_STORE=FALSE", "sa", "");
        services = new ServerServices(this);
        tcp = org.h2.tools.Server.createTcpServer("-tcpPort", settings.getProperty("dbPort", "0"),
                "-baseDir", data.getPath(), "-ifExists").start();
        dbPort = tcp.getPort();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port", "0"))), 50);
        http.createContext("/api", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            JsonNode call = JSON.readTree(ex.getRequestBody());
            Class<?> api = Class.forName("se.pelrabex.mt.server." + call.path("service").asText());
            String method = call.path("method").asText();
            JsonNode args = call.path("args");
            String[] session = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Session")));
            if (session == null && !method.equals("login") || !api.isInstance(services)) {
                throw new Fail(401, "Unauthorized");
            }
            caller.set(session);
            result = invoke(api, method, args);
        } catch (Fail f) {
            status = f.status;
            result = f.body;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Call failed", e);
            status = 500;
            result = Map.of("error", String.valueOf(e.getMessage()));
        } finally {
            caller.remove();
        }
        byte[] body = JSON.writeValueAsBytes(result);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Object invoke(Class<?> api, String name, JsonNode args) throws Exception {
        for (Method m : api.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = JSON.convertValue(args.get(i), JSON.constructType(m.getGenericParameterTypes()[i]));
                }
                try {
                    return m.invoke(services, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception c ? c : e;
                }
            }
        }
        throw new Fail(404, "No such call: " + name);
    }

    /** A failed call: HTTP status and JSON body. */
    static final class Fail extends RuntimeException {
        final int status;
        final Map<String, ?> body;

        Fail(int status, String error) {
            this(status, Map.of("error", error));
        }

        Fail(int status, Map<String, ?> body) {
            super(String.valueOf(body.get("error")));
            this.status = status;
            this.body = body;
        }
    }

    static String secret() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Opens a session; answers its token and public id. */
    String[] openSession(String username) {
        String[] s = {secret(), Long.toString(RANDOM.nextLong() & Long.MAX_VALUE), username};
        sessions.put(s[0], s);
        return s;
    }

    void closeSession() {
        sessions.remove(caller.get()[0]);
    }

    String user() {
        return caller.get()[2];
    }

    /** Pushes a message on /mt/repositories; origin "" reaches the calling session too. */
    synchronized void push(long id, String type, String status, String progress, boolean fromCaller) {
        ValueMap m = new ValueMap();
        m.put("seq", ++seq);
        m.put("topic", "/mt/repositories");
        m.put("values", Map.of("id", "" + id, "type", type, "status", status, "progress", progress,
                "origin", fromCaller && caller.get() != null ? caller.get()[1] : ""));
        messages.add(m);
        if (messages.size() > 1000) {
            messages.remove(0);
        }
        notifyAll();
    }

    synchronized ValueMap poll(long since) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (since >= 0 && seq <= since && System.currentTimeMillis() < end) {
            wait(end - System.currentTimeMillis());
        }
        ValueMap r = new ValueMap();
        r.put("seq", seq);
        r.put("messages", since < 0 ? List.of() : messages.stream().filter(m -> (Long) m.get("seq") > since).toList());
        return r;
    }

    // ---- JDBC on the server's own database and on repository databases (through the TCP server); SQL errors are unchecked

    interface Sql<T> {
        T run(Connection c) throws Exception;
    }

    /** Runs work on a repository database. */
    <T> T inRepository(long id, Sql<T> work) {
        String password = (String) rows("SELECT DB_PASSWORD FROM REPOSITORIES WHERE ID=?", id).get(0).get("db_password");
        try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + dbPort + "/" + path(id) + ";MV_STORE=FALSE", "sa", password)) {
            return work.run(c);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    static String path(long id) {
        return "repos/" + id + "/repository";
    }

    List<ValueMap> rows(String sql, Object... args) {
        synchronized (meta) {
            return rows(meta, sql, args);
        }
    }

    long update(String sql, Object... args) {
        synchronized (meta) {
            return update(meta, sql, args);
        }
    }

    static List<ValueMap> rows(Connection c, String sql, Object... args) {
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            List<ValueMap> result = new ArrayList<>();
            while (rs.next()) {
                ValueMap row = new ValueMap();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                result.add(row);
            }
            return result;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /** Runs an update; an INSERT answers its generated id. */
    static long update(Connection c, String sql, Object... args) {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            int n = ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return sql.startsWith("INSERT") && rs.next() && rs.getObject(1) instanceof Number key ? key.longValue() : n;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }
}
