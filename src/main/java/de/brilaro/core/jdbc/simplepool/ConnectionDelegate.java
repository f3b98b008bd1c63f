/*
 * Lends out one physical JDBC connection from ConnectionPoolSimple so that callers can use it like
 * any Connection, while close returns it to the pool instead of ending the session. Most methods
 * call check first and then pass the call on unchanged to the wrapped connection, so once the
 * delegate is closed they throw instead of reaching a connection that may already be lent to
 * another caller. The only state of its own is the virtuallyClosed flag, which goes from false to
 * true once and never back. ConnectionPoolSimple.getConnection builds a fresh delegate for every
 * loan, so over time one physical connection sits behind many delegates.
 */
package de.brilaro.core.jdbc.simplepool;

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
import java.util.concurrent.Executor;

public class ConnectionDelegate implements Connection {
	/**
	 * Set by close and never cleared; it is what makes a returned delegate unusable, because the
	 * wrapped connection itself stays open for reuse.
	 */
	private boolean virtuallyClosed;
	/**
	 * The physical connection taken from the pool's queue; the pool, not this delegate, decides
	 * when it really closes.
	 */
	private Connection conn;
	/**
	 * Needed only by close, to hand conn back through returnObject.
	 */
	private ConnectionPoolSimple pool; 
	/**
	 * Package-private, so only the pool creates delegates; each one starts open.
	 */
	ConnectionDelegate(ConnectionPoolSimple pool,Connection conn) {
		this.conn = conn;
		this.pool = pool;
	}
	/**
	 * Guard at the top of the forwarding methods; it throws an unchecked RuntimeException rather
	 * than SQLException, so callers that catch only SQLException will not catch it.
	 */
	private void check() {
		if (virtuallyClosed) {
			throw new RuntimeException("already closed");
		}
	}
	/**
	 * Forwarded as is, so a caller that unwraps to the driver's class gets the physical connection
	 * itself, which has neither the guard nor the return to the pool.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		check();
		return conn.unwrap(iface);
	}
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		check();
		return conn.isWrapperFor(iface);
	}
	@Override
	public Statement createStatement() throws SQLException {
		// Statements are created on the physical connection and are not tracked here, so closing
		// the delegate does not close them.
		check();
		return conn.createStatement();
	}
	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		check();
		return conn.prepareStatement(sql);
	}
	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		check();
		return conn.prepareCall(sql);
	}
	@Override
	public String nativeSQL(String sql) throws SQLException {
		check();
		return conn.nativeSQL(sql);
	}
	/**
	 * Settings such as auto-commit, read-only, catalog and isolation level change the physical
	 * connection and are not reset by returnObject, so they carry over to whoever borrows that
	 * connection next.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		check();
		conn.setAutoCommit(autoCommit);
	}
	@Override
	public boolean getAutoCommit() throws SQLException {
		check();
		return conn.getAutoCommit();
	}
	@Override
	public void commit() throws SQLException {
		check();
		conn.commit();
	}
	@Override
	public void rollback() throws SQLException {
		check();
		conn.rollback();
	}
	@Override
	public void close() throws SQLException {
		// hands the real connection back to the pool instead of closing it
		if (!virtuallyClosed) {
			// The flag is set before the hand-back, so a second close does nothing and this
			// delegate queues its connection at most once; returnObject only logs an SQLException,
			// so the delegate counts as closed even when the return failed.
			virtuallyClosed = true;
			pool.returnObject(conn);
		}
	}
	/**
	 * After close this returns true without asking the pooled connection.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		if (virtuallyClosed) {
			return true;
		}
		// Unlike the other forwarding methods this one skips check, so it never throws the
		// "already closed" error; while the delegate is open the answer comes from the physical
		// connection.
		return conn.isClosed();
	}
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		check();
		return conn.getMetaData();
	}
	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		check();
		conn.setReadOnly(readOnly);
	}
	@Override
	public boolean isReadOnly() throws SQLException {
		check();
		return conn.isReadOnly();
	}
	@Override
	public void setCatalog(String catalog) throws SQLException {
		check();
		conn.setCatalog(catalog);
	}
	@Override
	public String getCatalog() throws SQLException {
		check();
		return conn.getCatalog();
	}
	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		check();
		conn.setTransactionIsolation(level);
	}
	@Override
	public int getTransactionIsolation() throws SQLException {
		check();
		return conn.getTransactionIsolation();
	}
	@Override
	public SQLWarning getWarnings() throws SQLException {
		check();
		return conn.getWarnings();
	}
	@Override
	public void clearWarnings() throws SQLException {
		check();
		conn.clearWarnings();
	}
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		check();
		return conn.createStatement(resultSetType, resultSetConcurrency);
	}
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		check();
		return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}
	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		check();
		return conn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}
	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		check();
		return conn.getTypeMap();
	}
	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		check();
		conn.setTypeMap(map);
	}
	@Override
	public void setHoldability(int holdability) throws SQLException {
		check();
		conn.setHoldability(holdability);
	}
	@Override
	public int getHoldability() throws SQLException {
		check();
		return conn.getHoldability();
	}
	@Override
	public Savepoint setSavepoint() throws SQLException {
		check();
		return conn.setSavepoint();
	}
	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		check();
		return conn.setSavepoint(name);
	}
	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		check();
		conn.rollback(savepoint);
	}
	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		check();
		conn.releaseSavepoint(savepoint);
	}
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		check();
		return conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		check();
		return conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		check();
		return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		check();
		return conn.prepareStatement(sql, autoGeneratedKeys);
	}
	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		check();
		return conn.prepareStatement(sql, columnIndexes);
	}
	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		check();
		return conn.prepareStatement(sql, columnNames);
	}
	@Override
	public Clob createClob() throws SQLException {
		check();
		return conn.createClob();
	}
	@Override
	public Blob createBlob() throws SQLException {
		check();
		return conn.createBlob();
	}
	@Override
	public NClob createNClob() throws SQLException {
		check();
		return conn.createNClob();
	}
	@Override
	public SQLXML createSQLXML() throws SQLException {
		check();
		return conn.createSQLXML();
	}
	@Override
	public boolean isValid(int timeout) throws SQLException {
		// isValid runs check too, so after close it throws instead of returning false.
		check();
		return conn.isValid(timeout);
	}
	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// The signature allows only SQLClientInfoException, but the RuntimeException from check
		// still passes through because it is unchecked.
		check();
		conn.setClientInfo(name, value);
	}
	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		check();
		conn.setClientInfo(properties);
	}
	@Override
	public String getClientInfo(String name) throws SQLException {
		check();
		return conn.getClientInfo(name);
	}
	@Override
	public Properties getClientInfo() throws SQLException {
		check();
		return conn.getClientInfo();
	}
	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		check();
		return conn.createArrayOf(typeName, elements);
	}
	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		check();
		return conn.createStruct(typeName, attributes);
	}
	@Override
	public void setSchema(String schema) throws SQLException {
	}
	@Override
	public String getSchema() throws SQLException {
		return null;
	}
	@Override
	public void abort(Executor executor) throws SQLException {
	}
	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	}
	@Override
	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

}
