/*
 * Wraps one delegate Connection so that JDBC calls are handed to a shared JDBCExecutor instead of
 * running on the caller's thread. Statements, prepared statements and blobs are created on the
 * worker thread and returned wrapped together with the executor, and for statements with this
 * connection, so their later calls take the same route. Delegate work goes through executeSQL with
 * a Callable that captures mDelegate, while isValid and the client info methods pass a
 * JDBCFunction that receives the executor's own connection instead. The cached autocommit flag is
 * the shared state that decides when setAutoCommit, commit and rollback take or release the
 * calling thread's lock hold.
 */
package de.brilaro.core.jdbc.queue;

import de.brilaro.core.lang.NotYetImplementedException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Connection whose delegate calls run on the executor's single worker thread. Transactions map
 * onto the executor lock: switching autocommit off takes it for the calling thread, and close or
 * switching autocommit back on release it; commit and rollback keep it while autocommit is off.
 */
public class QueuedConnection implements Connection {
    /**
     * Shared executor; its lock holds are counted per calling thread, not per connection, so any
     * call through this executor from another thread waits while one thread holds an open
     * transaction.
     */
    private JDBCExecutor mExec;
    /**
     * The wrapped connection; apart from the autocommit read in the constructor, it is only
     * touched inside tasks submitted to the executor.
     */
    private Connection   mDelegate;
    /**
     * The last autocommit value this wrapper set, or read at construction; setAutoCommit compares
     * against it instead of asking the delegate, and commit and rollback use it to decide whether
     * to release a lock hold.
     */
    private boolean      mLastAutocommit;

    QueuedConnection(JDBCExecutor exec, Connection conn) throws SQLException {
        this.mExec = exec;
        this.mDelegate = conn;
        // Read directly on the caller's thread, before any executor task exists for this wrapper,
        // to seed the cached flag.
        this.mLastAutocommit = mDelegate.getAutoCommit();
    }

    private boolean virtuallyClosed;

