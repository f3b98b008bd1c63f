/*
 * Keeps one lazily opened JDBC connection together with one JDBCExecutor and hands out
 * QueuedConnection wrappers around both. dispose queues the close on that executor.
 */
package de.brilaro.core.jdbc.queue;

import de.brilaro.core.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A pool of a single connection whose calls all run on one worker thread: every connection handed
 * out wraps the same connection and the same {@link JDBCExecutor}. The connection is opened on the
 * first getConnection.
 */
public class ConnectionPoolQueue implements ConnectionPool {
    private final String url;
    /**
     * Null before the first getConnection and after dispose; mExec is created together with it.
     */
    private Connection   mConnection;
    private JDBCExecutor mExec;

    public ConnectionPoolQueue(String url) {
        this.url = url;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public synchronized void dispose() {
        if (mConnection != null) {
            final Connection conn = mConnection;
            // Cleared first, so a later getConnection opens a fresh connection and executor
            // instead of wrapping the closed one.
            mConnection = null;
            mExec.execute(new JDBCFunction<Connection, Void>() {
                @Override
                public Void apply(Connection value) throws Exception {
                    // Ignores its argument and closes the captured connection.
                    conn.close();
                    return null;
                }
            });
        }
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        if (mConnection == null) {
            mConnection = DriverManager.getConnection(url);
            mExec = new JDBCExecutor(mConnection);
        }
        return new QueuedConnection(mExec, mConnection);
    }
}
