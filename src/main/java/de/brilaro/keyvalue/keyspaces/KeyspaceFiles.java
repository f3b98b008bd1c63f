/*
 * Stores each value of a keyspace as its own file, pairing a DefaultKeymanager index that maps
 * keys to DATEntry records with a DefaultFileStore that holds the bytes. create must run first: it
 * claims the storage directory for this process, creates it, and builds both stores plus a
 * FlushHelper. Each MyTx holds one transaction on each store; every operation looks the key up in
 * the key transaction, whose entry carries the file id in payload0 and the size in payload1, then
 * works on the file through the data transaction. commit or rollback closes both transactions
 * once, and commit then tells the FlushHelper that data changed so it can call persistenceFlush
 * according to the configured mode.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.CorruptedException;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.UnsupportedDataAccessException;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.internal.DATEntry;
import de.brilaro.keyvalue.internal.DefaultFileStore;
import de.brilaro.keyvalue.internal.DefaultKeymanager;
import de.brilaro.keyvalue.internal.FlushHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * For the actual implementation, see {@link DefaultFileStore}
 */
public class KeyspaceFiles extends AbsKeyspace {
	/**
	 * Absolute storage paths currently owned by a live instance in this process; only the keys
	 * matter. create adds the path, while destroy and crashDown remove it.
	 */
	private static final Map<String, Void> sCheckMap = Collections.synchronizedMap(new HashMap<String, Void>());
	private DefaultKeymanager mKeymanager;

	private DefaultFileStore mDataStore;

	private File mBaseFolder;

	private boolean mDestroyed;

	private FlushHelper mFlushHelper;

	private Map<String, String> mProperties;

	@Override
	public void create(final IKeyspacePool parent, final Map<String, String> properties) throws Exception {
		super.create(parent, properties);
		mProperties = properties;

		KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(properties);
		byte adt = builder.getADTHint();
		mBaseFolder = builder.getStorageDirectory();

		// Check and insert happen under one lock, so two concurrent create calls on the same
		// directory cannot both pass.
		synchronized (sCheckMap) {
			if (sCheckMap.containsKey(mBaseFolder.getAbsolutePath())) {
				throw new IllegalStateException("you are not allowed to create another instance on " + mBaseFolder);
			}
			sCheckMap.put(mBaseFolder.getAbsolutePath(), null);
		}

		// The claim is released before throwing, so a later create on the same directory is not
		// blocked.
		if (!(Filesystem.getInstance().mkDirs(mBaseFolder))) {
			sCheckMap.remove(mBaseFolder.getAbsolutePath());
			throw new IOException("the directory is not available " + mBaseFolder);
		}

		mKeymanager = new DefaultKeymanager(mBaseFolder, adt);
		// The key manager does not flush on its own; persistence is driven by mFlushHelper through
		// persistenceFlush, using the commit mode from the properties.
		mKeymanager.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);

		DefaultFileStore.FileStoreConfiguration cfg = new DefaultFileStore.FileStoreConfiguration(mBaseFolder.getAbsolutePath());
		mDataStore = new DefaultFileStore(cfg);

