/*
 * Stores the values of a keyspace in a GenericBlockStore whose block size, block limit and
 * preallocation come from the keyspace properties, next to a DefaultKeymanager that maps each key
 * to a DATEntry with the block address in payload0 and the size in payload1. create must run
 * first: it claims the storage directory for this process, checks the block size and sets up both
 * stores and a FlushHelper. Each MyTx spans one transaction on both stores and is kept in
 * mDebugActiveTransactions from transactionStart until its commit or rollback. Reads and writes
 * pass the block store's own contexts straight to the caller's stage, and addresses are kept as
 * long in entries but cast to int for the block store.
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
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.internal.BlockManager;
import de.brilaro.keyvalue.internal.DATEntry;
import de.brilaro.keyvalue.internal.DefaultKeymanager;
import de.brilaro.keyvalue.internal.FlushHelper;
import de.brilaro.keyvalue.internal.GenericBlockStore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * For the actual implementation, see {@link GenericBlockStore}
 */
public class KeyspaceGenericBlocks extends AbsKeyspace {
	private static final boolean DEBUG = true;
	/**
	 * Absolute storage paths currently owned by a live instance in this process; create adds them,
	 * while destroy and crashDown remove them.
	 */
	private static final Map<String, Void> sCheckMap = Collections.synchronizedMap(new HashMap<String, Void>());
	private File mBaseFolder;
	private DefaultKeymanager mKeymanager;
	private GenericBlockStore mDataStore;
	private boolean mDestroyed;
	private FlushHelper mFlushHelper;
	private Map<String, String> mProperties;
	/**
	 * Holds each transaction from transactionStart until its commit or rollback removes it.
	 */
	private List<KeyspaceGenericBlocks.MyTx> mDebugActiveTransactions = Collections.synchronizedList(new ArrayList<KeyspaceGenericBlocks.MyTx>());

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

		if (!(Filesystem.getInstance().mkDirs(mBaseFolder))) {
			sCheckMap.remove(mBaseFolder.getAbsolutePath());
			throw new IOException("the directory is not available " + mBaseFolder);
		}

		int maxChunks = builder.getBlocksMax();
		int chunkSize = builder.getBlocksSize();
		int chunksPrealloc = builder.getBlocksPrealloc();

		// Only the block size is checked here; the claim on the directory is released before
		// throwing so a later create can retry.
		if (chunkSize <= 0) {
			sCheckMap.remove(mBaseFolder.getAbsolutePath());
			throw new IllegalArgumentException("no valid chunksize specified");
		}

		mKeymanager = new DefaultKeymanager(mBaseFolder, adt);

		// Preallocation becomes expandBlocks, block size becomes blockSize and the maximum becomes
		// maxBlocks.
		BlockManager.BlockConfiguration cfg = new BlockManager.BlockConfiguration();
		cfg.expandBlocks = chunksPrealloc;
		cfg.blockSize = chunkSize;
		cfg.maxBlocks = maxChunks;

