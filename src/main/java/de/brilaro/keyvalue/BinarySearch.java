/*
 * Reads and writes an immutable file that maps byte-array keys to data blocks and finds keys by
 * binary search over a key table at the end of the file. The static create method sorts the keys
 * and writes the header, every data block, every key followed by its packed data offset and size,
 * and then one packed key offset and length per key. After open has loaded that key table into
 * memory, the lookup methods, the iterator and the streams fetch key records through ArrayData,
 * whose buffering follows the cache strategy. The RandomAccessFile and its channel are shared by
 * all of these.
 */
package de.brilaro.keyvalue;

import de.brilaro.core.lang.Bits;
import de.brilaro.core.lang.OperationNotSupportedException;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.lang.RuntimeIOException;

import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Order: Header (version, entry count), Data, Keys (each followed by data offset and size), key table (Offset, Size)
 */
public class BinarySearch {
	/**
	 * Called once for each key by create, in sorted key order. The same RefInt is reused for every
	 * call, so each call must set it.
	 */
	public interface DataCallback {
		/**
		 * Supplies the data for a key. Only the first len bytes of the returned array are written.
		 *
		 * @param id  the key
		 * @param len receives the number of valid bytes in the returned array
		 */
		byte[] getData(byte[] id, RefInt len);
	}

	private static final boolean DEBUG = false;

	private RandomAccessFile mFile;

	private FileChannel mChannel;

	public static final byte[] VERSION = new byte[]{0, 0, 0, 1};

	private int mEntryCount;

	/**
	 * Read from the trailing key table. Each long that create wrote is seen as two ints, so index
	 * i sits at positions 2i and 2i+1.
	 */
	private IntBuffer mKeyAddressesLength; // pairs of two offset = key[i*2], length = key[i*2+1]

	private ArrayData mArrayData;

	/**
	 * The one stream object handed out under CACHE_SINGLEBUFFER. It is created on first use and
	 * returned again by later opens.
	 */
	private InputStream mSingleBuffer;

	/**
	 * Set while the single-buffer stream is open and cleared by its close, so only one such stream
	 * is open at a time.
	 */
	private boolean mSingleStreamOpen;

	/** file position right after the entry the single-buffer stream reads */
	private long mSingleEnd;

	/**
	 * File offset where the key table starts: the file length minus 8 bytes per entry.
	 */
	private int mOffsetKeyHeader;

	/**
	 * read the data with thread local caches.
	 */
	public static final int CACHE_THREADLOCAL = 0;
	/**
	 * reuse a single shared buffer
	 */
	public static final int CACHE_SINGLEBUFFER = 1;

	/**
	 * leave the job to the underlying implementation
	 */
	public static final int CACHE_NONE = 2;

	/**
	 * Both ArrayData.get and openInputstream read this on every call. A value other than the three
	 * constants makes them throw IllegalArgumentException.
	 */
	private int mCacheStrategy = CACHE_NONE;

	/**
	 * Must be called before any lookup, because it fills mEntryCount, the key table and
	 * mArrayData.
	 */
	public void open(File f) throws FileNotFoundException, IOException {
		mFile = new RandomAccessFile(f, "r");
		mChannel = mFile.getChannel();
		byte[] version = new byte[4];
		mFile.read(version);

		if (!Arrays.equals(version, VERSION)) {
			throw new IOException("incompatible version");
		}

		mEntryCount = mFile.readInt();
		// Example: a file of 48 bytes holding 2 entries has its key table at offset 48 - 16 = 32.
		mOffsetKeyHeader = (int) mFile.length() - mEntryCount * 8;
		mFile.seek(mOffsetKeyHeader);

		ByteBuffer buffer = ByteBuffer.wrap(new byte[mEntryCount * 8]);

		// The channel shares its position with mFile, so this reads from the offset just seeked
		// to.
		mChannel.read(buffer);
		buffer.rewind();
		mKeyAddressesLength = buffer.asIntBuffer();

		mArrayData = new ArrayData();
	}

	/**
	 * Takes effect on the next key read or stream open. The value is not checked here.
	 */
	public void setCacheStrategy(int cacheStrategy) {
		mCacheStrategy = cacheStrategy;
	}

