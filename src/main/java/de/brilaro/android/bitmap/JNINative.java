/*
 * Wraps native memory and file routines from the Graphics library: allocating, freeing and copying
 * direct ByteBuffers, and mapping files into memory. malloc and free keep a running byte total
 * under the class lock and fall back when the library did not load. DirectBuffer and
 * MemoryMappedBuffer each own one buffer and release it once through destroy, which finalize also
 * calls. MemoryMappedBuffer can also run a background thread that repeats madvise on its mapping
 * until destroyed.
 */
package de.brilaro.android.bitmap;

import de.brilaro.core.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class JNINative {

    private static final boolean DEBUG = true;

    /**
     * Bytes requested through malloc minus capacities passed to free; changed only inside the
     * synchronized log methods.
     */
    private static long sAllocatedBytes = 0;
    public static final int MADV_NORMAL = 0; /* normal readahead */
    public static final int MADV_RANDOM = 1; /* random page order */
    public static final int MADV_SEQUENTIAL = 2; /* sequential page order */
    public static final int MADV_WILLNEED = 3; /* will need these pages */
    public static final int MADV_DONTNEED = 4; /* don't need these pages */

	public static void copy(final ByteBuffer src, final ByteBuffer dst) {
		copyDirectByteBuffer(src, dst);
	}

	public static ByteBuffer malloc(final long size) {
		logMalloc(size);
		// Without the native library the buffer comes from ByteBuffer.allocateDirect instead, and
		// the size is still added to the total.
		return LIB_AVAIL ? mallocBB(size) : ByteBuffer.allocateDirect((int) size);
	}

	public static void free(final ByteBuffer buffer) {
		// The capacity is subtracted even when the library is missing and nothing is released
		// here, keeping the total paired with malloc.
		logFree(buffer.capacity());
		if (LIB_AVAIL)
			freeBB(buffer);
		else
			System.err.println("cannot deallocate native buffer, lib not available");
	}

	/**
	 * Filled by this class's own static block, separately from GraphicOperations; false sends
	 * malloc and free down their fallback paths.
	 */
	static final boolean LIB_AVAIL;

	static {
		boolean wwroks;
		try {
			System.loadLibrary("Graphics");
			wwroks = true;
		} catch (Throwable e) {
			wwroks = false;
			e.printStackTrace();
			System.err.println("WARNING: UtilsNative is in emulation mode, no native library available");
		}
		LIB_AVAIL = wwroks;
	}

	private synchronized static void logMalloc(final long size) {
		JNINative.sAllocatedBytes += size;
		Log.d(JNINative.class, "UtilsNative malloc " + size + " bytes (" + (size / 1024f / 1024f) + " MB)");
		Log.d(JNINative.class, "UtilsNative total " + (sAllocatedBytes / 1024f / 1024f) + " MB)");
	}

	private synchronized static void logFree(final long size) {
		JNINative.sAllocatedBytes -= size;
		Log.d(JNINative.class, "UtilsNative freed " + size + " bytes (" + (size / 1024f / 1024f) + " MB)");
		Log.d(JNINative.class, "UtilsNative total " + (sAllocatedBytes / 1024f / 1024f) + " MB)");
	}

	public static void copyIntArrayToByteBuffer(final int[] src, final ByteBuffer dst) {
		copyToByteBuffer(src, dst);
	}

	public static void copyByteBufferToIntArray(final ByteBuffer src, final int[] dst) {
		copyToInt(src, dst);
	}

	private native static void freeBB(ByteBuffer buffer);

	private native static ByteBuffer mallocBB(long size);

	private native static void copyDirectByteBuffer(ByteBuffer src, ByteBuffer dst);

	public native static void copyDirectByteBuffer2(ByteBuffer src, int srcPosition, ByteBuffer dst, int dstPos, int nbr);

	public native static void copyDirectByteBuffer3(ByteBuffer src, int srcPosition, byte[] dst, int dstPos, int nbr);

	public native static void copyArrayToByteBuffer(byte[] src, int srcPosition, ByteBuffer dst, int dstPos, int nbr);

	public native static void sigsegv(final int[] buffer, final int limit);

	public native static void readTestBB(final ByteBuffer buffer, final long size);

	private native static void copyToInt(final ByteBuffer buffer, final int[] dst);

	private native static void copyToByteBuffer(int[] src, final ByteBuffer bb);

	/**
	 * Owns one direct buffer, allocated through malloc or wrapped, and hands it to free at most
	 * once when destroyable.
	 */
	public static class DirectBuffer implements BitmapNative.ManagedByteBuffer {

		private boolean mDestroyed;
		private final ByteBuffer mBuffer;
		private boolean mDestroyable = true;

		public DirectBuffer(final long size) {
			mBuffer = JNINative.malloc(size);
		}

		/**
		 * Accepts only direct buffers and keeps the destroyable default of true, so destroy passes
		 * the buffer to JNINative.free.
		 */
		public DirectBuffer(final ByteBuffer bb) {
			if (!bb.isDirect()) {
				throw new IllegalArgumentException("Definitly a Java allocated buffer. Only use with Buffers allocated by JNI NewDirectByteBuffer"
						+ " in conjunction with 'malloc'");
			}
			mBuffer = bb;
		}

		/**
		 * With destructable false, destroy only marks the object destroyed and leaves the memory
		 * alone; no direct-buffer check is made here.
		 */
		public DirectBuffer(final ByteBuffer bb, boolean destructable) {
			mDestroyable = destructable;
			mBuffer = bb;
		}

		public ByteBuffer getByteBuffer() {
			return mBuffer;
		}

		/**
		 * A second call, including the one from finalize, returns at once because mDestroyed is
		 * already set.
		 */
		public synchronized void destroy() throws IOException {
			if (mDestroyed) {
				return;
			}
			if (mDestroyable) {
				JNINative.free(mBuffer);
			}

			mDestroyed = true;
		}

		public boolean isDestroyed() {
			return mDestroyed;
		}

		@Override
		protected void finalize() throws Throwable {
			destroy();
			super.finalize();
		}
	}

	public static class MemoryMappedBuffer implements BitmapNative.ManagedByteBuffer {

		private boolean mAdviseInterval;
		private Thread mAdivseIntervalThread;
		private boolean mDestroyed;
		private final int mLen;
		private final int mFd;
		private final int mMap;
		private ByteBuffer mBuffer;

		/**
		 * Maps the whole existing file and exposes it from offset onward: a 1000-byte file with
		 * offset 100 gives a 900-byte buffer starting 100 bytes into the mapping.
		 */
		private MemoryMappedBuffer(final String file, int offset) throws IOException {
			final File f = new File(file);
			if (!f.exists()) {
				throw new RuntimeException("cannot mmap the non-existing file in this mode " + f);
			}
			mLen = (int) f.length();
			mFd = open(file);
			mMap = mmap(mFd, mLen);
			mBuffer = JNINative.getByteBuffer(mMap + offset, mLen - offset);
		}

		/**
		 * Maps size bytes without checking that the file exists; the buffer again covers size
		 * minus offset bytes.
		 */
		private MemoryMappedBuffer(final String file, int offset, int size) throws IOException {
			mLen = size;
			mFd = open(file);
			mMap = mmap(mFd, mLen);
			mBuffer = JNINative.getByteBuffer(mMap + offset, mLen - offset);
		}

		public static MemoryMappedBuffer mapFile(final String file, int offset) throws IOException {

			return new MemoryMappedBuffer(file, offset);
		}

		/**
		 * Creates the file and memory maps it
		 */
		public static MemoryMappedBuffer mapCreateFile(final String file, int offset, int size) throws IOException {

			return new MemoryMappedBuffer(file, offset, size);
		}

		/**
		 * Starts one thread that calls madvise on the whole mapping and then sleeps intervalMS,
		 * repeating until destroy clears the flag or a call throws; starting again while the flag
		 * is set throws.
		 */
		public synchronized void adviseInInterval(final int MADV, final long intervalMS) {
			if (mAdviseInterval) {
				throw new RuntimeException("already advising in interval");
			}
			mAdviseInterval = true;
			mAdivseIntervalThread = new Thread("advisehack") {
				@Override
				public void run() {
					while (mAdviseInterval) {

						try {
							madvise(mMap, mLen, MADV);
							Thread.sleep(intervalMS);
						} catch (Exception e) {
							e.printStackTrace();
							mAdviseInterval = false;
						}
						if (DEBUG)
							Log.w(getClass(), "telling kernel MADV");
					}
				}
			};
			mAdivseIntervalThread.start();
		}

		/**
		 * Stops and joins the advise thread before unmapping, so madvise does not run on a
		 * released mapping; the join can wait up to one interval. mDestroyed is set in finally, so
		 * a failing munmap or close is not retried.
		 */
		public synchronized void destroy() throws IOException {
			mAdviseInterval = false;

			if (mAdivseIntervalThread != null) {
				try {
					mAdivseIntervalThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (mDestroyed) {
				return;
			}
			try {
				munmap(mMap, mLen);
				close(mFd);
			} finally {
				mDestroyed = true;
			}
		}

		public ByteBuffer getByteBuffer() {
			return mBuffer;
		}

		@Override
		protected void finalize() throws Throwable {
			destroy();
			super.finalize();
		}

		public boolean isDestroyed() {
			return mDestroyed;
		}

	}

	public static native int getByteBufferDataPointer(ByteBuffer bb);

	public native static ByteBuffer getByteBuffer(final int address, final int len);

	public static native int close(int fd) throws IOException;

	public native static int open(String path) throws IOException;

	public native static int mmap(int fd, int len) throws IOException;

	public native static int munmap(int addr, int len) throws IOException;

	public native static int madvise(int addr, int len, int advice) throws IOException;
}