		mDataStore = new GenericBlockStore(mBaseFolder, cfg);
		// Neither store flushes on its own; persistence runs through mFlushHelper calling
		// persistenceFlush.
		mDataStore.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
		mKeymanager.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);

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
		MyTx tx = new MyTx();
		mDebugActiveTransactions.add(tx);
		return tx;
	}

	@Override
	public synchronized void destroy() throws Exception {
		// The flag makes repeated calls, such as finalize after an explicit destroy, release the
		// stores and the directory claim once.
		if (!mDestroyed) {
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
		// Unlike destroy, this runs on every call and uses crashDown on both stores.
		mDestroyed = true;
		mKeymanager.crashDown();
		mDataStore.crashDown();
		sCheckMap.remove(mBaseFolder.getAbsolutePath());
	}

	/**
	 * Wraps an internal key that list returns when ADType is not 0; provideKey unwraps it so it is
	 * not converted again through createKey.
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
		private final GenericBlockStore.BlockTransaction mDataTx;

		public MyTx() throws IOException {
			super();
			mKeyTx = mKeymanager.transactionStart();
			mDataTx = mDataStore.transactionStart();
			notifyTransactionStart(this);
		}

		@Override
		public <Type> Type read(final IKey key, final ICustomTransactionStage<IReadContext, Type> transferable) throws Exception {
			IKey localKey = provideKey(key);
			final DATEntry entry = mKeyTx.get(localKey);
			Object returnValue = null;
			if (entry != null) {
				// The address is stored as a long in the entry but the block store takes an int.
				int adr = (int) getDAddress(entry);
				final long size = getDSize(entry);

				// The context is closed in finally even when the stage fails; only
				// CorruptedException is reported to the keyspace before being rethrown, while
				// other exceptions propagate unreported.
				GenericBlockStore.INodeReadContext read = mDataTx.read(adr);
				try {
					returnValue = transferable.process(read);
					notifyTransactionRead(this, key, size);
				} catch (CorruptedException iox) {
					notifyCorrupted(iox);
					throw iox;
				} finally {
					read.close();
				}
			}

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
			return key.getClass() == LocalKey.class ? ((LocalKey) key).getKey() : mKeymanager.createKey(key, true);
		}

		@Override
		public void write(final IKey key, final ICustomTransactionStage<IWriteContext, Void> transferable) throws Exception {
			IKey mykey = provideKey(key);
			DATEntry entry = mKeyTx.get(mykey);
			int adr;

			long oldSize;
			// A new key gets a freshly created block address; an existing key is written in place
			// under its old address, and its old size is kept for the notification.
			if (entry == null) {
				adr = mDataTx.create();
				oldSize = 0;
			} else {
				adr = (int) getDAddress(entry);
				oldSize = getDSize(entry);
			}

			final GenericBlockStore.INodeWriteContext write = mDataTx.write(adr);
			try {

				transferable.process(write);
			} catch (CorruptedException iox) {
				notifyCorrupted(iox);
				throw iox;
			} finally {
				write.close();
			}

			// The stored size is the byte count the write context reports once closed, not the
			// previous size.
			entry = createD(key, adr, write.getWrittenSize());
			mKeyTx.put(mykey, entry);
			notifyTransactionWritten(this, key, oldSize, write.getWrittenSize());
		}

		@Override
		public boolean exists(final IKey key) throws Exception {
			notifyTransactionExists(this, key);
			return mKeyTx.containsKey(provideKey(key));
		}

		@Override
		public long size(final IKey key) throws Exception {
			final DATEntry entry = mKeyTx.get(provideKey(key));
			return entry == null ? 0 : getDSize(entry);
		}

		@Override
		public void delete(final IKey key) throws Exception {
			IKey mykey = provideKey(key);

			DATEntry entry = mKeyTx.get(mykey);
			// The key entry is removed before the blocks at its address are deleted, and the
			// notification reports the size the entry held.
			if (entry != null) {

				mKeyTx.remove(mykey);
				mDataTx.delete((int) getDAddress(entry));
				long size = getDSize(entry);
				notifyTransactionDeleted(this, key, size);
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
					// wrapped for reuse without conversion.
					return mKeymanager.getADType() == 0 ? current : new LocalKey(current);
				}

				@Override
				public void remove() {
					// current stays null until next has been called at least once.
					if (current == null) {
						throw new IllegalStateException("you are before the first entry");
					}

					try {
						DATEntry entry = mKeyTx.get(current);
						mKeyTx.remove(current);
						if (entry != null) {
							mDataTx.delete((int) getDAddress(entry));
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
			// The transaction leaves the active list before listeners run, so a listener failure
			// cannot keep it listed.
			mDebugActiveTransactions.remove(this);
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
			mDebugActiveTransactions.remove(this);
			try {
				notifyTransactionCommitted(this);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Runs only after both stores committed; FlushHelper decides from its mode when
			// persistenceFlush runs.
			mFlushHelper.dataChanged();
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			// A transaction collected without commit or rollback throws here, after the superclass
			// finalize has run.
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
