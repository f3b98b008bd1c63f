/*
 * Hands out pooled JDBCSession objects over one table reached through a ConnectionPool, and keeps
 * the table's column set as numbered schema versions. The first createSession opens a connection,
 * reads the table into version 1 with its MERGE statement, and seeds the tracked size. Later
 * sessions come from the free list or get a fresh connection. ensureSchema expects the caller to
 * hold the read lock from tableEnter; when fields are missing it adds the columns under the write
 * lock and publishes a new version. Sessions move between freeSessions and inUseSessions under
 * this object's monitor until close() destroys them all.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.jdbc.ConnectionPool;
import de.brilaro.core.jdbc.ConnectionPoolFactory;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.SessionProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link SessionProvider} using the JDBC.
 * 
 */
public class JDBCSessionProvider implements SessionProvider {

	/*
	* Concurrency description: normal access to the table shares the read lock, everything which alters the
	* table (e.g. adding columns) takes the write lock exclusively.
	*/
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	/**
	 * track-size is the internal managed size of the underlying table.
	 */
	private final AtomicLong trackedSize = new AtomicLong(-1L);

	/**
	 * Newest schema; volatile so the unlocked check in ensureSchema sees a version published by
	 * another thread.
	 */
	private volatile VersionedSchema lastVersion;
	private boolean closed;
	private String url;
	private String tableName;
	private long capacity;
	/**
	 * Both session lists are only touched inside synchronized(this) blocks.
	 */
	private List<JDBCSession> freeSessions;
	private List<JDBCSession> inUseSessions;
	/**
	 * Every version built so far, by number, so getSchema can resolve older versions and not only
	 * the latest.
	 */
	private final Map<Integer, VersionedSchema> versions;
	private ConnectionPool pool;

	public JDBCSessionProvider(String url, String table, String alias, long capacity) {
		this.url = url;
		tableName = table;
		this.capacity = capacity;

		this.freeSessions = new LinkedList<>();
		this.inUseSessions = new LinkedList<>();
		LoggerFactory.getLogger(getClass()).info("created instance {} for {} on {} mapped to {}", toString(), url, table, alias);
		versions = new HashMap<Integer, VersionedSchema>();

		// Only the pool is set up here; no connection is taken until the first createSession.
		pool = ConnectionPoolFactory.create(url, ConnectionPoolFactory.PoolType.SIMPLE);
	}

	private void createFirstConnection() throws SQLException {
		Connection conn = createConnection();
		updateSchema(conn);
		JDBCSession firstSession = new JDBCSession(this, conn, tableName);
		// Seeds the size counter from the table's real contents; before this it reads -1.
		trackedSize.set(firstSession.calculateSize());
		freeSessions.add(firstSession);
	}

	private Connection createConnection() throws SQLException {
		return pool.getConnection();
	}

	/**
	 * Flushes all pending information to the backend. This is an explicit call, because it commits all alive
	 * transactions into a "less" consistent state.
	 *
	 * @throws KVCException
	 *             if any error occur.
	 */

	@Override
	public void flush() throws KVCException {
		// Borrows a session for the flush and closes it in finally, even when the flush fails.
		JDBCSession session = createSession();
		try {
			session.flush();
		} finally {
			session.close();
		}
	}

	long getTrackedSize() {
		return trackedSize.get();
	}

	void updateTrackedSize(long s) {
		trackedSize.set(s);
	}

	void addTrackedSize(long s) {
		this.trackedSize.addAndGet(s);
	}

	public String getTableName() {
		return this.tableName;
	}

	long getCapacity() {
		return capacity;
	}

	void tableEnter() {
		rwLock.readLock().lock();
	}

	void tableLeave() {
		rwLock.readLock().unlock();
	}

	void tableCriticalEnter() {
		rwLock.writeLock().lock();
	}

	void tableCriticalLeave() {
		rwLock.writeLock().unlock();
	}

