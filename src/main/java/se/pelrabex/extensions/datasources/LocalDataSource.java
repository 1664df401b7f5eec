package se.pelrabex.extensions.datasources;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * On-disk repository database in its own folder.
 */
public interface LocalDataSource {

    /** Initialises the database: name, configuration XML, colour profile, first user's name, first and last name. */
    void create(String name, String configXML, File colorProfile, String username, String firstName, String lastName) throws Exception;

    /**
     * Folder of this database. Each getConnection call opens a new connection, which the caller
     * must close.
     */
    File getDirectory();

    /** A new JDBC connection to the database. */
    Connection getConnection() throws SQLException;
}
