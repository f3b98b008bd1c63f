/*
 * Stores and reads field maps per string id in a DiskLruCacheWDY, keying each entry by
 * UtilHash.getMD5 of the id instead of the raw id. merge writes all fields of an entry through one
 * cache editor and then commits it, or aborts it on failure; put removes the old entry first. get
 * wraps a cache snapshot in an ImplResult and records the snapshot in openSnapshots. close()
 * closes every recorded snapshot and hands the session back to its provider for reuse, so results
 * must be read before the session is closed. Transactions only log.
 */
package de.brilaro.jkvc.disklru2;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.Transaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class DiskSession implements Session {

	/**
	 * Provider that close() hands this session back to; it may give the same instance out again.
	 */
	private DiskSessionProvider parent;
	private DiskLruCacheWDY diskCache;
	/**
	 * Snapshots opened by get() and still read by the returned results; every access synchronizes
	 * on the list itself.
	 */
	private List<DiskLruCacheWDY.Snapshot> openSnapshots;

	public DiskSession(DiskSessionProvider parent, DiskLruCacheWDY diskCache) {
		this.parent = parent;
		this.diskCache = diskCache;
		this.openSnapshots = new LinkedList<>();
	}

	@Override
	public Transaction beginTransaction() throws KVCException {
		// TODO implement a correct transaction handling
		return new NoOpTransaction();
	}

	@Override
	public void put(String id, Entry entry) throws KVCException {
		// Removing first makes put a full replace, since merge only writes the fields present in
		// entry.
		remove(id);
		merge(id, entry);
	}

	@Override
	public void merge(String id, Entry entry) throws KVCException {
		try {
			String key = hashEntryKey(id);
			// edit returns null when the key cannot be edited now; the merge is then dropped with
			// a warning and no exception.
			DiskLruCacheWDY.Editor editor = diskCache.edit(key);
			if (editor != null) {
				try {
					// Every field is written under its own name into the same editor; nothing is
					// committed until the loop has finished.
					for (Map.Entry<String, Field> ment : entry.getFields().entrySet()) {
						switch (ment.getValue().getType()) {
							case BYTEBUFFER:
								throw new NotYetImplementedException();
							case BOOL:
								editor.set(ment.getKey(), ((Entry.FBool) ment.getValue()).getValue());
								break;
							case DOUBLE:
								editor.set(ment.getKey(), ((Entry.FDouble) ment.getValue()).getValue());
								break;
							case LONG:
								editor.set(ment.getKey(), ((Entry.FLong) ment.getValue()).getValue());
								break;
							// Serializes the object with Java serialization into a memory buffer,
							// then copies the bytes into a stream named after the field; getObject
							// reads them back with ObjectInputStream.
							case OBJECT: { // it is not nice but efficient
								ByteArrayOutputStream bout = new ByteArrayOutputStream();
								ObjectOutputStream objout = new ObjectOutputStream(bout);
								Object fObject = ((Entry.FObject) ment.getValue()).getValue();
								// A null value only logs and leaves the switch; this field is
								// skipped, and the remaining fields are still written and
								// committed.
								if (fObject == null) {
									// If the user want save a null object the framework will not save the object
									LoggerFactory.getLogger(getClass()).error("It is not possible add null objects in the session");
									break;
								}
								objout.writeObject(fObject);
								objout.close();

								OutputStream out = editor.newOutputStream(ment.getKey());
								try {
									// Reads only the first getSize() bytes of the backing buffer,
									// which hold the serialized object.
									InputStream in = new ByteArrayInputStream(bout.getBackingBuffer(), 0, bout.getSize());
									UtilIO.transfer(in, out);
								} finally {
									out.close();
								}
								break;
							}
							case STRING:
								editor.set(ment.getKey(), ((Entry.FString) ment.getValue()).getValue());
								break;
							case STREAM: {
								// The caller's stream is copied fully into the field; out is
								// closed even when the transfer fails, before the abort below
								// runs.
								OutputStream out = editor.newOutputStream(ment.getKey());
								try {
									InputStream in = ((Entry.FStream) ment.getValue()).getValue();
									UtilIO.transfer(in, out);
								} finally {
									out.close();
								}
								break;
							}
							default:
								break;
						}
					}

					editor.commit();
				} catch (Exception e) {
					// Any failure, including runtime exceptions from the casts above, discards the
					// partial edit before the exception is rethrown and wrapped as KVCException.
					editor.abort(); //TODO maybe it should be enough to throw an exception and let the callers try-finally (which must be the case) call abort?? verify edit behaviour
					throw e;
				}
			} else {
				LoggerFactory.getLogger(getClass()).warn("{} is already pending for change, ignoring this merge", id);
			}
		} catch (Exception e) {
			throw new KVCException(e);
		}
	}

	@Override
	public void remove(String id) throws KVCException {
		try {
			String key = hashEntryKey(id);
			// Removes by the hashed key, the same derivation used by merge and get.
			diskCache.remove(key);
		} catch (Exception e) {
			throw new KVCException(e);
		}
	}

	@Override
	public void removeAll() throws KVCException {
		try {
			diskCache.removeAll();
		} catch (IOException e) {
			throw new KVCException(e);
		}
	}

	@Override
	public Result get(String id) throws KVCException {
		try {
			String key = hashEntryKey(id);
			DiskLruCacheWDY.Snapshot data = diskCache.get(key);
			Result result = null;
			if (data == null) {
				result = null;
			} else {
				// must be closed later when returning session:
				synchronized (openSnapshots) {
					openSnapshots.add(data);
				}
				result = new ImplResult(data);
			}
			return result;
		} catch (Exception e) {
			throw new KVCException(e);
		}
	}

	@Override
	public void close() throws KVCException {
		// A failing close is logged and skipped so the others still get closed; clearing the list
		// afterwards lets a reused session start empty.
		synchronized (openSnapshots) {
			for (DiskLruCacheWDY.Snapshot in : this.openSnapshots) {
				try {
					in.close();
				} catch (Exception e) {
					LoggerFactory.getLogger(getClass()).warn("could not close by close", e);
				}
			}
			this.openSnapshots.clear();
		}
		// After this call the provider may hand this same object to another caller.
		parent.returnSession(this);
	}

	@Override
	public void flush() throws KVCException {
		try {
			diskCache.flush();
		} catch (IOException e) {
			throw new KVCException(e);
		}
	}

	@Override
	public long getSize() throws KVCException {
		return diskCache.size();
	}

	/**
	 * Every public method maps the id through this, so the cache never sees the raw id.
	 */
	private String hashEntryKey(String key) {
		return UtilHash.getMD5(key);
	}

	/**
	 * Each getter lowercases the field name before looking it up in the snapshot, so lookups
	 * ignore the case the caller uses.
	 */
	private class ImplResult implements Result {
		private DiskLruCacheWDY.Snapshot snapshot;

		ImplResult(DiskLruCacheWDY.Snapshot snapshot) throws IOException {
			this.snapshot = snapshot;
		}

		@Override
		public String getId() throws KVCException {
			throw new NotYetImplementedException(); // TODO not yet implemented
		}

		@Override
		public String getString(String name) throws KVCException {
			try {
				String s = name.toLowerCase();
				return this.snapshot.getString(s);
			} catch (IOException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public int getInteger(String name) throws KVCException {
			try {
				String s = name.toLowerCase();
				// The cast keeps only the low 32 bits: a stored 4294967301 (2^32 + 5) comes back
				// as 5.
				return (int) snapshot.getLong(s);
			} catch (IOException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public long getLong(String name) throws KVCException {
			try {
				String s = name.toLowerCase();
				return snapshot.getLong(s);
			} catch (IOException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public float getFloat(String name) throws KVCException {
			try {
				String s = name.toLowerCase();
				// Narrowed from double, so precision beyond float is lost.
				return (float) snapshot.getDouble(s);
			} catch (IOException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public double getDouble(String name) throws KVCException {
			try {
				String s = name.toLowerCase();
				return snapshot.getDouble(s);
			} catch (IOException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public byte[] getBytes(String name) throws KVCException {
			String s = name.toLowerCase();
			try {
				s = s.toLowerCase();
				InputStream in = snapshot.getInputStream(s);
				byte[] bs;
				// A missing field yields null instead of an exception; otherwise the stream is
				// drained into a new array and closed.
				if (in == null) {
					bs = null;
				} else {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try {
						UtilIO.transfer(in, out);
					} finally {
						in.close();
					}

					bs = out.toByteArray();
				}
				return bs;
			} catch (Exception e) {
				throw new KVCException(e);
			}
		}

		@Override
		public boolean getBoolean(String name) throws KVCException {
			try {
				String s = name.toLowerCase();
				return snapshot.getBoolean(s);
			} catch (IOException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public Date getDate(String name) throws KVCException {
			try {
				String s = name.toLowerCase();
				// Treats the stored long as milliseconds since the epoch, as Date(long) does.
				return new Date(snapshot.getLong(s));
			} catch (IOException e) {
				throw new KVCException(e);
			}
		}

		@Override
		public Object getObject(String name) throws KVCException {
			try {
				Object o;
				String s = name.toLowerCase();
				// Reverses the OBJECT case of merge; class-not-found and stream errors are wrapped
				// as KVCException.
				InputStream in = snapshot.getInputStream(s);
				if (in == null) {
					o = null;
				} else {
					try {
						ObjectInputStream objin = new ObjectInputStream(in);
						o = objin.readObject();
					} finally {
						in.close();
					}
				}
				return o;
			} catch (Exception e) {
				throw new KVCException(e);
			}
		}

		@Override
		public InputStream getBinaryStream(String name) throws KVCException {
			String s = name.toLowerCase();
			// Returns the snapshot's stream unread; it is backed by a snapshot that close()
			// closes, so it must be consumed before the session closes.
			InputStream in = snapshot.getInputStream(s);
			if (in == null) {
				in = null;
			}

			return in;
		}

		@Override
		public long getSize() throws KVCException {
			return snapshot.getSize();
		}
	}

	/**
	 * commit and rollback only log; merge has already committed each editor by then, so neither
	 * call changes stored data.
	 */
	private static class NoOpTransaction implements Transaction {

		NoOpTransaction() {
		}

		@Override
		public void commit() throws KVCException {
			LoggerFactory.getLogger(getClass()).info("transaction not supported");
		}

		@Override
		public void rollback() throws KVCException {
			LoggerFactory.getLogger(getClass()).info("transaction not supported");
		}

	}
}
