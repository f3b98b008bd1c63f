/*
 * Keeps fixed-size blocks, addressed by index, in a data file, and keeps a meta file with the
 * version, the block count, the free-block count and a stack of free indices from offset 12. The
 * free indices are mirrored in an in-memory TreeSet, and every change to the list compares its
 * size with the persisted count. The constructor locks and opens the files, then either builds a
 * fresh meta file or loads the existing one. alloc pops from the free stack, growing the store
 * when it is empty, and free pushes onto it. Reads and writes seek to blockSize times index plus
 * an offset in the data file.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Bits;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.keyvalue.IPersistence;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Implements a persistent block store.
 */

public class BlockManager implements Destroyable, IPersistence {

	/**
	 * Compile-time switches: the first makes the array-based read zero its target range after a
	 * short read, the second enables the argument and free-block checks in the array-based read
	 * and write.
	 */
	private static final boolean CLEAR_BUFFER_WHEN_READ_OVER_EOF = true;
	private static final boolean EXTENDED_BOUNDS_CHECK = true;

	/**
	 * expandBlocks is both the growth step of alloc and the capacity of the expand caches; with 0,
	 * an empty free list makes alloc throw from pullFreeBlock.
	 */
	public static class BlockConfiguration {
		public int maxBlocks;
		public int blockSize;
		public int expandBlocks;
		public boolean expandPhysical;

		/**
		 * Defaults: an effectively unbounded block count, 4096-byte blocks and growth by one
		 * block.
		 */
		public BlockConfiguration() {
			maxBlocks = Integer.MAX_VALUE;
			blockSize = 4096;
			expandBlocks = 1;
			expandPhysical = false;
		}

		/**
		 * Fields are read in the order write stores them, three ints then one boolean, 13 bytes in
		 * all.
		 */
		public void read(DataInput in) throws IOException {
			maxBlocks = in.readInt();
			blockSize = in.readInt();
			expandBlocks = in.readInt();
			expandPhysical = in.readBoolean();
		}

		public void write(DataOutput out) throws IOException {
			out.writeInt(maxBlocks);
			out.writeInt(blockSize);
			out.writeInt(expandBlocks);
			out.writeBoolean(expandPhysical);

		}

	}
	private static final boolean DEBUG = true;

	private boolean mDestroyed;
	private BlockConfiguration mBlockConfiguration;

	/*
	 * storage:
	 * meta:
	 * 4 bytes version
	 * 4 bytes block count
	 * 4 bytes free list length
	 * rest: free blocks
	 * data:
	 * blocks of blockSize bytes, addressed by their index
	 */

	// version
	private static final byte[] VERSION = new byte[]{0, 0, 0, 2};
	private File mFileMeta;
	private File mFileData;
	private File mFolder;


	/**
	 * Random access to the underlying data, raw point of view
	 */
	private RandomAccessFile mData;
	private FileChannel mCData;

	private long mCurrentFileSize;

	// additional sync of the data file on destroy
	private boolean mSyncFilesystem;

	private RandomAccessFile mMeta;
	// number of blocks
	private int mBlockCount;

	/**
	 * Scratch space for expand, sized by expandBlocks: one int per block in mExpandCacheI and four
	 * bytes per block in mExpandCache.
	 */
	private byte[] mExpandCache;
	private int[] mExpandCacheI;

	// the free blocks, must be always identical to the above stored free list head to persist page failures and ram crashs
	private TreeSet<Integer> mBlocksFree;
	/**
	 * Mirrors the count stored at meta offset 8.
	 */
	private int mFreeBlockCount;
	private String mName;


	/**
	 * Takes a read lock on the folder and write locks on both files before opening them; only
	 * destroy or crashDown releases them. The data file is opened with "rw", so it is created if
	 * absent.
	 */
	public BlockManager(File fileFolder, String fileName, BlockConfiguration defaultConfig) throws IOException {
		mBlockConfiguration = defaultConfig;
		mName = fileName;

		this.mFolder = fileFolder;
		this.mFileMeta = new File(fileFolder, fileName + "_bmeta.bin");
		this.mFileData = new File(fileFolder, fileName + "_bdata.bin");
		Filesystem.getInstance().lockRead(mFolder);
		Filesystem.getInstance().lockWrite(mFileMeta);
		Filesystem.getInstance().lockWrite(mFileData);

		mData = new RandomAccessFile(this.mFileData, "rw");
		// wrap it with nio
		mCData = mData.getChannel();

		mCurrentFileSize = mData.length();

		mExpandCache = new byte[mBlockConfiguration.expandBlocks * 4];
		mExpandCacheI = new int[mBlockConfiguration.expandBlocks];
		mBlocksFree = new TreeSet<>();
		// A missing meta file means a fresh store, even if a data file already exists.
		boolean needsCreate = !mFileMeta.exists();

		if (needsCreate) {
			initEmpty();
		} else {
			load();
		}

	}