    private void check() {
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public Statement createStatement() throws SQLException {
        check();
        // The delegate statement is created inside the worker task; any failure, including the
        // delegate's own SQLException, comes back as a new SQLException whose cause is the
        // ExecutionException from the Future.
        return mExec.executeSQL(new Callable<Statement>() {
            @Override
            public Statement call() throws Exception {
                // QueuedConnection.this is passed, so the statement wrapper is handed this wrapper
                // rather than the raw delegate.
                return new QueuedStatement(mExec, QueuedConnection.this, mDelegate.createStatement());
            }
        });
    }

    @Override
    public PreparedStatement prepareStatement(final String sql) throws SQLException {
        check();
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                // The raw prepared statement never leaves the task unwrapped; the caller only sees
                // the QueuedPreparedStatement holding the executor and this connection.
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate
                        .prepareStatement(sql));
            }
        });
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        check();
        throw new NotYetImplementedException();
    }

    @Override
    public void setAutoCommit(final boolean autoCommit) throws SQLException {
        check();

        // Nothing happens when the requested value equals the cached one, so repeated
        // setAutoCommit(false) calls do not stack extra lock holds.
        if (mLastAutocommit != autoCommit) {
            // Turning autocommit off takes the lock for the calling thread and keeps it after this
            // method returns, so other threads block on their next executor call until this thread
            // turns autocommit back on or closes.
            if (mLastAutocommit) {
                mLastAutocommit = autoCommit;
                mExec.startTransaction();
            } else {
                // Turning autocommit back on releases one hold of the calling thread; if this
                // thread holds none, endTransaction does nothing.
                mLastAutocommit = autoCommit;
                mExec.endTransaction();
            }

            // The cached flag and the lock hold are updated before this call runs, and the task
            // itself takes and drops a nested hold; with autocommit being switched off, the count
            // goes 1, 2, then back to 1.
            mExec.executeSQL(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mDelegate.setAutoCommit(autoCommit);
                    return null;
                }
            });
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        check();
        // Asks the delegate on the worker thread rather than returning mLastAutocommit.
        return mExec.executeSQL(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mDelegate.getAutoCommit();
            }
        });
    }

    @Override
    public void commit() throws SQLException {
        check();

        // The delegate commits on the worker thread, then one hold of the lock is released if
        // autocommit is on and this thread has one. With autocommit off the hold is kept, so a
        // later setAutoCommit(false) does not take the lock again.
        mExec.executeSQL(() -> { mDelegate.commit(); return null; });
        if (mLastAutocommit) mExec.endTransaction();
    }

    @Override
    public void rollback() throws SQLException {
        check();

        // Same as commit: the delegate rolls back, then the lock hold is handled as in commit.
        mExec.executeSQL(() -> { mDelegate.rollback(); return null; });
        if (mLastAutocommit) mExec.endTransaction();

    }

    @Override
    public void close() throws SQLException {
        // Releases one lock hold of the calling thread, if it has one; the delegate is not closed
        // and mLastAutocommit keeps its value, so a later setAutoCommit(true) still runs the
        // release branch, which does nothing when no hold remains.
        mExec.endTransaction();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return false;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public String getCatalog() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        check();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public void clearWarnings() throws SQLException {
        check();

        throw new NotYetImplementedException();

    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public int getHoldability() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public PreparedStatement prepareStatement(final String sql,final int resultSetType, final int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        check();
        // Same path as the one-argument prepareStatement, using the delegate's overload that takes
        // result-set type and concurrency.
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate
                        .prepareStatement(sql, resultSetType, resultSetConcurrency));
            }
        });
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public PreparedStatement prepareStatement(final String sql,final int autoGeneratedKeys) throws SQLException {
        check();
        // Like the other prepareStatement overloads, this and the two key-retrieval variants below
        // create the delegate statement on the worker and wrap it before returning.
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate.prepareStatement(sql, autoGeneratedKeys));
            }
        });
    }

    @Override
    public PreparedStatement prepareStatement(final String sql,final int[] columnIndexes) throws SQLException {
        check();
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate.prepareStatement(sql, columnIndexes));
            }
        });
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final String[] columnNames )
            throws SQLException {
        check();
        return mExec.executeSQL(new Callable<PreparedStatement>() {
            @Override
            public PreparedStatement call() throws Exception {
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate.prepareStatement(sql, columnNames));
            }
        });
    }

    @Override
    public Clob createClob() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public Blob createBlob() throws SQLException {
        check();
        // The delegate blob is created on the worker and wrapped with the executor only; this
        // connection is not passed along.
        return mExec.executeSQL(new Callable<Blob>() {
            @Override
            public Blob call() throws Exception {
                return new QueuedBlob(mExec, mDelegate.createBlob());
            }
        });
    }

    @Override
    public NClob createNClob() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public boolean isValid(final int timeout) throws SQLException {
        check();

        // Goes through the JDBCFunction form, whose input is the connection the executor was
        // constructed with, not mDelegate; any failure surfaces unchecked as SQLRuntimeException
        // instead of SQLException.
        return mExec.execute(new JDBCFunction<Connection, Boolean>() {
            @Override
            public Boolean apply(Connection value) throws Exception {
                return value.isValid(timeout);
            }
        });
    }

    @Override
    public void setClientInfo(
            final String name,final String value
    ) throws SQLClientInfoException {
        check();

        // The unchecked SQLRuntimeException path is what lets this method declare only
        // SQLClientInfoException while running a task that may throw anything.
        mExec.execute(new JDBCFunction<Connection, Void>() {
            @Override
            public Void apply(Connection c) throws Exception {
                c.setClientInfo(name,value);
                return null;
            }
        });
    }

    @Override
    public void setClientInfo(final Properties properties) throws SQLClientInfoException {
        check();

        mExec.execute(new JDBCFunction<Connection, Void>() {
            @Override
            public Void apply(Connection value) throws Exception {
                value.setClientInfo(properties);
                return null;
            }
        });

    }

    @Override
    public String getClientInfo(final String name) throws SQLException {
        check();
        // Returns the value read from the executor's connection on the worker thread.
        return mExec.execute(new JDBCFunction<Connection, String>() {
            @Override
            public String apply(Connection value) throws Exception {
                return value.getClientInfo(name);
            }
        });
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        check();
        // Same route as getClientInfo(name); the Properties object is whatever the executor's
        // connection returns.
        return mExec.execute(new JDBCFunction<Connection, Properties>() {
            @Override
            public Properties apply(Connection value) throws Exception {
                return value.getClientInfo();
            }
        });

    }

    @Override
    public Array createArrayOf(
            String typeName,
            Object[] elements
    ) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public Struct createStruct(
            String typeName,
            Object[] attributes
    ) throws SQLException {
        check();

        throw new NotYetImplementedException();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        throw new NotYetImplementedException();

    }

    @Override
    public String getSchema() throws SQLException {
        throw new NotYetImplementedException();

    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw new NotYetImplementedException();

    }

    @Override
    public void setNetworkTimeout(
            Executor executor,
            int milliseconds
    ) throws SQLException {
        throw new NotYetImplementedException();

    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new NotYetImplementedException();
    }
}
