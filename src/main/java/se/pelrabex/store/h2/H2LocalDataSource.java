/*
 * Creates a repository and opens connections to it: an H2 database named repository in a folder,
 * plus a repository.properties file beside it. create runs SCHEMA and then inserts the single
 * REPOSITORY row, the languages, one workspace and an admin user. Only after that does it write
 * the properties file. Connections are built from url, which selects the page store.
 * readProperties and writeProperties are static, so callers can read or write the properties file
 * without an instance.
 */
package se.pelrabex.store.h2;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.store.impl.Db;

/**
 * A repository folder holding {@code repository.h2.db}. Vertex, edge and layer formatting is kept as
 * properties text in the PROPS columns; titles of symbols and edges per language in TITLES.
 */
public class H2LocalDataSource implements LocalDataSource {

    public static final String DB_NAME = "repository";
    public static final String PROPERTIES = DB_NAME + ".properties";
    private static final Logger LOG = Logger.getLogger(H2LocalDataSource.class.getName());

    /**
     * create runs these in array order, so each table exists before its index is built. No
     * statement uses IF NOT EXISTS, so create expects an empty database; an existing table makes
     * Db.update throw a StoreException.
     */
    static final String[] SCHEMA = {
        "CREATE TABLE REPOSITORY(ID BIGINT PRIMARY KEY, NAME VARCHAR, VERSION INT, CONFIGURATION CLOB, COLOR_PROFILE CLOB, CREATED TIMESTAMP)",
        "CREATE TABLE LANGUAGES(ID BIGINT AUTO_INCREMENT PRIMARY KEY, TITLE VARCHAR NOT NULL, POS INT DEFAULT 0)",
        "CREATE TABLE WORKSPACES(ID BIGINT AUTO_INCREMENT PRIMARY KEY, TITLE VARCHAR NOT NULL, ACTIVE BOOLEAN DEFAULT TRUE, LOCKED BOOLEAN DEFAULT FALSE)",
        "CREATE TABLE USERS(ID BIGINT AUTO_INCREMENT PRIMARY KEY, USERNAME VARCHAR NOT NULL UNIQUE, FIRST_NAME VARCHAR, LAST_NAME VARCHAR, ADMIN BOOLEAN DEFAULT FALSE)",
        "CREATE TABLE ATTRIBUTE_TYPES(NAME VARCHAR PRIMARY KEY, TITLE VARCHAR)",
        "CREATE TABLE MODELS(ID BIGINT AUTO_INCREMENT PRIMARY KEY, WORKSPACE_ID BIGINT NOT NULL, UUID VARCHAR NOT NULL, TYPE_ID VARCHAR, TITLE VARCHAR, PREFIX VARCHAR, LOCKED_BY VARCHAR, MODIFIED TIMESTAMP)",
        "CREATE TABLE SYMBOLS(ID BIGINT AUTO_INCREMENT PRIMARY KEY, WORKSPACE_ID BIGINT NOT NULL, UUID VARCHAR NOT NULL, TYPE_ID VARCHAR, VARIANT_ID VARCHAR, PREFIX VARCHAR, BREAKDOWNS VARCHAR)",
        "CREATE TABLE TITLES(OWNER_KIND CHAR(1), OWNER_ID BIGINT, LANGUAGE_ID BIGINT, TITLE VARCHAR, TRANSLATED BOOLEAN DEFAULT FALSE, PRIMARY KEY(OWNER_KIND, OWNER_ID, LANGUAGE_ID))",
        "CREATE TABLE ATTRIBUTES(SYMBOL_ID BIGINT, NAME VARCHAR, DATA CLOB, PRIMARY KEY(SYMBOL_ID, NAME))",
        "CREATE TABLE LAYERS(ID BIGINT AUTO_INCREMENT PRIMARY KEY, MODEL_ID BIGINT NOT NULL, TITLE VARCHAR, Z_ORDER INT, SYMBOL_TYPES VARCHAR, OPACITY REAL DEFAULT 1)",
        "CREATE TABLE VERTICES(ID BIGINT AUTO_INCREMENT PRIMARY KEY, MODEL_ID BIGINT NOT NULL, SYMBOL_ID BIGINT NOT NULL, UUID VARCHAR NOT NULL, X INT, Y INT, W INT, H INT, Z_ORDER INT, LAYER_ID BIGINT, PROPS CLOB)",
        "CREATE TABLE EDGES(ID BIGINT AUTO_INCREMENT PRIMARY KEY, MODEL_ID BIGINT NOT NULL, UUID VARCHAR NOT NULL, TYPE_ID VARCHAR, FROM_ID BIGINT, TO_ID BIGINT, POINTS VARCHAR, PROPS CLOB)",
        "CREATE INDEX IDX_VERTICES_MODEL ON VERTICES(MODEL_ID)",
        "CREATE INDEX IDX_VERTICES_SYMBOL ON VERTICES(SYMBOL_ID)",
        "CREATE INDEX IDX_EDGES_MODEL ON EDGES(MODEL_ID)"
    };