	/**
	 * mBlockCount is still 0 here, so the first expand registers indices 0 to expandBlocks-1 as
	 * free and writes both counters after the version.
	 */
	private void initEmpty() throws IOException {
		mFileMeta.delete();

		mMeta = new RandomAccessFile(mFileMeta, "rw");

		mMeta.write(VERSION);
		expand(mBlockConfiguration.expandBlocks);

	}


	// executed once per manager during construction, can be cpu intensive
	private synchronized void load() throws IOException {
		mMeta = new RandomAccessFile(mFileMeta, "rw");

		byte[] version = new byte[4];

		mMeta.read(version);

		if (!Arrays.equals(version, VERSION)) {
			throw new IOException("incompatible meta data");
		}

		mBlockCount = readTotalBlocks();
		mFreeBlockCount = readTotalFreeBlocks();

		// load the free list head
		byte[] tmp = new byte[mFreeBlockCount * 4];
		// Entries are four bytes each from offset 12, so a count of 3 reads bytes 12 to 23.
		mMeta.seek(12);
		mMeta.read(tmp);
		int offset = 0;
		for (int i = 0; i < mFreeBlockCount; i++) {
			mBlocksFree.add(Bits.readInt(tmp, offset));
			offset += 4;
		}

		// Duplicate indices in the stored list collapse in the set, so such a list fails here
		// instead of loading.
		if (mFreeBlockCount != mBlocksFree.size()) {
			throw new InternalError(mFreeBlockCount + " " + mBlocksFree.size());
		}
	}

	private void writeTotalBlocks(int blockCount) throws IOException {
		mMeta.seek(4);
		mMeta.writeInt(blockCount);
	}


	private int readTotalBlocks() throws IOException {
		mMeta.seek(4);
		return mMeta.readInt();
	}

	private int readTotalFreeBlocks() throws IOException {
		mMeta.seek(8);
		return mMeta.readInt();
	}

	private void writeTotalFreeBlocks(int num) throws IOException {
		mMeta.seek(8);
		mMeta.writeInt(num);
	}


	/**
	 * Takes the last stored entry, so the list works as a stack: with 3 free entries it reads
	 * offset (3-1)*4+12 = 20, then lowers the persisted count to 2; the entry bytes stay but lie
	 * past the count.
	 */
	private int pullFreeBlock() throws IOException {
		if (mFreeBlockCount == 0) {
			throw new IllegalArgumentException("cannot pull from empty free list");
		} else {
			// get the top most element
			mMeta.seek((mFreeBlockCount - 1) * 4 + 12);
			int idx = mMeta.readInt();
			mFreeBlockCount--;
			writeTotalFreeBlocks(mFreeBlockCount);
			if (!mBlocksFree.remove(idx)) {
				throw new InternalError("loaded block not in tracking list " + idx);
			}
			if (mFreeBlockCount != mBlocksFree.size()) {
				throw new InternalError(mFreeBlockCount + " " + mBlocksFree.size());
			}
			return idx;
		}
	}

	/**
	 * Appends at offset count*4+12 before raising the count. idx must not already be free, since a
	 * duplicate leaves the set smaller than the count and raises InternalError.
	 */
	private void pushFreeBlock(int idx) throws IOException {
		mMeta.seek(mFreeBlockCount * 4 + 12);
		mMeta.writeInt(idx);
		mBlocksFree.add(idx);
		mFreeBlockCount++;
		writeTotalFreeBlocks(mFreeBlockCount);

		if (mFreeBlockCount != mBlocksFree.size()) {
			throw new InternalError(mFreeBlockCount + " " + mBlocksFree.size());
		}

	}

	/**
	 * Writes the new count first, then all entries in one write from mExpandCache; the indices
	 * must be new, as for pushFreeBlock.
	 */
	private void pushFreeBlocks(int[] indexe) throws IOException {
		writeTotalFreeBlocks(mFreeBlockCount + indexe.length);
		mMeta.seek(mFreeBlockCount * 4 + 12);
		int offset = 0;
		for (int i = 0; i < indexe.length; i++) {
			Bits.writeInt(indexe[i], mExpandCache, offset);
			mBlocksFree.add(indexe[i]);
			offset += 4;
		}
		mMeta.write(mExpandCache);
		mFreeBlockCount += indexe.length;
		if (mFreeBlockCount != mBlocksFree.size()) {
			throw new InternalError(mFreeBlockCount + " " + mBlocksFree.size());
		}

	}

