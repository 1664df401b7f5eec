/*
 * Writes and reads repository export files. exportRepository() has H2 write a SCRIPT of the source
 * database to a temp file. When model ids are given, it cuts that script down through an in-memory
 * copy, then zips it with a header and the repository configuration. importRepository() checks the
 * header version and keeps the target's name and languages. It drops everything in the target,
 * replays the script one statement at a time under a temporary user without admin rights, and
 * rejects any statement of a kind SCRIPT does not write. Afterwards it writes the model count and
 * the time into the folder's properties file.
 */
package se.pelrabex.store.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.h2.util.ScriptReader;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.store.h2.H2DataSourceFactory;
import se.pelrabex.store.h2.H2LocalDataSource;
import se.pelrabex.store.impl.Db;

/**
 * Repository export files (.bmt): a zip of {@code header.properties}, {@code configuration.mtc} and
 * {@code data.sql} (H2's SCRIPT of the database).
 */
public class ImportService implements MTImportService {

    private static final String HEADER = "header.properties";
    private static final String CONFIGURATION = "configuration.mtc";
    private static final String DATA = "data.sql";
    /** The statements of an H2 SCRIPT of a repository database; CREATE USER is left out, the target keeps its own. */
    private static final Pattern SCRIPT_STATEMENT = Pattern.compile("CREATE (SEQUENCE|MEMORY TABLE|CACHED TABLE|INDEX|UNIQUE INDEX|PRIMARY KEY) "
            + "|CREATE TABLE IF NOT EXISTS SYSTEM_LOB_STREAM\\(|ALTER TABLE \\S+ ADD CONSTRAINT |INSERT INTO "
            + "|DROP TABLE IF EXISTS SYSTEM_LOB_STREAM$|CALL SYSTEM_COMBINE_BLOB\\(-1\\)$");
    /** SCRIPT's helpers for large values, which need admin rights. */
    private static final Pattern LOB_HELPER = Pattern.compile("CREATE ALIAS IF NOT EXISTS SYSTEM_COMBINE_(CLOB|BLOB) FOR "
            + "\"org\\.h2\\.command\\.dml\\.ScriptCommand\\.combine(Clob|Blob)\"|DROP ALIAS IF EXISTS SYSTEM_COMBINE_(CLOB|BLOB)");

    @Override
    public Properties readHeader(File exportFile) throws IOException {
        Properties header = new Properties();
        // A zip without the header entry is refused as not an export file.
        byte[] data = entry(exportFile, HEADER);
        if (data == null) {
            throw new IOException("Not a repository export file: " + exportFile);
        }
        header.load(new ByteArrayInputStream(data));
        return header;
    }