    private final File directory;

    public H2LocalDataSource(File directory) {
        this.directory = directory;
    }

    /**
     * For a folder /data/repo this gives jdbc:h2:/data/repo/repository;MV_STORE=FALSE. H2 appends
     * its own suffix to that path, and MV_STORE=FALSE selects the page store, whose file is
     * repository.h2.db.
     */
    public static String url(File directory) {
        return "jdbc:h2:" + new File(directory, DB_NAME).getAbsolutePath() + ";MV_STORE=FALSE";
    }

    @Override
    public File getDirectory() {
        return directory;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call opens a new connection as sa with an empty password. The caller owns it and
        // must close it.
        return DriverManager.getConnection(url(directory), "sa", "");
    }

    @Override
    public void create(String name, String configXML, File colorProfile, String username, String firstName, String lastName) throws Exception {
        // With no configuration XML, or with one that lists no languages, English becomes the only
        // language.
        IRepositoryConfiguration config = configXML != null ? RepositoryConfigurationFactory.loadConfiguration(configXML) : null;
        List<String> languages = config != null && !config.getLanguages().isEmpty() ? config.getLanguages() : List.of("English");
        try (Connection c = getConnection()) {
            Db db = new Db(c);
            for (String sql : SCHEMA) {
                db.update(sql);
            }
            // REPOSITORY always gets exactly one row, with ID 1. The colour profile's text goes
            // into the CLOB, or null is stored when no profile is given or the path is not a
            // regular file.
            db.update("INSERT INTO REPOSITORY VALUES(1, ?, ?, ?, ?, CURRENT_TIMESTAMP)", name, H2DataSourceFactory.VERSION, configXML,
                    colorProfile != null && colorProfile.isFile() ? Files.readString(colorProfile.toPath()) : null);
            // POS keeps the configured order: the first language gets 0, the second 1, and so on.
            for (int i = 0; i < languages.size(); i++) {
                db.update("INSERT INTO LANGUAGES(TITLE, POS) VALUES(?, ?)", languages.get(i), i);
            }
            db.update("INSERT INTO WORKSPACES(TITLE) VALUES('Default')");
            // USERNAME is UNIQUE, and the creating user is always made an administrator.
            db.update("INSERT INTO USERS(USERNAME, FIRST_NAME, LAST_NAME, ADMIN) VALUES(?, ?, ?, TRUE)", username, firstName, lastName);
        }
        // The properties are built only after the connection has closed without error. If any SQL
        // step throws, no properties file is written.
        Properties properties = new Properties();
        String now = StringUtil.dateTime(new Date());
        properties.setProperty("databaseVersion", "" + H2DataSourceFactory.VERSION);
        properties.setProperty("created", now);
        properties.setProperty("lastModified", now);
        properties.setProperty("modelCount", "0");
        if (colorProfile != null) {
            // The given path is recorded even when it named no regular file and so no CLOB text
            // was stored.
            properties.setProperty("defaultColorProfile", colorProfile.getAbsolutePath());
        }
        writeProperties(directory, properties);
    }

    /** The properties file beside the database: databaseVersion, created, lastModified, modelCount, defaultColorProfile. */
    public static Properties readProperties(File directory) {
        Properties properties = new Properties();
        // A missing or unreadable file is logged at FINE and returns an empty Properties rather
        // than null.
        try (Reader r = Files.newBufferedReader(new File(directory, PROPERTIES).toPath())) {
            properties.load(r);
        } catch (IOException ex) {
            LOG.log(Level.FINE, "No repository properties in " + directory, ex);
        }
        return properties;
    }

    public static void writeProperties(File directory, Properties properties) throws IOException {
        // Replaces the whole file. Properties.store writes the comment line and a timestamp
        // comment before the entries.
        try (Writer w = Files.newBufferedWriter(new File(directory, PROPERTIES).toPath())) {
            properties.store(w, "Repository properties");
        }
    }
}