	public void setCommitMode(KeyspacePropertiesBuilder.FlushMode mode) {
		checkThrowState();
		// silently not take care now
	}

	/**
	 * Closes and unlocks without the syncs done by destroy; setting the flag first makes
	 * isDestroyed report true and later destroy calls do nothing.
	 */
	public synchronized void crashDown() throws Exception {
		// brute kill the connection
		mDestroyed = true;
		mData.close();
		mMeta.close();
		Filesystem.getInstance().unlockRead(mFolder);
		Filesystem.getInstance().unlockWrite(mFileMeta);
		Filesystem.getInstance().unlockWrite(mFileData);
	}

	private void checkThrowState() {
		if (mDestroyed) {
			throw new IllegalStateException("keymanager is already destroyed");
		}
	}

	/**
	 * Enlarges the capacity by given blocks
	 *
	 * @param howManyBlocks
	 * @throws java.io.IOException
	 */
	public synchronized void expand(int howManyBlocks) throws IOException {
		// Example: with 10 blocks and maxBlocks 12, expanding by 4 fails, naming 14.
		if (mBlockCount + howManyBlocks > mBlockConfiguration.maxBlocks) {
			throw new IOException("cannot expand to " + (mBlockCount + howManyBlocks) + " chunks which is more than allowed " + mBlockConfiguration.maxBlocks);
		}


		// just update the manager
		for (int i = 0; i < howManyBlocks; i++) {
			mExpandCacheI[i] = mBlockCount++;
		}

		pushFreeBlocks(Arrays.copyOf(mExpandCacheI, howManyBlocks));
		writeTotalBlocks(mBlockCount);

		if (mBlockConfiguration.expandPhysical) {
			throw new NotYetImplementedException();
		}
	}

	/**
	 * Retrieves a new block, indices start with 0
	 *
	 * @return
	 */
	public synchronized int alloc() throws IOException {
		// After growth, the block handed out is the highest new index, because it was pushed last.
		if (mBlocksFree.size() == 0) {
			expand(mBlockConfiguration.expandBlocks);
		}
		return pullFreeBlock();
	}

	public synchronized void free(int idx) throws IOException {
		// Indices at or past the block count are rejected, and freeing a block that is already
		// free does nothing.
		if (idx >= mBlockCount) {
			throw new IllegalArgumentException("block out of bounds " + idx + " having total " + mBlockCount);
		}
		if (!mBlocksFree.contains(idx)) {
			pushFreeBlock(idx);
		}
	}

	public synchronized boolean isAllocated(Integer idx) {
		return idx >= 0 && idx < mBlockCount && !mBlocksFree.contains(idx);
	}

	public int getBlockSize() {
		return mBlockConfiguration.blockSize;
	}


	/**
	 * The long cast keeps large offsets from overflowing int: block 600000 of 4096 bytes starts at
	 * byte 2457600000.
	 */
	private long getByteOffset(int idx) {
		return (long) mBlockConfiguration.blockSize * idx;
	}

	/**
	 * Refuses writes into free blocks, so callers must alloc first. Seek and write share the file
	 * pointer of mData, which is why the method is synchronized.
	 */
	public synchronized void write(int blockIdx, int offsetInBlock, byte[] buffer, int offsetInBuffer, int length) throws IOException {
		if (EXTENDED_BOUNDS_CHECK) {
			if (blockIdx < 0 || blockIdx > mBlockCount) {
				throw new IllegalArgumentException("blockIdx is out of bounds " + blockIdx + " having max " + mBlockCount);
			}
			if (offsetInBuffer < 0 || offsetInBuffer > buffer.length) {
				throw new IllegalArgumentException("offset in buffer is out of buffer size " + offsetInBuffer + " but buffer length is " + buffer.length);
			}
			if (offsetInBuffer + length > buffer.length) {
				throw new IllegalArgumentException("offset in buffer (" + offsetInBuffer + ") and length (" + length + ") exceeds buffer size " + buffer.length);
			}

			Integer idx = blockIdx;
			if (mBlocksFree.contains(idx)) {
				throw new IllegalArgumentException("blockIdx is free " + blockIdx);
			}

			// offsetinblock is allowed to overflow to the next block
		}
		mData.seek(getByteOffset(blockIdx) + offsetInBlock);
		mData.write(buffer, offsetInBuffer, length);
	}

