/*
 * Stores fixed-size chunks, each one block of a BlockManager, and groups changes in transactions.
 * A transaction allocates from the store at once and records created and deleted addresses. commit
 * frees the deleted ones and rollback frees the created ones. Writing never changes a chunk in
 * place: it marks the old address deleted and fills a newly allocated chunk. Reads take a
 * per-address read lock that the caller releases through close, and stream access goes through a
 * chunk-sized array held per thread.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.concurrent.ReentrantReadWriteLockManager;
import de.brilaro.core.io.ByteArrayOutputStreamFixed;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.keyvalue.IPersistence;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.UnsupportedDataAccessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class ChunkStore implements IPersistence {

	private boolean mDestroyed;
	/**
	 * Per-address read locks, taken by ChunkTransaction.read and released by close(adr,
	 * IReadContext).
	 */
	private ReentrantReadWriteLockManager<Integer> mLocks = new ReentrantReadWriteLockManager<>();

	public interface XWriteContext extends IWriteContext {
		public int getNewAddress();

		public int getOldAddress();

		public int getWrittenBytes();
	}

	public BlockManager getDebugStore() {
		return mStore;
	}

	private BlockManager mStore;
	/**
	 * One scratch array per thread, created on first use at chunk size.
	 */
	private ThreadLocal<byte[]> mChunkBuffer;

	/**
	 * Each chunk is one block of chunkSizeWhenCreate bytes in a BlockManager file pair named
	 * "chunks"; expandPhysical keeps its default of false.
	 */
	public ChunkStore(File mDataFolder, int maxChunksWhenCreate, int chunkSizeWhenCreate, int howManyChunksByEnlargements) throws IOException {
		BlockManager.BlockConfiguration cfg = new BlockManager.BlockConfiguration();
		cfg.blockSize = chunkSizeWhenCreate;
		cfg.maxBlocks = maxChunksWhenCreate;
		cfg.expandBlocks = howManyChunksByEnlargements;
		mStore = new BlockManager(mDataFolder, "chunks", cfg);
		mChunkBuffer = new ThreadLocal<byte[]>();
	}

	@Override
	public boolean persistenceComplete() {
		return mStore.persistenceComplete();
	}

	@Override
	public void persistenceFlush() throws Exception {
		mStore.persistenceFlush();
	}

	private void checkThrowState() {
		if (mDestroyed) {
			throw new IllegalStateException("keymanager is already destroyed");
		}
	}

	public synchronized void setCommitMode(KeyspacePropertiesBuilder.FlushMode mode) {
		mStore.setCommitMode(mode);
	}

	public void clear() throws IOException {
		throw new NotYetImplementedException();
	}


	public ChunkTransaction transactionStart() {
		return new ChunkTransaction();
	}

	public void crashDown() throws Exception {
		mStore.crashDown();
	}

	/**
	 * Neither commit nor rollback clears the lists, and nothing forces either to be called.
	 */
	public class ChunkTransaction {
		boolean mClear;
		LinkedList<Integer> mCreate;
		LinkedList<Integer> mDelete;

		/**
		 * The allocation reaches the store immediately; only rollback gives the chunk back.
		 */
		public int create() throws IOException {
			if (mCreate == null) {
				mCreate = new LinkedList<>();
			}

			Integer i = mStore.alloc();
			mCreate.add(i);
			return i;
		}

		/**
		 * Created chunks stay allocated. BlockManager.free ignores an address that is already
		 * free, so an address listed twice is freed once.
		 */
		public void commit() throws IOException {
			if (mDelete != null) {
				for (Integer adr : mDelete) {
					mStore.free(adr);
				}
			}
		}

		public void rollback() throws IOException {
			// Locks on the store object, the same monitor as its synchronized methods.
			synchronized (ChunkStore.this) {
				if (mCreate != null) {
					for (Integer adr : mCreate) {
						mStore.free(adr);
					}
				}
			}
		}

		/**
		 * A chunk deleted in this transaction does not exist. A chunk created in this transaction
		 * counts as existing. Any other chunk must be allocated.
		 */
		public boolean exists(int adr) {
			Integer i = new Integer(adr);
			boolean result = true;
			// if tranny created it, its ok
			if (mDelete != null && mDelete.contains(i)) {
				result = false;
			} else if (mCreate == null || !mCreate.contains(i)) {
				if (!mStore.isAllocated(i)) {
					result = false;
				} else {
					// tranny did not create it, check if it was removed in tranny
					if (mDelete != null && mDelete.contains(i)) {
						result = false;
					}
				}
			}
			return result;
		}

		/**
		 * It stays in the created list, so a chunk created and deleted in one transaction is
		 * freed once, by commit or by rollback.
		 */
		public void delete(int adr) {
			if (mDelete == null) {
				mDelete = new LinkedList<>();
			}
			mDelete.add(adr);
		}

		/**
		 * The array belongs to the thread, not the transaction, so all read and output streams on
		 * one thread share it and each use overwrites the last.
		 */
		public byte[] getChunkBuffer() {
			byte[] tmp = mChunkBuffer.get();
			if (tmp == null) {
				mChunkBuffer.set(new byte[getChunkSize()]);
				tmp = mChunkBuffer.get();
			}
			return tmp;
		}

		/**
		 * Locks the address before returning. The caller must pass the context to close(adr, read)
		 * or the lock stays held. getSize reports the caller's outerSize, not a stored length.
		 */
		public IReadContext read(final int a, final int outerSize) throws IOException {
			final Integer adr = new Integer(a);
			ChunkStore.this.mLocks.lockRead(adr);
			return new IReadContext() {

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
					return false;
				}

				@Override
				public void read(long srcOffset, ByteBuffer dst, int dstOffset, int length) throws IOException, UnsupportedDataAccessException, BufferOverflowException {
					mStore.read(a, (int) srcOffset, dst, dstOffset, length);
				}

				@Override
				public long getSize() throws IOException {
					return outerSize;
				}

				@Override
				public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException {
					// Reads the whole chunk; the stream ends after outerSize bytes.
					byte[] tmp = getChunkBuffer();
					// Reads a full chunk because the array is chunk-sized; past the data file's
					// end, BlockManager.read zeroes the whole array.
					mStore.read(a, 0, tmp, 0, tmp.length);
					return new ByteArrayInputStream(tmp, 0, outerSize);
				}


				@Override
				public File getAsFile() throws IOException, UnsupportedDataAccessException {
					throw new UnsupportedDataAccessException();
				}
			};
		}

		/**
		 * A non-negative address is marked deleted and the data goes to a freshly allocated chunk,
		 * reported by getNewAddress; -1 means there is no previous chunk. No lock is taken, so
		 * close(adr, write) has nothing to release.
		 */
		public XWriteContext write(final int a) throws IOException {
			if (a > -1) {
				delete(a);
			}
			final int newAdr = create();

			return new XWriteContext() {
				private int length;

				@Override
				public boolean supportsWrite() {
					return true;
				}

				@Override
				public boolean supportsOutputStream() {
					return true;
				}

				@Override
				public boolean supportsFile() {
					return false;
				}

				@Override
				public void prepare(long bytes) throws IOException {
					// nothing to prepare, a chunk is as big as the block size in the underlying blockstore
				}

				@Override
				public void write(long dstOffset, ByteBuffer src, int srcOffset, int length) throws IOException, UnsupportedDataAccessException {
					((Buffer) src).clear();
					((Buffer) src).position(srcOffset);
					((Buffer) src).limit(srcOffset + length);
					mStore.write(newAdr, (int) dstOffset, src, srcOffset, length);
					// The furthest byte written so far is kept; two 100-byte writes at offsets 0
					// and 100 report 200.
					this.length = Math.max(this.length, (int) dstOffset + length);
				}

				@Override
				public OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException {
					byte[] tmp = getChunkBuffer();
					// The first close stores the whole chunk-sized buffer at offset 0 of the new
					// chunk, while length records only the bytes written to the stream; later
					// closes do nothing.
					return new ByteArrayOutputStreamFixed(tmp) {
						private boolean mClosed;

						@Override
						public void close() throws IOException {
							if (!mClosed) {
								mClosed = true;
								super.close();
								mStore.write(newAdr, 0, getBackedBuffer(), 0, getBackedBuffer().length);
								length = getWrittenBytes();
							}
						}
					};
				}

				@Override
				public File getAsFile() throws IOException, UnsupportedDataAccessException {
					throw new UnsupportedDataAccessException();
				}

				@Override
				public int getNewAddress() {
					return newAdr;
				}

				@Override
				public int getOldAddress() {
					return a;
				}

				@Override
				public int getWrittenBytes() {
					return length;
				}
			};
		}

		public void close(int adr, IReadContext read) throws IOException {
			ChunkStore.this.mLocks.unlockRead(adr);
		}

		public void close(int adr, XWriteContext write) throws IOException {
		}

		public void clear() throws IOException {
			throw new NotYetImplementedException();
		}


	}

	@Override
	public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(final boolean repair) {
		return GCD.submit("todo", new ProgressCallable<FutureProgress, Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return true;
			}
		});
	}

	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	@Override
	public synchronized void destroy() throws Exception {
		// The flag is set before the store is destroyed, so a failing store destroy is not
		// repeated by later calls or by finalize.
		if (!mDestroyed) {
			mDestroyed = true;
			mStore.destroy();
		}
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}


	public int getChunkSize() {
		return mStore.getBlockSize();
	}
}
