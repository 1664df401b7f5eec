package se.pelrabex.store.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Small JDBC helper over the open repository database; SQL errors become {@link StoreException}s.
 */
final class Db {

    interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private final Connection connection;

    Db(Connection connection) {
        this.connection = connection;
    }

    synchronized <T> List<T> list(String sql, Row<T> row, Object... args) {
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

    <T> T first(String sql, Row<T> row, Object... args) {
        List<T> list = list(sql, row, args);
        return list.isEmpty() ? null : list.get(0);
    }

    synchronized int update(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, args, false)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new StoreException(sql, ex);
        }
    }

    /** Runs an INSERT and returns the generated id. */
    synchronized long insert(String sql, Object... args) {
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
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    static final class StoreException extends RuntimeException {
        StoreException(String sql, SQLException cause) {
            super(cause.getMessage() + " [" + sql + "]", cause);
        }
    }
}