	/**
	 * Notice that this method may read less bytes than length! The reason is that its impossible to track the file size and
	 * to keep arbitrary access random access by checking for valid block indices.
	 * <p>
	 * In a peak image, a block may be free and allocatable but still exceed the current file size.
	 *
	 * @param blockIdx
	 * @param offsetInBlock
	 * @param buffer
	 * @param offsetInBuffer
	 * @param length
	 * @throws IOException
	 */
	public synchronized void read(int blockIdx, int offsetInBlock, byte[] buffer, int offsetInBuffer, int length) throws IOException {
		if (EXTENDED_BOUNDS_CHECK) {
			if (blockIdx < 0 || blockIdx > mBlockCount) {
				throw new IllegalArgumentException("blockIdx is out of bounds " + blockIdx + " having max " + mBlockCount);
			}
			if (offsetInBuffer < 0 || offsetInBuffer > buffer.length) {
				throw new IllegalArgumentException("offset in buffer is out of buffer size " + offsetInBuffer + " but buffer length is " + buffer.length);
			}
			if (offsetInBuffer + length > buffer.length) {
				throw new IllegalArgumentException("offset in buffer (" + offsetInBuffer + ") and length (" + length + ") exceeds buffer size " + buffer.length);
			}

			Integer idx = blockIdx;
			if (mBlocksFree.contains(idx)) {
				throw new IllegalArgumentException("blockIdx is free " + blockIdx);
			}
		}

		mData.seek(getByteOffset(blockIdx) + offsetInBlock);
		int read = mData.read(buffer, offsetInBuffer, length);

		// A short read, including -1 at end of file, zeroes the whole requested range and not only
		// the missing tail: asking for 100 bytes and getting 40 leaves all 100 as zero.
		if (CLEAR_BUFFER_WHEN_READ_OVER_EOF) {
			if (read != length) {
				int end = offsetInBuffer + length;
				for (int i = offsetInBuffer; i < end; i++) {
					buffer[i] = 0;
				}
			}
		}


	}

	/**
	 * Unlike the array variant, this takes no lock and makes no bounds or free checks. The
	 * channel's positional write leaves the file pointer used by the synchronized methods
	 * untouched. Position and limit frame the bytes from sourceOffset to sourceOffset+length.
	 */
	public void write(int blockIdx, int destOffset, ByteBuffer source, int sourceOffset, int length) throws IOException {
		((Buffer) source).clear();
		((Buffer) source).position(sourceOffset);
		((Buffer) source).limit(sourceOffset + length);
		mCData.write(source, getByteOffset(blockIdx) + destOffset);
	}

	/**
	 * Past the end of the data file this transfers fewer bytes and clears nothing, unlike the
	 * array variant.
	 */
	public void read(int blockIdx, int srcOffset, ByteBuffer destination, int destOffset, int length) throws IOException {
		((Buffer) destination).clear();
		((Buffer) destination).position(destOffset);
		((Buffer) destination).limit(destOffset + length);
		mCData.read(destination, getByteOffset(blockIdx) + srcOffset);
	}

	/// IPersistence

	@Override
	public boolean persistenceComplete() {
		// we never complain at this place
		return true;
	}

	@Override
	public synchronized void persistenceFlush() throws IOException {
		// Forces the data file, then the meta file, to the storage device.
		mData.getFD().sync();
		mMeta.getFD().sync();
	}

	@Override
	public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(final boolean repair) {
		return GCD.submit("bm_todo", new ProgressCallable<FutureProgress, Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// todo
				return true;
			}
		});
	}

	@Override
	public synchronized void destroy() throws Exception {
		// The flag is set only after flush, close and unlock succeed, so if one of them throws, a
		// later destroy runs again.
		if (!mDestroyed) {


			// expensive flush
			persistenceFlush();
			if (mSyncFilesystem) {
				mData.getFD().sync();
			}
			mData.close();
			mMeta.close();
			Filesystem.getInstance().unlockRead(mFolder);
			Filesystem.getInstance().unlockWrite(mFileMeta);
			Filesystem.getInstance().unlockWrite(mFileData);
			mDestroyed = true;
		}
	}

	/**
	 * A copy in descending index order, so callers can't change the tracked set.
	 */
	public synchronized List<Integer> getDebugFreeBlocks() {
		return new ArrayList<Integer>(mBlocksFree.descendingSet());
	}

	public synchronized List<Integer> getDebugFreeBlocksMarked() {
		return new ArrayList<>();
	}

	public synchronized int getDebugAllocatedBlocks() {
		return mBlockCount;
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}


	/**
	 * destroy is guarded by the flag, so an object already destroyed or crashed is not flushed
	 * again.
	 */
	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	private String dumpShortInfo() {
		return "blocks: " + mBlockCount + " freeBlocks: " + mBlocksFree.size();
	}

	private void log(String s) {
		System.out.println(getClass().getName() + "(" + mName + "): " + s);

	}
}