	public void close() throws IOException {
		mFile.close();
		// Drops the thread-local key buffer only for the calling thread.
		mArrayData.mKeyBuffer.remove();
	}

	/**
	 * Compares bytes as signed values, so 0x80 (-128) sorts before 0x01. If one array is a prefix
	 * of the other, the shorter one sorts first: {1,2} against {1,2,3} gives 2 - 3 = -1.
	 */
	private static int compareArrays(byte[] buffer1, int length1, byte[] buffer2, int length2) {
		int i;
		int minLen = (length1 <= length2) ? length1 : length2;
		int minusValue;
		for (i = 0; i < minLen; i++) {
			minusValue = (buffer1[i] - buffer2[i]);
			if (minusValue != 0) {
				return minusValue;
			}
		}
		return length1 - length2;
	}

	/**
	 * Sorts the caller's list in place. offset tracks the absolute file position, starting after
	 * the 8-byte header. Example: keys "a" and "bc" with 3 and 2 data bytes put the data at 8 and
	 * 11. Key "a" goes at 13 with its long at 14, and "bc" goes at 22 with its long at 24. The key
	 * table follows at 32, giving 48 bytes in total.
	 */
	public static void create(DataOutput out, List<byte[]> keys, final DataCallback dataCallback) throws IOException {
		Collections.sort(keys, new Comparator<byte[]>() {

			@Override
			public int compare(byte[] object1, byte[] object2) {
				return compareArrays(object1, object1.length, object2, object2.length);
			}
		});
		int offset = 0;
		out.write(VERSION);
		offset += 4;

		out.writeInt(keys.size());
		offset += 4;

		long[] dataOffsetLengths = new long[keys.size()];
		RefInt len = new RefInt();
		for (int i = 0; i < keys.size(); i++) {
			byte[] key = keys.get(i);
			byte[] data = dataCallback.getData(key, len);
			// Only the first len bytes are used, so the callback may return a larger reusable
			// array.
			out.write(data, 0, len.get());
			dataOffsetLengths[i] = Bits.asLong(offset, len.get());
			offset += len.get();
		}

		long[] keyOffsetLengths = new long[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			byte[] key = keys.get(i);
			out.write(key);
			keyOffsetLengths[i] = Bits.asLong(offset, key.length);
			offset += key.length;
			// The packed data location follows right after the key bytes, which lets one read
			// fetch both the key and its location.
			out.writeLong(dataOffsetLengths[i]);
			offset += 8;
		}
		for (int i = 0; i < keys.size(); i++) {
			out.writeLong(keyOffsetLengths[i]);
		}


	}

	/**
	 * Yields the keys in their stored, sorted order. Each key is read from the file when next is
	 * called.
	 */
	public Iterator<byte[]> iterator() {
		return new Iterator<byte[]>() {
			int pos;
			RefInt tmp = new RefInt();
			@Override
			public boolean hasNext() {
				return pos < mEntryCount;
			}

			@Override
			public byte[] next() {
				try{
					byte[] array = mArrayData.get(pos, tmp);
					if (array.length == tmp.get()) {
						return array;
					} else {// copy only the key bytes
						byte[] newArray = new byte[tmp.get()];
						System.arraycopy(array, 0, newArray, 0, tmp.get());
						return newArray;
					}
				} catch (IOException e) {
					throw new RuntimeIOException(e);
				}finally {
					// Runs in finally, so a failed read still moves past that entry.
					pos++;
				}

			}

			@Override
			public void remove() {
				throw new OperationNotSupportedException();
			}
		};
	}

	/**
	 * Reads the record at key index idx: the key bytes plus the 8 trailing bytes of packed data
	 * location. It reports the key length through len. The returned array can be longer than the
	 * key, so callers must use len.
	 */
	private class ArrayData {
		private ByteBuffer mSingleBuffer;

		/**
		 * One growing buffer per thread. The array it returns is overwritten by the next read on
		 * the same thread.
		 */
		private ThreadLocal<ByteBuffer> mKeyBuffer = new ThreadLocal<ByteBuffer>();

