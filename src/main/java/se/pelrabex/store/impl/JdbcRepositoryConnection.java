package se.pelrabex.store.impl;

import java.sql.Connection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * A repository connection whose contents the store reads and writes over JDBC.
 */
public interface JdbcRepositoryConnection extends MTRepositoryConnection {

    /** The open JDBC connection; null when closed. */
    Connection getJdbcConnection();

    /** Records that the contents changed (model count, last modified). */
    void touch(int modelCount);
}