		mFlushHelper = new FlushHelper(getName(), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				persistenceFlush();
				return null;
			}
		});
		mFlushHelper.setFlushMode(builder.getCommitMode());
	}

	@Override
	public IKeyspaceTransaction transactionStart() throws Exception {
		return new MyTx();
	}

	@Override
	public synchronized void destroy() throws Exception {
		// The flag makes repeated calls harmless, e.g. finalize after an explicit destroy, so
		// resources and the directory claim are released once.
		if (!mDestroyed) {
			mFlushHelper.destroy();
			mKeymanager.destroy();
			mDataStore.destroy();
			sCheckMap.remove(mBaseFolder.getAbsolutePath());
			mDestroyed = true;
		}
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	@Override
	public void persistenceFlush() throws Exception {
		mDataStore.persistenceFlush();
		mKeymanager.persistenceFlush();
	}

	@Override
	public String getName() {
		return mProperties.get("KEYSPACE_NAME");
	}

	@Override
	public synchronized void crashDown() throws Exception {
		// Unlike destroy, this runs on every call, uses crashDown on both stores and leaves the
		// flush helper untouched.
		mDestroyed = true;
		mKeymanager.crashDown();
		mDataStore.crashDown();
		sCheckMap.remove(mBaseFolder.getAbsolutePath());
	}

	/**
	 * Wraps an internal key that list hands out when the key manager's ADType is not 0; provideKey
	 * unwraps it so the key is used as-is instead of going through createKey again.
	 */
	public static final class LocalKey implements IKey, Serializable {
		private static final long serialVersionUID = -3212068701722783098L;
		private final IKey key;

		public LocalKey(final IKey key) {
			this.key = key;
		}

		@Override
		public byte[] getData() {
			return key.getData();
		}

		public IKey getKey() {
			return key;
		}
	}

	/**
	 * mComplete turns true on the first commit or rollback; any later commit or rollback throws
	 * IllegalStateException.
	 */
	private class MyTx implements IKeyspaceTransaction {
		private boolean mComplete;
		private final TransactionableMap<IKey, DATEntry> mKeyTx;
		private final DefaultFileStore.BlobStoreTransaction mDataTx;

		public MyTx() throws IOException {
			super();
			mKeyTx = mKeymanager.transactionStart();
			mDataTx = mDataStore.transactionStart();
			notifyTransactionStart(this);
		}

		@Override
		public <Type> Type read(final IKey key, final ICustomTransactionStage<IReadContext, Type> transferable) throws Exception {
			IKey mykey = provideKey(key);
			// if the key is unknown, the call returns just null
			final DATEntry entry = mKeyTx.get(mykey);
			Object returnValue = null;
			if (entry != null) {
				File file;
				try {
					// mode 1 opens the file for reading
					file = mDataTx.open(getDAddress(entry), 1);
				} catch (IOException io) {
					// On an open failure only the data transaction is rolled back before the
					// keyspace is told about the corruption; the key transaction is left open.
					mDataTx.rollback();
					notifyCorrupted(io);
					throw new CorruptedException("could not read");
				}

				try {

					// The stage receives a context backed by the opened file, and whatever it
					// returns becomes the result of read.
					returnValue = transferable.process(new IReadContext() {

						@Override
						public boolean supportsRead() {
							return true;
						}

						@Override
						public boolean supportsInputStream() {
							return true;
						}

						@Override
						public boolean supportsFile() {
							return true;
						}

						@Override
						public long getSize() throws IOException {
							return getDSize(entry);
						}

						@Override
						public void read(final long srcOffset, final ByteBuffer dst, final int dstOffset, final int length) throws IOException,
								UnsupportedDataAccessException, BufferOverflowException {

							// Each call opens and closes its own stream. dst is cleared and then
							// windowed to dstOffset..dstOffset+length, so one channel read fills
							// at most length bytes starting at srcOffset in the file; e.g.
							// dstOffset 4 and length 10 give position 4 and limit 14. A single
							// channel read may return fewer bytes.
							FileInputStream fin = new FileInputStream(file);
							try {
								FileChannel channel = fin.getChannel();
								((Buffer) dst).clear();
								((Buffer) dst).position(dstOffset);
								((Buffer) dst).limit(dstOffset + length);
								channel.read(dst, srcOffset);
							} finally {
								fin.close();
							}

						}

						@Override
						public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException {

							// The caller owns this stream and must close it.
							return new FileInputStream(file);
						}

						@Override
						public File getAsFile() throws IOException, UnsupportedDataAccessException {

							// The file is handed out until mDataTx.close runs in the finally block
							// below.
							return file;
						}
					});
					notifyTransactionRead(this, key, getDSize(entry));
				} finally {
					// Closes the same id that was opened above, since getDAddress also reads
					// payload0.
					mDataTx.close(entry.getPayload0());
				}
			}

			// null when the key is absent or when the stage itself returned null.
			return (Type) returnValue;
		}

		private long getDAddress(final DATEntry e) {
			return e.getPayload0();
		}

		private long getDSize(final DATEntry e) {
			return e.getPayload1();
		}

		private DATEntry createD(final IKey key, final long adr, final long size) {
			return mKeymanager.createEntry(key, false, adr, size);
		}

		// converts the incoming key to a private key.
		private IKey provideKey(final IKey key) {
			// The exact class comparison means a subclass of LocalKey is not unwrapped but
			// converted through createKey.
			return key.getClass() == LocalKey.class ? ((LocalKey) key).getKey() : mKeymanager.createKey(key, true);
		}

		@Override
		public void write(final IKey key, final ICustomTransactionStage<IWriteContext, Void> transferable) throws Exception {
			IKey mykey = provideKey(key);
			DATEntry entry = mKeyTx.get(mykey);
			long fid;

			long oldSize;
			// A new key gets a fresh file id; an existing key is overwritten in place under its
			// old id, and its old size is kept for the notification.
			if (entry == null) {
				fid = mDataTx.create();
				oldSize = 0;
			} else {
				fid = getDAddress(entry);
				oldSize = getDSize(entry);
			}

			File file;
			try {
				// mode 0 opens the file for writing
				file = mDataTx.open(fid, 0);
			} catch (IOException io) {
				mDataTx.rollback();
				notifyCorrupted(io);
				throw new CorruptedException("could not read");
			}
			try {

				transferable.process(new IWriteContext() {
					@Override
					public void write(final long dstOffset, final ByteBuffer src, final int srcOffset, final int length) throws IOException,
							UnsupportedDataAccessException {
						// Same windowing as in read: the length bytes from srcOffset in src are
						// written at dstOffset in the file, and "rw" mode creates the file if it
						// does not yet exist.
						RandomAccessFile fos = new RandomAccessFile(file, "rw");
						try {
							FileChannel channel = fos.getChannel();
							((Buffer) src).clear();
							((Buffer) src).position(srcOffset);
							((Buffer) src).limit(srcOffset + length);
							channel.write(src, dstOffset);
						} finally {
							fos.close();
						}
					}

					@Override
					public boolean supportsWrite() {
						return true;
					}

					// Nothing is reserved ahead; the file grows as bytes are written.
					@Override
					public void prepare(final long bytes) throws IOException {

					}

					@Override
					public boolean supportsOutputStream() {
						return true;
					}

					@Override
					public boolean supportsFile() {
						return true;
					}

					@Override
					public OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException {
						// A FileOutputStream opened without append truncates the file, so stream
						// writes replace the whole old content.
						return new FileOutputStream(file);
					}

					@Override
					public File getAsFile() throws IOException, UnsupportedDataAccessException {
						return file;
					}
				});
			} finally {
				mDataTx.close(fid);
			}
			// The recorded size comes from the file length after writing, not from the bytes
			// passed in; e.g. positioned writes of 10 bytes into an existing 100-byte file still
			// record 100.
			entry = createD(key, fid, file.length());

			mKeyTx.put(mykey, entry);
			notifyTransactionWritten(this, key, oldSize, getDSize(entry));
		}

		@Override
		public boolean exists(final IKey key) throws Exception {
			// The notification fires whether or not the key exists.
			notifyTransactionExists(this, key);
			return mKeyTx.containsKey(provideKey(key));
		}

		@Override
		public long size(final IKey key) throws Exception {
			final DATEntry entry = mKeyTx.get(provideKey(key));
			// An absent key and an empty value both yield 0.
			return entry == null ? 0 : getDSize(entry);
		}

		@Override
		public void delete(final IKey key) throws Exception {
			IKey myKey = provideKey(key);

			DATEntry entry = mKeyTx.get(myKey);
			if (entry != null) {
				mKeyTx.remove(myKey);
				mDataTx.delete(getDAddress(entry));
				notifyTransactionDeleted(this, key, getDSize(entry));
			}
		}

		@Override
		public Iterator<IKey> list() throws Throwable {

			return new Iterator<IKey>() {
				private IKey current;
				private Iterator<IKey> it = mKeyTx.keySet().iterator();

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public IKey next() {
					current = it.next();
					// With ADType 0 internal keys are returned directly; otherwise they are
					// wrapped so they can be passed back without conversion.
					return mKeymanager.getADType() == 0 ? current : new LocalKey(current);
				}

				@Override
				public void remove() {
					// Removes both the index entry and the file of the key last returned by next;
					// checked failures surface as RuntimeException.
					try {
						DATEntry entry = mKeyTx.get(current);
						mKeyTx.remove(current);
						if (entry != null) {
							mDataTx.delete(getDAddress(entry));
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
		}

		@Override
		public void clear() throws Exception {
			mKeyTx.clear();
			mDataTx.clear();
		}

		@Override
		public void rollback() throws Exception {
			if (mComplete) {
				throw new IllegalStateException("the transaction already completed.");
			}
			mKeyTx.rollbackTransaction();
			mDataTx.rollback();
			mComplete = true;

			// The transaction is already complete at this point, so listener failures are only
			// printed and never undo or fail the rollback.
			try {
				notifyTransactionRolledBack(this);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public void commit() throws Exception {
			if (mComplete) {
				throw new IllegalStateException("the transaction already completed.");
			}
			mKeyTx.commitTransaction();
			mDataTx.commit();
			mComplete = true;
			try {
				notifyTransactionCommitted(this);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Runs only after both stores committed and listeners were told; FlushHelper decides
			// from its mode when persistenceFlush runs.
			mFlushHelper.dataChanged();
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			// A transaction collected without commit or rollback throws here, after the superclass
			// finalize has already run.
			if (!mComplete) {
				throw new IllegalStateException("finalizing on illegal transaction. You have to either commit or rollback a transaction.");
			}
		}

		@Override
		public Iterator<IKey> iterator() {
			try {
				// Lets the transaction be used in a for-each loop; any Throwable from list is
				// rethrown unchecked.
				return list();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

	}
}
