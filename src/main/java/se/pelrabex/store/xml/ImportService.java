package se.pelrabex.store.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.store.h2.H2DataSourceFactory;

/**
 * Repository export files (.bmt): a zip of {@code header.properties}, {@code configuration.mtc} and
 * {@code data.sql} (H2's SCRIPT of the whole database).
 */
public class ImportService implements MTImportService {

    private static final String HEADER = "header.properties";
    private static final String CONFIGURATION = "configuration.mtc";
    private static final String DATA = "data.sql";

    @Override
    public Properties readHeader(File exportFile) throws IOException {
        Properties header = new Properties();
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
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public void exportRepository(LocalDataSource source, File exportFile) throws IOException {
        File script = File.createTempFile("export", ".sql");
        try (Connection c = source.getConnection(); Statement st = c.createStatement()) {
            st.execute("SCRIPT TO '" + script.getAbsolutePath().replace("'", "''") + "' CHARSET 'UTF-8'");
            String name;
            String config;
            try (ResultSet rs = st.executeQuery("SELECT NAME, CONFIGURATION FROM REPOSITORY WHERE ID=1")) {
                rs.next();
                name = rs.getString(1);
                config = rs.getString(2);
            }
            Properties header = new Properties();
            header.setProperty("name", name);
            header.setProperty("databaseVersion", "" + H2DataSourceFactory.VERSION);
            header.setProperty("exported", "" + new Date().getTime());
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(exportFile))) {
                zip.putNextEntry(new ZipEntry(HEADER));
                header.store(zip, "Repository export");
                if (config != null) {
                    zip.putNextEntry(new ZipEntry(CONFIGURATION));
                    zip.write(config.getBytes(StandardCharsets.UTF_8));
                }
                zip.putNextEntry(new ZipEntry(DATA));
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
        int version = Integer.parseInt(readHeader(exportFile).getProperty("databaseVersion", "-1"));
        if (version > H2DataSourceFactory.VERSION) {
            throw new IOException("The export file was made by a newer version");
        }
        File script = File.createTempFile("import", ".sql");
        try (Connection c = target.getConnection(); Statement st = c.createStatement()) {
            Files.write(script.toPath(), entry(exportFile, DATA));
            List<Object[]> languages = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT ID, TITLE, POS FROM LANGUAGES")) {
                while (rs.next()) {
                    languages.add(new Object[]{rs.getLong(1), rs.getString(2), rs.getInt(3)});
                }
            }
            st.execute("DROP ALL OBJECTS");
            st.execute("RUNSCRIPT FROM '" + script.getAbsolutePath().replace("'", "''") + "' CHARSET 'UTF-8'");
            if (!createLanguages) {
                st.execute("DELETE FROM LANGUAGES");
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO LANGUAGES(ID, TITLE, POS) VALUES(?,?,?)")) {
                    for (Object[] l : languages) {
                        for (int i = 0; i < 3; i++) {
                            ps.setObject(i + 1, l[i]);
                        }
                        ps.executeUpdate();
                    }
                }
            }
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            script.delete();
        }
    }

    private static byte[] entry(File zipFile, String name) throws IOException {
        try (InputStream in = new FileInputStream(zipFile); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().equals(name)) {
                    return zip.readAllBytes();
                }
            }
        }
        return null;
    }
}