    @Override
    public String readConfiguration(File exportFile) throws IOException {
        byte[] data = entry(exportFile, CONFIGURATION);
        // A missing configuration entry gives null, since exportRepository() leaves that entry out
        // when the repository has no configuration.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public void exportRepository(LocalDataSource source, Collection<Long> modelIds, File exportFile) throws IOException {
        // One temp file holds the script; the cut-down copy overwrites it, and the finally block
        // deletes it.
        File script = File.createTempFile("export", ".sql");
        try (Connection c = source.getConnection(); Statement st = c.createStatement()) {
            run(st, "SCRIPT TO", script);
            if (modelIds != null) {
                // Cut the copy down, in a memory database, to the models and the symbols they show.
                try (Connection mem = DriverManager.getConnection("jdbc:h2:mem:"); Statement m = mem.createStatement()) {
                    run(m, "RUNSCRIPT FROM", script);
                    // Ids 3 and 7 give "NOT IN (3,7)". The ids are Longs, so the joined text holds
                    // only numbers and commas.
                    m.execute("DELETE FROM MODELS WHERE ID NOT IN (" + modelIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")");
                    // The order matters: models first, then the rows tied to them by MODEL_ID,
                    // then symbols no remaining vertex uses, and only then the attributes and
                    // titles of the symbols now gone.
                    for (String table : List.of("VERTICES", "EDGES", "LAYERS")) {
                        m.execute("DELETE FROM " + table + " WHERE MODEL_ID NOT IN (SELECT ID FROM MODELS)");
                    }
                    m.execute("DELETE FROM SYMBOLS WHERE ID NOT IN (SELECT SYMBOL_ID FROM VERTICES)");
                    m.execute("DELETE FROM ATTRIBUTES WHERE SYMBOL_ID NOT IN (SELECT ID FROM SYMBOLS)");
                    m.execute("DELETE FROM TITLES WHERE OWNER_ID NOT IN (SELECT ID FROM SYMBOLS)");
                    // Scripts the reduced copy over the same temp file. The memory database ends
                    // when its connection closes.
                    run(m, "SCRIPT TO", script);
                }
            }
            Properties header = new Properties();
            // Name and configuration are read from the source connection; the cut does not touch
            // the REPOSITORY table.
            String[] repository = new Db(c).first("SELECT NAME, CONFIGURATION FROM REPOSITORY WHERE ID=1",
                    rs -> new String[]{rs.getString(1), rs.getString(2)});
            header.setProperty("name", repository[0]);
            // Records this program's version, which importRepository() requires to match.
            header.setProperty("databaseVersion", "" + H2DataSourceFactory.VERSION);
            header.setProperty("exported", StringUtil.dateTime(new Date()));
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(exportFile))) {
                zip.putNextEntry(new ZipEntry(HEADER));
                header.store(zip, "Repository export");
                if (repository[1] != null) {
                    zip.putNextEntry(new ZipEntry(CONFIGURATION));
                    zip.write(repository[1].getBytes(StandardCharsets.UTF_8));
                }
                zip.putNextEntry(new ZipEntry(DATA));
                // Files.copy writes into the current zip entry and leaves the zip stream open for
                // try-with-resources to close.
                Files.copy(script.toPath(), zip);
            }
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            script.delete();
        }
    }

    @Override
    public void importRepository(File exportFile, LocalDataSource target, boolean createLanguages) throws IOException {
        String version = readHeader(exportFile).getProperty("databaseVersion");
        // A header without databaseVersion gives null, which never equals the version text, so
        // such a file is refused too.
        if (!("" + H2DataSourceFactory.VERSION).equals(version)) {
            throw new IOException("The export file has database version " + version + ", this program reads version " + H2DataSourceFactory.VERSION);
        }
        File script = File.createTempFile("import", ".sql");
        int models;
        try (Connection c = target.getConnection(); Statement st = c.createStatement()) {
            // The data entry goes to a temp file so that ScriptReader can read it statement by
            // statement.
            Files.write(script.toPath(), entry(exportFile, DATA));
            Db db = new Db(c);
            // The target's name and languages are read before DROP ALL OBJECTS erases them, so
            // they can be put back afterwards.
            String name = db.first("SELECT NAME FROM REPOSITORY WHERE ID=1", rs -> rs.getString(1));
            List<Object[]> languages = db.list("SELECT ID, TITLE, POS FROM LANGUAGES", rs -> new Object[]{rs.getLong(1), rs.getString(2), rs.getInt(3)});
            st.execute("DROP ALL OBJECTS");
            // The statements run one by one as a user without admin rights; only the kinds SCRIPT writes are taken.
            String password = UUID.randomUUID().toString();
            db.update("CREATE USER IMPORTER PASSWORD ?", password);
            // Lets the limited user create and alter the tables, sequences and indexes that the
            // script defines.
            db.update("GRANT ALTER ANY SCHEMA TO IMPORTER");
            try (Connection importer = DriverManager.getConnection(H2LocalDataSource.url(target.getDirectory()), "IMPORTER", password);
                    Statement limited = importer.createStatement(); Reader in = Files.newBufferedReader(script.toPath())) {
                ScriptReader reader = new ScriptReader(in);
                reader.setSkipRemarks(true);
                for (String sql = reader.readStatement(); sql != null; sql = reader.readStatement()) {
                    // Trimmed so that the prefix and whole-statement checks see the statement text
                    // itself.
                    sql = sql.trim();
                    // The LOB helper aliases need admin rights, so only these exact statements run
                    // on the target's own connection.
                    if (LOB_HELPER.matcher(sql).matches()) {
                        st.execute(sql);
                    } else if (SCRIPT_STATEMENT.matcher(sql).lookingAt()) {
                        limited.execute(sql);
                    } else if (!sql.isEmpty() && !sql.startsWith("CREATE USER IF NOT EXISTS ")) {
                        throw new IOException("Not a statement of a repository export: " + sql.substring(0, Math.min(sql.length(), 80)));
                    }
                }
            } finally {
                // Drops the temporary user even when a statement failed.
                st.execute("DROP USER IMPORTER");
            }
            // Puts back the name the target had, replacing the one the script brought.
            db.update("UPDATE REPOSITORY SET NAME=? WHERE ID=1", name);
            // Without createLanguages, the imported languages are replaced by the target's former
            // ones, with their ids, titles and positions.
            if (!createLanguages) {
                db.update("DELETE FROM LANGUAGES");
                for (Object[] language : languages) {
                    db.update("INSERT INTO LANGUAGES(ID, TITLE, POS) VALUES(?,?,?)", language);
                }
            }
            // Counted after every change, for the properties file.
            models = db.first("SELECT COUNT(*) FROM MODELS", rs -> rs.getInt(1));
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            script.delete();
        }
        // Runs after the connection has closed. A LocalRepositoryConnection on this folder rereads
        // the file once its modification time changes.
        Properties properties = H2LocalDataSource.readProperties(target.getDirectory());
        properties.setProperty("modelCount", "" + models);
        properties.setProperty("lastModified", StringUtil.dateTime(new Date()));
        H2LocalDataSource.writeProperties(target.getDirectory(), properties);
    }

    private static void run(Statement st, String command, File script) throws SQLException {
        // Single quotes in the path are doubled for the SQL string, so /tmp/a'b.sql becomes
        // '/tmp/a''b.sql'.
        st.execute(command + " '" + script.getAbsolutePath().replace("'", "''") + "' CHARSET 'UTF-8'");
    }

    private static byte[] entry(File zipFile, String name) throws IOException {
        try (InputStream in = new FileInputStream(zipFile); ZipInputStream zip = new ZipInputStream(in)) {
            // Scans the entries in order and returns the first with the name, so entry order in
            // the zip does not matter; with no such entry the result is null.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().equals(name)) {
                    return zip.readAllBytes();
                }
            }
        }
        return null;
    }
}
