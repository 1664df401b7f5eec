/*
 * Runs parameterised SQL over one JDBC Connection. list maps each result row through a Row
 * callback and first takes the first of those; update returns the affected-row count and insert
 * returns the generated key. All of them bind their arguments through prepare and close their
 * statements. Any SQLException is rethrown as an unchecked StoreException that carries the SQL
 * text. The connection is never closed here; its owner closes it.
 */
package se.pelrabex.store.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Small JDBC helper over a repository database (H2 serialises the calls of one connection); SQL
 * errors become {@link StoreException}s.
 */
public final class Db {

    /**
     * Maps the row the cursor is on. list advances the cursor itself, so a mapper only reads
     * columns.
     */
    public interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private final Connection connection;

    public Db(Connection connection) {
        this.connection = connection;
    }

    public <T> List<T> list(String sql, Row<T> row, Object... args) {
        try (PreparedStatement ps = prepare(sql, args, false); ResultSet rs = ps.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (rs.next()) {
                result.add(row.map(rs));
            }
            return result;
        } catch (SQLException ex) {
            throw new StoreException(sql, ex);
        }
    }

    public <T> T first(String sql, Row<T> row, Object... args) {
        // The whole result is still read into a list, so a query matching many rows costs as much
        // as list does. An empty result gives null.
        List<T> list = list(sql, row, args);
        return list.isEmpty() ? null : list.get(0);
    }

    public int update(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, args, false)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new StoreException(sql, ex);
        }
    }

    /** Runs an INSERT and returns the generated id. */
    long insert(String sql, Object... args) {
        // Generated keys are requested only here. The id is the first column of the first
        // generated-key row.
        try (PreparedStatement ps = prepare(sql, args, true)) {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException ex) {
            throw new StoreException(sql, ex);
        }
    }

    private PreparedStatement prepare(String sql, Object[] args, boolean keys) throws SQLException {
        PreparedStatement ps = keys ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // JDBC parameters are 1-based, so args[0] binds the first placeholder. The number of
            // args must match the number of placeholders.
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    static final class StoreException extends RuntimeException {
        StoreException(String sql, SQLException cause) {
            // The message is the driver's message followed by the SQL in brackets, for example
            // "Table X not found [SELECT ...]".
            super(cause.getMessage() + " [" + sql + "]", cause);
        }
    }
}