		public byte[] get(int idx, RefInt len) throws IOException {
			// Record length = key length + 8 for the packed data offset and size.
			int ilen = mKeyAddressesLength.get(idx * 2+1);
			int elen = ilen+8;
			len.set(ilen);
			int keyAdr = mKeyAddressesLength.get(idx * 2);
			switch (mCacheStrategy) {
				case CACHE_THREADLOCAL: {
					ByteBuffer bb = mKeyBuffer.get();
					// The buffer is replaced only when it is too small, so its capacity only
					// grows.
					if (bb == null || bb.capacity() < elen) {
						byte[] buffer = new byte[elen];
						bb = ByteBuffer.wrap(buffer);
						mKeyBuffer.set(bb);
					}
					bb.rewind();
					bb.limit(elen);
					mChannel.read(bb, keyAdr);
					return bb.array();
				}
				case CACHE_SINGLEBUFFER: {
					// A single buffer shared by every caller and every thread. Each call
					// overwrites the array returned by the previous one.
					if (mSingleBuffer == null || mSingleBuffer.capacity() < elen) {
						mSingleBuffer = ByteBuffer.wrap(new byte[elen]);
					}
					mSingleBuffer.rewind();
					mSingleBuffer.limit(elen);
					mChannel.read(mSingleBuffer, keyAdr);
					return mSingleBuffer.array();
				}
				case CACHE_NONE: {
					byte[] buffer = new byte[elen];
					ByteBuffer bb = ByteBuffer.wrap(buffer);
					mChannel.read(bb, keyAdr);
					return buffer;
				}
				default:
					throw new IllegalArgumentException();
			}

		}
	}

	/**
	 * Returns null if the key is not present. CACHE_THREADLOCAL uses the same independent stream
	 * as CACHE_NONE.
	 */
	public InputStream openInputstream(byte[] id) throws IOException {
		InputStream is;

		switch (mCacheStrategy) {
			case CACHE_NONE:
				is = openWithCacheNone(id);
				break;
			case CACHE_SINGLEBUFFER:
				is = openWithCacheSingleBuffer(id);
				break;
			case CACHE_THREADLOCAL:
				is = openWithCacheNone(id);
				break;
			default:
				throw new IllegalArgumentException();
		}

		return is;
	}

	private InputStream openWithCacheSingleBuffer(byte[] id) throws IOException {
		// The key is searched before the open-stream check, so a missing key yields null even
		// while another stream is open.
		long offsetSize = binarySearch(mArrayData, 0, mEntryCount, id, id.length);
		if (offsetSize == -1) {
			return null;
		}

		if (mSingleStreamOpen) {
			throw new IllegalStateException("cannot open stream while another is still open");
		}
		mSingleStreamOpen = true;

		int offset = Bits.asFirstInt(offsetSize);
		int size = Bits.asSecondInt(offsetSize);
		// Moves the shared file pointer to the data start. The stream reads sequentially from
		// there up to mSingleEnd.
		mFile.seek(offset);
		mSingleEnd = offset + size;
		if (mSingleBuffer != null) {
			return mSingleBuffer;
		}
		mSingleBuffer = new InputStream() {

			@Override
			public int read() throws IOException {
				return mFile.getFilePointer() < mSingleEnd ? mFile.read() : -1;
			}

			@Override
			public int read(byte[] b) throws IOException {
				return read(b, 0, b.length);
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				long left = mSingleEnd - mFile.getFilePointer();
				// Clamps each read to the bytes left in the entry. Example: with 3 bytes left, a
				// request for 10 reads at most 3.
				return left <= 0 ? -1 : mFile.read(b, off, (int) Math.min(len, left));
			}

			@Override
			public void close() throws IOException {
				super.close();
				mSingleStreamOpen = false;
			}
		};
		return mSingleBuffer;
	}

