/*
 * Stores entries as rows of one table over a single JDBC connection, and can enforce a byte quota
 * by evicting the rows that were accessed least recently. put and merge first read the old row
 * through get. They then bind each field by its type into a MERGE statement and wrap binary values
 * in counting streams, so the bytes the driver reads become the row's rowsize. The total of all
 * rowsize values is kept by the provider: writes and deletes adjust it by deltas, and a SUM query
 * recomputes it on commit, on rollback, after eviction and periodically in getSize. When a quota
 * is set, get refreshes rowlastaccess, so performGC, which deletes rows in ascending rowlastaccess
 * order, removes the rows touched longest ago. Result sets and streams handed out are tracked and
 * closed by close, which also commits a pending transaction and returns the session to its
 * provider.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.collections.Maps;
import de.brilaro.core.collections.WeakLinkedList;
import de.brilaro.core.text.UtilText;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.Transaction;
import de.brilaro.jkvc.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

public class JDBCSession implements Session {
	private static final boolean DEBUG = false;
	/**
	 * Static, so it is shared by every session in the JVM: the recount in getSize runs on the
	 * 501st call across all sessions since the last reset, not per session.
	 */
	private static final AtomicInteger selfRepairCounter = new AtomicInteger();

	/**
	 * Non-null exactly while a transaction is open; beginTransaction refuses a second one and
	 * commit or rollback set it back to null.
	 */
	private ImplTransaction tx;
	/**
	 * -1 means no schema has been fetched yet; getSchema updates it and get passes it to the
	 * provider to pick the matching table layout.
	 */
	private int currentSchemaVersion = -1;
	private boolean logGC = true;

	private Connection connection;
	private JDBCSessionProvider parent;
	private List<InputStream> toCloseIn; // note: to ensure a fast solution gc alone will not handle all things...
	/**
	 * Holds result sets returned by get that found a row, since those stay open after get returns;
	 * close closes them.
	 */
	private List<ResultSet> toCloseRS;
	/**
	 * Table name spliced into the SQL of the createPS methods below.
	 */
	private String table;

	/**
	 * 
	 * @param parent
	 * @param connection
	 * @param table
	 *            the actual table name, which must be applied explicitely to all statements
	 * @throws SQLException
	 */
	JDBCSession(JDBCSessionProvider parent, Connection connection,String table) throws SQLException {
		this.connection = connection;
		this.parent = parent;
		this.toCloseIn = new WeakLinkedList<>();
		this.toCloseRS = new WeakLinkedList<>();
		connection.setAutoCommit(true); // cleanly reset any previous modification
		this.table = table;

		// note, that we must not keep any PreparedStatement black magic, as, e.g. with h2 database,
		// the session must be the owner thread

		LoggerFactory.getLogger(getClass()).info("created a new JDBCSession: {}", this);
	}

	/**
	 * Mind, that prepared statements must be owned by its creating thread on H2.
	 * 
	 * @return
	 * @throws SQLException
	 */
	private PreparedStatement createPSDelete() throws SQLException {
		// Callers bind the lowercased id as parameter 1; deleting an absent id changes no row.
		return connection.prepareStatement("DELETE FROM " + table + " WHERE id = ?");
	}

	/**
	 * Mind, that prepared statements must be owned by its creating thread on H2.
	 * 
	 * @return
	 * @throws SQLException
	 */
	private PreparedStatement createPSQueryId() throws SQLException {
		return connection.prepareStatement("SELECT * FROM " + table + " WHERE id = ?");
	}

	/**
	 * Mind, that prepared statements must be owned by its creating thread on H2.
	 * 
	 * @return
	 * @throws SQLException
	 */
	private PreparedStatement createPSUpdateRowSize() throws SQLException {
		// Parameter order is rowsize first, then id.
		return connection.prepareStatement("UPDATE " + table + " SET rowsize = ? WHERE id = ?");
	}

	/**
	 * Mind, that prepared statements must be owned by its creating thread on H2.
	 * 
	 * @return
	 * @throws SQLException
	 */
	private PreparedStatement createPSTotalBytes() throws SQLException {
		// SUM over an empty table yields SQL NULL, which ResultSet.getLong reads as 0, so an empty
		// store reports size 0.
		return connection.prepareStatement("SELECT SUM(rowsize) AS total FROM " + table);
	}

	/**
	 * Mind, that prepared statements must be owned by its creating thread on H2.
	 * 
	 * @return
	 * @throws SQLException
	 */
	private PreparedStatement createPSUpdateLastAccess() throws SQLException {
		return connection.prepareStatement("UPDATE " + table + " SET rowlastaccess = ? WHERE id = ?");
	}

	/**
	 * Closing the statement also closes its result set under JDBC, which releases the row that get
	 * left open; null is a no-op. r must be an ImplResult.
	 */
	private static void closeResult(Result r) throws SQLException {
		if (r != null) {
			((ImplResult) r).rs.getStatement().close();
		}
	}

	@Override
	public Transaction beginTransaction() throws KVCException {
		if (tx != null) {
			throw new KVCException("another transaction is still pending");
		}
		try {
			// With auto-commit off every later statement joins the transaction until commit or
			// rollback switches it back on.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new KVCException(e);
		}
		tx = new ImplTransaction();
		return tx;
	}

	/**
	 * Asks the provider to make the table fit the given fields (get passes null) and remembers the
	 * schema version so results built afterwards use its column layout.
	 */
	private JDBCSessionProvider.VersionedSchema getSchema(List<Field> values) throws SQLException {
		JDBCSessionProvider.VersionedSchema schema = parent.ensureSchema(connection, values);
		if (schema.version != currentSchemaVersion) {
			connection.prepareStatement(schema.sqlMerge);
			currentSchemaVersion = schema.version;
		}

		return schema;
	}

	private String buildMergeCmd(Map<String, Integer> indicies, Map<String, Field> entryFields) {

		String tmpMerge = "MERGE INTO ${table} USING( VALUES ${places} ) AS vals(${cols})  ON ${table}.${id} = vals.${id}";
		tmpMerge += " WHEN MATCHED THEN UPDATE SET ${setClause}";
		tmpMerge += " WHEN NOT MATCHED THEN INSERT (${cols}) VALUES (${insertClause})";

		String cols = "";
		String places = "";
		String setClause = "";
		String insertClause = "";
		int i = 0;
		for (String name : indicies.keySet()) {
			cols += name;
			if (entryFields.containsKey(name)) {
				switch (entryFields.get(name).getType()) {
				case BYTEBUFFER:
				case OBJECT:
				case STREAM:
					places += " CAST(? AS BLOB) ";
					break;
				case BOOL:
					places += " CAST(? AS BOOLEAN) ";
					break;
				case DOUBLE:
					places += " CAST(? AS DOUBLE) ";
				case LONG:
					places += " CAST(? AS BIGINT) ";
					break;
				default:
					places += "?";
					break;
				}
			} else {
				places += "?"; // for the placeholders of the read values, which not set by this
			}

			setClause += table + "." + name + " = vals." + name;
			insertClause += "vals." + name;
			if (i < indicies.size() - 1) {
				cols += ",";
				places += ",";
				setClause += ",";
				insertClause += ",";
			}
			i++;
		}

		Map<String, String> values = Maps.mapOf("table", table, "id", "id", "cols", cols, "places", places, "setClause",
				setClause, "insertClause", insertClause);
		tmpMerge = UtilText.replaceNamedPlaceholders('$', tmpMerge, values);
		System.out.println("MERGE STMT mg: " + tmpMerge);
		return tmpMerge;
	}

	@Override
	public void merge(String id, Entry entry) throws KVCException {
		// Ids are lowercased in put, merge, get and remove, so ids that differ only in case
		// address the same row.
		id = id.toLowerCase();
		// The provider's table section spans the whole write including the quota check; tableLeave
		// runs in the finally block even when the write fails.
		parent.tableEnter();
		try {
			// A capacity of zero or less means no quota: then rowsize is neither recomputed nor
			// enforced by this merge.
			boolean hasQuota = parent.getCapacity() > 0;
			Result r = get(id);
			long oldSize = r == null ? 0L : r.getSize();
			// The row keeps the bytes of the binary fields that this merge does not replace.
			long keptSize = oldSize;
			// Subtracts the stored bytes of each binary field the merge replaces. Example: rowsize
			// 100 with blob a of 60 bytes; merging a new a gives keptSize 100 - 60 = 40.
			for (Field f : entry.getValues()) {
				if (hasQuota && r != null && (f.getType() == Type.BYTEBUFFER || f.getType() == Type.OBJECT || f.getType() == Type.STREAM)) {
					byte[] replaced = r.getBytes(f.getName());
					keptSize -= replaced == null ? 0 : replaced.length;
				}
			}
			// The old row must be closed before new statements run on this connection.
			closeResult(r);
			List<Field> entryFields = entry.getValues();

			// detect the schema and generate SQL
			JDBCSessionProvider.VersionedSchema schema = getSchema(entryFields);
			int fieldCount = entryFields.size();

			Table tab = schema.table;
			StringBuilder cols = new StringBuilder();
			StringBuilder placeholders = new StringBuilder();
			// The three reserved columns take parameters 1 to 3; entry fields follow from 4 in the
			// order of getValues, and indicies maps each column name to its parameter position.
			cols.append("id").append(',');
			cols.append("rowlastaccess").append(',');
			cols.append("rowsize").append(',');
			placeholders.append("?,");
			placeholders.append("?,");
			placeholders.append("?,");

			HashMap<String, Integer> indicies = new HashMap<>();
			indicies.put("id", 1);
			indicies.put("rowlastaccess", 2);
			indicies.put("rowsize", 3);

			TreeMap<String, Field> map = new TreeMap<>(entry.getFields());
			map.put("id", new Entry.FString("id", ""));
			map.put("rowlastaccess", new Entry.FLong("rowlastaccess", 0L));
			map.put("rowsize", new Entry.FLong("rowsize", 0L));

			for (int index = 4, i = 0; i < entryFields.size(); i++, index++) {
				Field f = entryFields.get(i);
				cols.append(f.getName()).append(',');
				placeholders.append("?,");
				indicies.put(f.getName(), index);
			}
			// Drops the trailing comma. Example: fields a and b give columns
			// "id,rowlastaccess,rowsize,a,b" with five placeholders.
			cols.deleteCharAt(cols.length() - 1);
			placeholders.deleteCharAt(placeholders.length() - 1);
			// Only the listed columns are named, so columns absent from the entry are not set by
			// this statement, unlike put, which binds them to NULL.
			String cmd = "merge INTO " + tab.name + " (" + cols + ")  VALUES (" + placeholders + ")";

			PreparedStatement customMerge = connection.prepareStatement(cmd);
			List<CountingInputStream> countingStreams = null;
			try {

			// Binary values are wrapped in counting streams; their counts are only meaningful
			// after execute has drained them.
			for (int i = 0; i < fieldCount; i++) {
				Field f = entryFields.get(i);
				String name = f.getName();

				switch (f.getType()) {
				case BYTEBUFFER: {
					LoggerFactory.getLogger(getClass()).warn("using bytebuffer is very suboptimal");
					Entry.FByteBuffer fy = (Entry.FByteBuffer) f;
					ByteBuffer bb = fy.getValue();
					// Copies the bytes between position and limit; bb.get advances the caller's
					// buffer to its limit.
					byte[] buffer = new byte[bb.limit() - bb.position()];
					bb.get(buffer);

					CountingInputStream stream = new CountingInputStream(new ByteArrayInputStream(buffer));
					if (countingStreams == null) {
						countingStreams = new ArrayList<>(1);
					}
					countingStreams.add(stream);
					customMerge.setBinaryStream(indicies.get(name), stream);
					break;
				}
				case OBJECT: {
					Entry.FObject fo = (Entry.FObject) f;
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					// Java serialization; getObject reads the value back with an
					// ObjectInputStream.
					ObjectOutputStream oous = new ObjectOutputStream(bout);
					oous.writeObject(fo.getValue());
					oous.close();
					CountingInputStream stream = new CountingInputStream(new ByteArrayInputStream(bout.toByteArray()));
					if (countingStreams == null) {
						countingStreams = new ArrayList<>(1);
					}
					countingStreams.add(stream);
					customMerge.setBinaryStream(indicies.get(name), stream);
					break;
				}
				case STREAM: {
					Entry.FStream ft = (Entry.FStream) f;
					// The caller's stream is passed through unbuffered, so it is consumed while
					// the statement executes.
					CountingInputStream stream = new CountingInputStream(ft.getValue());
					if (countingStreams == null) {
						countingStreams = new ArrayList<>(1);
					}
					countingStreams.add(stream);
					customMerge.setBinaryStream(indicies.get(name), stream);
					break;
				}
				case BOOL: {
					Entry.FBool fb = (Entry.FBool) f;
					customMerge.setBoolean(indicies.get(name), fb.getValue());
					break;
				}
				case DOUBLE: {
					Entry.FDouble fd = (Entry.FDouble) f;
					customMerge.setDouble(indicies.get(name), fd.getValue());
					break;
				}
				case LONG: {
					Entry.FLong fl = (Entry.FLong) f;
					customMerge.setLong(indicies.get(name), fl.getValue());
					break;
				}
				case STRING: {
					Entry.FString fs = (Entry.FString) f;
					customMerge.setString(indicies.get(name), fs.getValue());
					break;
				}
				default:
					// InternalError is an Error, not an Exception, so the catch blocks below do
					// not wrap it into a KVCException.
					throw new InternalError();
				}

			}
			customMerge.setString(indicies.get("id"), id);
			customMerge.setLong(indicies.get("rowlastaccess"), System.currentTimeMillis());
			// rowsize keeps the row's old value first. The byte count of merged binary fields is
			// only known after the driver has drained the counting streams during execute.
			customMerge.setLong(indicies.get("rowsize"), oldSize);

			// The driver reads the bound streams here, which fills the byte counts used below.
			customMerge.execute();
			customMerge.clearParameters();
			} finally {
				customMerge.close();
			}

			// Continuing the example: if the new a is 25 bytes, rowsize becomes 40 + 25 = 65 and
			// changed is 65 - 100 = -35.
			if (hasQuota) {
				long totalBytesWritten = 0L;
				if(countingStreams!=null){
					for (int i = 0; i < countingStreams.size(); i++) {
						totalBytesWritten += countingStreams.get(i).getByteCount();
					}
					// Only binary fields (BYTEBUFFER, OBJECT, STREAM) count towards rowsize: the kept
					// ones and the merged ones. A merge without them keeps the row's rowsize.
					PreparedStatement stmtUpdateRowSize = createPSUpdateRowSize();
					stmtUpdateRowSize.setLong(1, keptSize + totalBytesWritten);
					stmtUpdateRowSize.setString(2, id);
					stmtUpdateRowSize.execute();
				}


				// Without binary fields rowsize stays as it was, so the total does not change.
				long changed = countingStreams == null ? 0L : keptSize + totalBytesWritten - oldSize;
				// -1 means the provider does not track a total yet, so a full SUM replaces the
				// delta.
				if (parent.getTrackedSize() == -1) {
					parent.updateTrackedSize(calculateSize());
				} else {
					parent.addTrackedSize(changed);
				}

				// Example: capacity 1000 and total 1200 give 200 too many plus 300 headroom, so
				// 500 bytes are freed; Math.min caps the amount at the whole total.
				long max = parent.getCapacity();
				long currentTotal = getSize();
				if (currentTotal > max) {
					long bytesWhichAreToMuch = (currentTotal - max);
					long toFreeAtLeast = (long) (max * 0.3F);
					long free = Math.min(bytesWhichAreToMuch + toFreeAtLeast, currentTotal);
					performGC(free);
				}
			}

		} catch (KVCException e) {
			// KVCException passes through unchanged; any other exception is wrapped.
			throw e;
		} catch (Exception e) {
			throw new KVCException(e);
		} finally {
			parent.tableLeave();
		}
	}

	@Override
	public void put(String id, Entry entry) throws KVCException {
		id = id.toLowerCase();
		parent.tableEnter();
		try {
			boolean hasQuota = parent.getCapacity() > 0;
			Result r = get(id);
			long oldSize = r == null ? 0L : r.getSize();
			closeResult(r);
			List<Field> entryFields = entry.getValues();

			// detect the schema and generate SQL
			JDBCSessionProvider.VersionedSchema schema = getSchema(entryFields);
			int fieldCount = entryFields.size();

			Table table = schema.table;
			// The provider's prepared MERGE lists every table column; parameter positions come
			// from table.fields.
			PreparedStatement stmtMerge = connection.prepareStatement(schema.sqlMerge);

			List<CountingInputStream> countingStreams = null;
			try {
			for (int i = 0; i < fieldCount; i++) {
				Field f = entryFields.get(i);
				String name = f.getName();
				switch (f.getType()) {
				case BYTEBUFFER: {
					LoggerFactory.getLogger(getClass()).warn("using bytebuffer is very suboptimal");
					Entry.FByteBuffer fy = (Entry.FByteBuffer) f;
					ByteBuffer bb = fy.getValue();
					byte[] buffer = new byte[bb.limit() - bb.position()];
					bb.get(buffer);

					CountingInputStream stream = new CountingInputStream(new ByteArrayInputStream(buffer));
					if (countingStreams == null) {
						countingStreams = new ArrayList<>(1);
					}
					countingStreams.add(stream);
					stmtMerge.setBinaryStream(table.fields.get(name).index, stream);
					break;
				}
				case OBJECT: {
					Entry.FObject fo = (Entry.FObject) f;
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					ObjectOutputStream oous = new ObjectOutputStream(bout);
					oous.writeObject(fo.getValue());
					oous.close();
					CountingInputStream stream = new CountingInputStream(new ByteArrayInputStream(bout.toByteArray()));
					if (countingStreams == null) {
						countingStreams = new ArrayList<>(1);
					}
					countingStreams.add(stream);
					stmtMerge.setBinaryStream(table.fields.get(name).index, stream);
					break;
				}
				case STREAM: {
					Entry.FStream ft = (Entry.FStream) f;
					CountingInputStream stream = new CountingInputStream(ft.getValue());
					if (countingStreams == null) {
						countingStreams = new ArrayList<>(1);
					}
					countingStreams.add(stream);
					stmtMerge.setBinaryStream(table.fields.get(name).index, stream);
					break;
				}
				case BOOL: {
					Entry.FBool fb = (Entry.FBool) f;
					stmtMerge.setBoolean(table.fields.get(name).index, fb.getValue());
					break;
				}
				case DOUBLE: {
					Entry.FDouble fd = (Entry.FDouble) f;
					stmtMerge.setDouble(table.fields.get(name).index, fd.getValue());
					break;
				}
				case LONG: {
					Entry.FLong fl = (Entry.FLong) f;
					stmtMerge.setLong(table.fields.get(name).index, fl.getValue());
					break;
				}
				case STRING: {
					Entry.FString fs = (Entry.FString) f;
					stmtMerge.setString(table.fields.get(name).index, fs.getValue());
					break;
				}
				default:
					throw new InternalError();
				}

			}

			stmtMerge.setString(table.fields.get("id").index, id);
			stmtMerge.setLong(table.fields.get("rowlastaccess").index, System.currentTimeMillis()); // since this is
																									// the beginning,
																									// we do not know
																									// how long it
																									// will take
			stmtMerge.setLong(table.fields.get("rowsize").index, 0L);
			// Binds NULL to every column that is neither a name in Type.RESERVED nor present in
			// the entry, so values left from an earlier put do not survive.
			for (int i = 0; i < table.fieldList.size(); i++) {
				TableField tf = table.fieldList.get(i);
				boolean hasBeenSet = Type.RESERVED.contains(tf.name) || entry.getFields().get(tf.name) != null;
				if (!hasBeenSet) {
					stmtMerge.setNull(tf.index, tf.type);

				}
			}
			stmtMerge.execute();
			stmtMerge.clearParameters();
			} finally {
				stmtMerge.close();
			}

			long totalBytesWritten = 0L;
			// Without binary fields rowsize stays 0, the value bound before execute.
			if (countingStreams != null) {

				for (int i = 0; i < countingStreams.size(); i++) {
					totalBytesWritten += countingStreams.get(i).getByteCount();
				}

				PreparedStatement stmtUpdateRowSize = createPSUpdateRowSize();
				try {
					stmtUpdateRowSize.setLong(1, totalBytesWritten);
					stmtUpdateRowSize.setString(2, id);
					stmtUpdateRowSize.execute();
				} finally {
					stmtUpdateRowSize.close();
				}
			}

			// Example: an old row of 100 bytes replaced by one 30-byte blob gives changed = -70.
			long changed = totalBytesWritten - oldSize;
			if (parent.getTrackedSize() == -1) {
				// we start tracking
				parent.updateTrackedSize(calculateSize());
			} else {
				parent.addTrackedSize(changed);
			}
			// the update may have not increased the size but there might have been an overflow anyway
			if (hasQuota) {
				long max = parent.getCapacity();
				long currentTotal = getSize();
				if (currentTotal > max) {
					long bytesWhichAreToMuch = (currentTotal - max);
					long toFreeAtLeast = (long) (max * 0.3f);
					long free = Math.min(bytesWhichAreToMuch + toFreeAtLeast, currentTotal);
					performGC(free);
				}
			}

		} catch (KVCException e) {
			throw e;
		} catch (Exception e) {
			throw new KVCException(e);
		} finally {
			parent.tableLeave();
		}
	}

	/**
	 * Enables or disables logging of each store collection.
	 * 
	 * @param b
	 */
	public void setLogGC(boolean b) {
		logGC = b;
	}

	/**
	 * Walks rows from the oldest rowlastaccess and marks them until their rowsize sum reaches
	 * bytesToFree; the row that crosses the limit is included. Example: sizes 200, 150, 300 with
	 * 300 to free mark the first two rows (350 bytes).
	 */
	private void performGC(long bytesToFree) throws SQLException {
		if (logGC) {
			LoggerFactory.getLogger(getClass()).info("cache size exceeded - performing store collection for {} bytes",
					bytesToFree);
		}
		Statement stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery(
				"SELECT id, rowsize FROM " + parent.getTableName() + " ORDER BY rowlastaccess ASC");
		List<String> toDelete = new ArrayList<>();
		long markedForDeletion = 0L;
		try {
			while (rs.next()) {
				String id = rs.getString(1);
				long size = rs.getLong(2);
				markedForDeletion += size;
				toDelete.add(id);
				if (markedForDeletion >= bytesToFree) {
					break;
				}
			}
		} finally {
			rs.close();
			stmt.close();
		}

		// Deletion starts only after the result set and statement are closed, because remove runs
		// further statements on the same connection.
		for (String id : toDelete) {
			remove(id);
		}

		// remove has already adjusted the total by deltas; the SUM resets it to the table's actual
		// value.
		parent.updateTrackedSize(calculateSize());
	}

	@Override
	public void remove(String id) throws KVCException {
		id = id.toLowerCase();
		try {

			// get the size before deletion for incremental size tracking
			Result r = get(id);
			if (r != null) {
				long size = r.getSize();
				closeResult(r);

				PreparedStatement stmtDelete = createPSDelete();
				try {
					stmtDelete.setString(1, id);
					stmtDelete.execute();
				} finally {
					stmtDelete.close();
				}
				parent.addTrackedSize(-size);
			}

		} catch (SQLException e) {
			throw new KVCException(e);
		}
	}

	@Override
	public void removeAll() throws KVCException {

		try {
			Statement stmt = connection.createStatement();
			try {
				stmt.execute("DELETE FROM " + parent.getTableName());
			} finally {
				stmt.close();
			}

		} catch (SQLException e) {
			throw new KVCException(e);
		}
		// An empty table has a total of 0, so no SUM is needed.
		parent.updateTrackedSize(0);
	}

	/**
	 * Get may return a result, which is not closed for long. However, any custom JDBC driver may be able to handle
	 * multiple result sets at a time or may use optimistic locks anyway, so that the user can cope with it.
	 */
	@Override
	public ImplResult get(String id) throws KVCException {
		try {
			ImplResult result = null;
			parent.tableEnter();
			try {
				getSchema(null);

				if (parent.getCapacity() > 0) {
					// caution: h2 database must not manipulate another PreparedStatement while having an open
					// ResultSet in the beginning
					updateLastAccess(id.toLowerCase());
				}
				PreparedStatement stmtQueryId = createPSQueryId();
				stmtQueryId.setString(1, id.toLowerCase());
				ResultSet rs = stmtQueryId.executeQuery();
				if (rs.next()) {
					toCloseRS.add(rs);
					// The layout comes from the version recorded by getSchema(null) above.
					return new ImplResult(parent.getSchema(currentSchemaVersion).table, rs);
				}
				rs.close();

			} finally {
				parent.tableLeave();
			}

			return result;

		} catch (SQLException e) {
			throw new KVCException(e);
		}
	}

	/**
	 * Any failure, including SQLException, is rethrown as KVCException.
	 */
	private void updateLastAccess(String id) {
		try {
			PreparedStatement stmtUpdateLastAccess = createPSUpdateLastAccess();
			try {
				stmtUpdateLastAccess.setLong(1, System.currentTimeMillis());
				stmtUpdateLastAccess.setString(2, id);
				stmtUpdateLastAccess.execute();
			} finally {
				stmtUpdateLastAccess.close();
			}
		} catch (Exception e) {
			throw new KVCException(e);
		}
	}

	@Override
	public long getSize() throws KVCException {
		// do the self repairing
		if (selfRepairCounter.incrementAndGet() > 500) {
			long oldTrackedSize = parent.getTrackedSize();
			long newSize = calculateSize();
			if (oldTrackedSize != newSize) {
				LoggerFactory.getLogger(getClass()).warn("SELFREPAIR-WARNING expected {} but got {}", newSize,
						oldTrackedSize); // log this, since this should not happen
			}
			parent.updateTrackedSize(newSize);
			selfRepairCounter.set(0);
		}
		return parent.getTrackedSize();
	}

	/**
	 * Sums rowsize over the whole table; this total ignores the provider's tracked value.
	 */
	public long calculateSize() {
		try {
			PreparedStatement stmtTotalBytes = createPSTotalBytes();
			ResultSet rs = stmtTotalBytes.executeQuery();
			try {
				if (rs.next()) {
					return rs.getLong(1);
				} else {
					return 0;
				}
			} finally {
				rs.close();
				stmtTotalBytes.close();
			}
		} catch (SQLException e) {
			throw new KVCException(e);
		}
	}

	/**
	 * Commits a pending transaction, closes all tracked streams and result sets and returns this session to its
	 * provider.
	 */
	@Override
	public void close() throws KVCException {
		if (tx != null) {
			try {
				tx.commit();
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).warn("failed to commit", e);
			}
		}

		for (InputStream in : toCloseIn) {
			try {
				in.close();
			} catch (IOException e) {
				LoggerFactory.getLogger(getClass()).warn("failed to close stream", e);
			}
		}

		for (ResultSet rs : toCloseRS) {
			try {
				rs.close();
			} catch (SQLException e) {
				LoggerFactory.getLogger(getClass()).warn("failed to close resultset", e);
			}
		}
		toCloseIn.clear();
		toCloseRS.clear();

		parent.returnSession(this);
	}

	/**
	 * Closes this session and its underlying connection.
	 */
	void destroy() {
		close();
		try {
			connection.close();
		} catch (SQLException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to close connection", e);
		}
		LoggerFactory.getLogger(getClass()).info("destroyed a JDBCSession: {}", this);
	}

	@Override
	public void flush() throws KVCException {
		try {
			// workaround for h2:
			LoggerFactory.getLogger(getClass()).info("h2 hint to sync");
			// Sends the database's CHECKPOINT SYNC command; SQL errors are wrapped in
			// KVCException.
			connection.createStatement().execute("CHECKPOINT SYNC");
		} catch (SQLException e) {
			throw new KVCException(e);
		}
	}

	@Override
	public String toString() {
		return super.toString() + "(" + connection + ")";
	}

	private class ImplTransaction implements Transaction {

		@Override
		public void commit() throws KVCException {
			try {

				// Commit first, then restore auto-commit; clearing tx lets beginTransaction start
				// a new one.
				connection.commit();

				connection.setAutoCommit(true);
				tx = null;
				// Recounted because the deltas added inside the transaction may not match the
				// committed rows.
				long newSize = calculateSize();
				parent.updateTrackedSize(newSize);

			} catch (SQLException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public void rollback() throws KVCException {
			try {
				connection.rollback();
				connection.setAutoCommit(true);
				tx = null;
				// The rolled-back writes already added their deltas to the tracked total, so it is
				// recounted from the table.
				long newSize = calculateSize();
				parent.updateTrackedSize(newSize);

			} catch (SQLException e) {
				throw new KVCException(e);
			}
		}

	}

	/**
	 * Reads one row by column name: names are lowercased and resolved to positions through the
	 * table layout. An unknown name yields null, 0 or false instead of an error.
	 */
	private class ImplResult implements Result {

		private Table table;
		private ResultSet rs;

		public ImplResult(Table table, ResultSet rs) {
			this.table = table;
			this.rs = rs;
		}

		@Override
		public String getId() throws KVCException {
			try {
				// The position of "id" is looked up without lowercasing.
				return rs.getString(table.fields.get("id").index);
			} catch (SQLException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public String getString(String name) throws KVCException {
			TableField tf = table.fields.get(name.toLowerCase());
			if (tf == null) {
				return null;
			}

			try {
				return rs.getString(tf.index);
			} catch (SQLException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public int getInteger(String name) throws KVCException {
			// Narrowing cast keeps the low 32 bits, so 4294967301 (2^32 + 5) reads as 5.
			return (int) getLong(name);
		}

		@Override
		public long getLong(String name) throws KVCException {
			TableField tf = table.fields.get(name.toLowerCase());
			if (tf == null) {
				return 0;
			}

			try {
				// SQL NULL reads as 0, the same value returned for an unknown column.
				return rs.getLong(tf.index);
			} catch (SQLException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public float getFloat(String name) throws KVCException {
			return (float) getDouble(name);
		}

		@Override
		public double getDouble(String name) throws KVCException {
			TableField tf = table.fields.get(name.toLowerCase());
			if (tf == null) {
				return 0;
			}

			try {
				return rs.getDouble(tf.index);
			} catch (SQLException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public byte[] getBytes(String name) throws KVCException {
			// Locks the connection while the bytes are read.
			synchronized (connection) {
				TableField tf = table.fields.get(name.toLowerCase());
				if (tf == null) {
					return null;
				}

				try {
					return rs.getBytes(tf.index);
				} catch (SQLException e) {
					throw new KVCException(e);
				}
			}

		}

		@Override
		public boolean getBoolean(String name) throws KVCException {
			TableField tf = table.fields.get(name.toLowerCase());
			if (tf == null) {
				return false;
			}

			try {
				return rs.getBoolean(tf.index);
			} catch (SQLException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public Date getDate(String name) throws KVCException {
			// TODO get the actual native columns datetime?
			return new Date(getLong(name.toLowerCase()));
		}

		@Override
		public Object getObject(String name) throws KVCException {
			TableField tf = table.fields.get(name.toLowerCase());
			if (tf != null) {

				try {
					InputStream in = rs.getBinaryStream(tf.index);
					try {
						ObjectInputStream bin = new ObjectInputStream(in);
						try {
							return bin.readObject();
						} finally {
							bin.close();
						}

					} finally {
						in.close();
					}

				} catch (Exception e) {
					throw new KVCException(e);
				}
			}
			return null;
		}

		@Override
		public InputStream getBinaryStream(String name) throws KVCException {
			LoggerFactory.getLogger(getClass()).debug("getBinaryStream {} from {} by {}", name, Thread.currentThread(),
					connection);
			TableField tf = table.fields.get(name.toLowerCase());
			if (tf == null) {
				return null;
			}

			try {
				InputStream in = rs.getBinaryStream(tf.index);
				// The stream stays open for the caller and is registered so close releases it.
				toCloseIn.add(in);
				return in;
			} catch (SQLException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public long getSize() throws KVCException {
			try {
				// rowsize holds the byte count of the row's binary fields, as put and merge write
				// it.
				return rs.getLong(table.fields.get("rowsize").index);
			} catch (SQLException e) {
				throw new KVCException();
			}
		}

	}

}