	VersionedSchema ensureSchema(Connection connection, List<Field> fields) throws SQLException {
		if (!isSchemaValid(fields, lastVersion)) {
			// A ReentrantReadWriteLock cannot upgrade a held read lock; requesting the write lock
			// while holding read would block forever, so the read lock is dropped first, and the
			// caller must hold it on entry.
			tableLeave(); // workaround to avoid deadlock (can't request write, have read permissions)
			tableCriticalEnter();

			try {
				// Another thread may have taken the write lock between the release and this point
				// and added the same columns, so the check is repeated.
				if (isSchemaValid(fields, lastVersion)) { // was in the meantime altered by another thread?
					return lastVersion;
				}
				LoggerFactory.getLogger(getClass()).info("adding cols...{}", this); // atomically create missing cols
				List<Field> missingFields = getMissingFields(fields, lastVersion);
				for (Field f : missingFields) {
					Table.addColumn(connection, tableName, f);
				}

				updateSchema(connection);

				return lastVersion;
			} finally {
				// Taking the read lock before releasing the write lock downgrades without a gap,
				// so the caller returns holding the read lock it entered with.
				tableEnter();
				tableCriticalLeave();
			}
		}

		return lastVersion;
	}

	private boolean isSchemaValid(List<Field> fields, VersionedSchema schema) {
		return getMissingFields(fields, schema) == null;
	}

	/**
	 * Returns null, never an empty list, when nothing is missing, which isSchemaValid relies on;
	 * names are lowercased before lookup, so a field Foo matches a table field keyed foo.
	 */
	private List<Field> getMissingFields(List<Field> fields, VersionedSchema schema) {
		List<Field> missingFields = null;
		if (fields != null) {
			for (int i = 0, s = fields.size(); i < s; i++) {
				Field f = fields.get(i);
				if (!schema.table.fields.containsKey(f.getName().toLowerCase())) {
					if (missingFields == null) {
						missingFields = new ArrayList<>();
					}
					missingFields.add(f);
				}
			}
		}
		return missingFields;
	}

	VersionedSchema getSchema(int version) {
		return versions.get(version);
	}

	private void updateSchema(Connection conn) throws SQLException {
		Table tmpTable = Table.create(conn, tableName);
		// One placeholder per entry in the table's field map: three fields give VALUES (?,?,?).
		String tmpMerge = "MERGE INTO " + tableName + " KEY(id) VALUES (?";
		for (int i = 1; i < tmpTable.fields.size(); i++) {
			tmpMerge += ",?";
		}
		tmpMerge += ")";
		System.out.println("MERGE STMT: " + tmpMerge);

		// Versions count up from 1; the new one is stored in versions before it becomes
		// lastVersion.
		int i = lastVersion == null ? 1 : lastVersion.version + 1;
		VersionedSchema newVersion = new VersionedSchema(i, tmpTable, tmpMerge);
		versions.put(i, newVersion);
		lastVersion = newVersion;
	}

	@Override
	public void close() throws KVCException {
		synchronized (this) {
			// Set first, so a createSession waiting on this monitor fails with already closed
			// instead of handing out a destroyed session.
			closed = true;
			// destroy() hands each session back through returnSession, so walk copies of the lists
			for (JDBCSession conn : new ArrayList<>(freeSessions)) {
				conn.destroy();
			}
			for (JDBCSession session : new ArrayList<>(inUseSessions)) {
				session.destroy();
			}
			freeSessions.clear();
			inUseSessions.clear();
		}
	}

	@Override
	public JDBCSession createSession() throws KVCException {
		try {
			synchronized (this) {
				if (closed)
					throw new KVCException("already closed");

				// lastVersion is null only until createFirstConnection succeeds, so this
				// first-time setup runs once.
				if (lastVersion == null) { // is there any instance yet?
					createFirstConnection();
				}
				JDBCSession sess = null;
				if (freeSessions.size() > 0) {
					sess = freeSessions.remove(0);
				} else {
					sess = new JDBCSession(this, createConnection(), tableName);
				}
				inUseSessions.add(sess);

				return sess;
			}
		} catch (SQLException e) {
			throw new KVCException(e);
		}
	}

	void returnSession(JDBCSession session) {
		synchronized (this) {
			inUseSessions.remove(session);
			freeSessions.add(session);
		}
	}

	/**
	 * Immutable pairing of a version number, the table read for it, and the MERGE statement built
	 * from that table's field count.
	 */
	static class VersionedSchema {
		final int version;
		final Table table;
		final String sqlMerge;

		public VersionedSchema(int version, Table table, String sqlStr) {
			this.version = version;
			this.table = table;
			this.sqlMerge = sqlStr;
		}
	}

}
