/*
 * Declares a source of JDBC connections for one URL, with dispose to release them.
 */
package de.brilaro.core.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out connections to one JDBC url.
 */
public interface ConnectionPool {

    String getURL();

    /**
     * Closes the pooled connections.
     */
    void dispose();

    /**
     * A connection whose close gives it back to the pool.
     */
    Connection getConnection() throws SQLException;
}