	/**
	 * Each stream keeps its own offset and uses positional channel reads. Several such streams can
	 * therefore be open at once without moving the shared file pointer.
	 */
	private InputStream openWithCacheNone(final byte[] id) throws IOException {
		final long offsetSize = binarySearch(mArrayData, 0, mEntryCount, id, id.length);
		if (offsetSize == -1) {
			return null;
		}
		return new InputStream() {
			int offset = Bits.asFirstInt(offsetSize);
			final int size = Bits.asSecondInt(offsetSize);
			// file position right after the entry's data
			final int end = offset + size;

			@Override
			public int read() throws IOException {
				if (offset >= end) {
					return -1;
				}
				ByteBuffer tmp = ByteBuffer.allocate(1);
				mChannel.read(tmp, offset);
				tmp.rewind();
				offset += 1;
				return tmp.get() & 0xFF;
			}

			@Override
			public int read(byte[] b) throws IOException {
				if (offset >= end) {
					return -1;
				}
				ByteBuffer wrapped = ByteBuffer.wrap(b);
				// Example: data at 100 with size 10 and 6 bytes already read gives offset 106, so
				// the limit is min(4, b.length).
				wrapped.limit(Math.min(end - offset, b.length));
				int count = mChannel.read(wrapped, offset);
				// A read of 0 or -1 leaves the offset unchanged.
				if (count > 0) {
					offset += count;
				}
				return count;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (offset >= end) {
					return -1;
				}
				ByteBuffer wrapped = ByteBuffer.wrap(b);
				wrapped.position(off);
				// The limit is counted from off, so at most min(bytes left, len) bytes land in b
				// starting at off.
				wrapped.limit(off + Math.min(end - offset, len));
				int count = mChannel.read(wrapped, offset);
				if (count > 0) {
					offset += count;
				}
				return count;
			}
		};
	}

	/**
	 * Returns -1 for an unknown key; otherwise it returns the stored data size in bytes.
	 */
	public int getSize(byte[] id) throws IOException {
		long offsetSize = binarySearch(mArrayData, 0, mEntryCount, id, id.length);
		if (offsetSize == -1) {
			return -1;
		}
		return Bits.asSecondInt(offsetSize);
	}

	public boolean exists(byte[] id) throws IOException {
		return getSize(id) != -1;
	}

	/**
	 * @param id        key
	 * @param srcOffset offset within data addressed by key
	 * @param dst       buffer where to read into
	 * @param dstOffset offset within dst buffer where to put data
	 * @param length    number of bytes to read
	 * @return number of bytes read
	 * @throws IOException
	 */
	public int read(byte[] id, int srcOffset, ByteBuffer dst, int dstOffset, int length) throws IOException {
		// Unlike getSize, an unknown key is reported here as an IOException.
		long offsetSize = binarySearch(mArrayData, 0, mEntryCount, id, id.length);
		if (offsetSize == -1) {
			throw new IOException("key is unkown");
		}
		int offset = Bits.asFirstInt(offsetSize);
		int size = Bits.asSecondInt(offsetSize);
		dst.clear();
		dst.position(dstOffset);
		// Clears dst first, so its earlier position and limit are discarded. Example: size 10,
		// srcOffset 4 and length 20 allow at most 6 bytes. The result is the count from a single
		// channel read.
		dst.limit(dstOffset + Math.min(length, size - srcOffset));
		return mChannel.read(dst, srcOffset + offset);
	}

	/**
	 * Searches key indexes fromIndex to toIndex - 1 in the sorted key table. On a match it returns
	 * the packed data offset and size, read from the 8 bytes that follow the key in the record.
	 * The unsigned shift keeps the midpoint correct even if low + high exceeds the int range.
	 */
	private long binarySearch(ArrayData arrayData, int fromIndex, int toIndex, byte[] key, int lenKey) throws IOException {
		int low = fromIndex;
		int high = toIndex - 1;
		RefInt len = new RefInt();
		while (low <= high) {
			int mid = (low + high) >>> 1;
			byte[] midVal = arrayData.get(mid, len);

			if (compareArrays(midVal, len.get(), key, lenKey) < 0)
				low = mid + 1;
			else if (compareArrays(midVal, len.get(), key, lenKey) > 0)
				high = mid - 1;
			else
				return Bits.readLong(midVal, len.get()); // key found
		}
		return -1;  // key not found.
	}

}
