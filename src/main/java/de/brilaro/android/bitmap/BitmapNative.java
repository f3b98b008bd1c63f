/*
 * Supplies raw byte-buffer operations (copying, allocating, sub-buffers, freeing, file mapping)
 * behind the NativeRuntime interface, with ManagedByteBuffer wrapping a buffer that can later be
 * invalidated. getRuntime tries once to load a separate implementation by class name and otherwise
 * uses NativeVMImpl, which does everything in Java with direct ByteBuffers and reflection. The
 * chosen runtime is cached in a static field and reused by later calls. getVMRuntime skips the
 * loading attempt and hands out its own cached NativeVMImpl.
 */
package de.brilaro.android.bitmap;

import de.brilaro.core.collections.IdentityHashSet;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This class provides direct access to native bitmap data
 * 
 */
public class BitmapNative {
	private static final boolean DEBUG = false;

	/**
	 * Set by the first getRuntime call to either the loaded implementation or a NativeVMImpl, and
	 * never reassigned after that.
	 */
	private static NativeRuntime sInstance;
	/**
	 * Used only by getVMRuntime, so it can be a different NativeVMImpl object from sInstance even
	 * when getRuntime fell back.
	 */
	private static NativeVMImpl sFallbackInstance;

	/**
	 * no fallback, always the VM implementation
	 */
	public static NativeRuntime getVMRuntime() {
		if (sFallbackInstance == null) {
			sFallbackInstance = new NativeVMImpl();

		}
		return sFallbackInstance;

	}

	/**
	 * singleton pattern to avoid repeated code loading attempts
	 */
	public static NativeRuntime getRuntime() {
		if (sInstance == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<NativeRuntime> clazz = (Class<NativeRuntime>) Class
						.forName("de.brilaro.android.bitmap.NativeRuntimeImpl");
				// newInstance needs a no-argument constructor; any failure here, including a
				// missing class, lands in the catch below.
				sInstance = clazz.newInstance();
				Log.w(BitmapNative.class, "NATIVE RUNTIME is available");
			} catch (Throwable e) {
				e.printStackTrace();
				Log.e(BitmapNative.class, e);
				Log.w(BitmapNative.class,
						"WARNING: NATIVE RUNTIME UNAVAILABLE, compatibility mode enabled");
				// Because the fallback is stored, a failed load is logged once and not retried on
				// later calls.
				sInstance = new NativeVMImpl();
			}
		}
		return sInstance;
	}

	/**
	 * Special ByteBuffer for the VMImpl using a direct buffer
	 */
	public static class VMManagedByteBuffer implements ManagedByteBuffer {

		private ByteBuffer mBuffer;
		private boolean mDestroyed;

		public VMManagedByteBuffer(int size) {
			mBuffer = ByteBuffer.allocateDirect(size);
		}

		public VMManagedByteBuffer(ByteBuffer bb) {
			mBuffer = bb;
		}

		@Override
		public ByteBuffer getByteBuffer() {
			return mBuffer;
		}

		@Override
		public synchronized void destroy() throws IOException {
			// Drops the buffer reference; afterwards getByteBuffer returns null and isDestroyed
			// reports true.
			mBuffer = null;
			mDestroyed = true;
		}

		@Override
		public boolean isDestroyed() {
			return mDestroyed;
		}

	}

	public static interface ManagedByteBuffer {
		ByteBuffer getByteBuffer();

		void destroy() throws IOException;

		/**
		 * e.g. memory mapped stuff becomes invalid
		 */
		boolean isDestroyed();
	}

	public static interface NativeRuntime {
		void copy(ByteBuffer src, int srcOffset, byte[] dst, int dstOffset,
				int length);

		void copy(ByteBuffer src, int srcOffset, ByteBuffer dst, int dstOffset,
				int length);

		void copy(ByteBuffer src, ByteBuffer dst);

		ManagedByteBuffer alloc(long size);

		void copy(byte[] bytes, int offset, ManagedByteBuffer dstBuffer,
				int dstOffset, int n);

		ManagedByteBuffer subByteBuffer(ManagedByteBuffer src, int offset,
				int n);

		@Deprecated
		ByteBuffer malloc(long size);

		@Deprecated
		void free(ByteBuffer pixels);

		@Deprecated
		MappedByteBuffer map(FileChannel fc, FileChannel.MapMode mapMode, long pos,
				long size) throws IOException;

		void munmap(MappedByteBuffer mappedByteBuffer);
	}

	public static class WrappedManagedByteBuffer implements ManagedByteBuffer {

		private ByteBuffer buffer;

		public WrappedManagedByteBuffer(ByteBuffer buffer) {
			this.buffer = buffer;
		}

		@Override
		public ByteBuffer getByteBuffer() {
			return buffer;
		}

		@Override
		public void destroy() throws IOException {
			// Clearing the reference is exactly what isDestroyed checks, so no separate flag is
			// kept.
			this.buffer = null;
		}

		@Override
		public boolean isDestroyed() {
			return buffer == null;
		}
	}

	public static class NativeVMImpl implements NativeRuntime {

		private Method DB_FREE;
		private Class<?> DB_BUFFER;

		private IdentityHashSet<MappedByteBuffer> mappedBuffers = null;

		/**
		 * Looks up the public no-argument free method of java.nio.DirectByteBuffer by reflection;
		 * if the class or method is absent the error is only logged and DB_FREE stays null, which
		 * makes free do nothing after its checks.
		 */
		public NativeVMImpl() {

			try {

				DB_BUFFER = Class.forName("java.nio.DirectByteBuffer");
				DB_FREE = DB_BUFFER.getMethod("free");
				DB_FREE.setAccessible(true);
			} catch (Exception e) {
				Log.e(getClass(), e);
			}

		}

		@Override
		public void copy(ByteBuffer src, ByteBuffer dst) {
			// Relative bulk copy: moves src.remaining() bytes and advances the positions of both
			// buffers; a destination with less room throws BufferOverflowException.
			dst.put(src);
		}

		@Override
		public ManagedByteBuffer alloc(long size) {
			// The long size is cast to int, so it must not exceed Integer.MAX_VALUE.
			return new VMManagedByteBuffer((int) size);
		}

		@Override
		public void copy(byte[] bytes, int offset,
				ManagedByteBuffer dstBuffer, int dstOffset, int n) {
			// Setting the position first makes the relative put start at dstOffset; afterwards the
			// position sits at dstOffset + n, e.g. 8 + 4 = 12.
			dstBuffer.getByteBuffer().position(dstOffset);
			dstBuffer.getByteBuffer().put(bytes, offset, n);

		}

		@Override
		public ByteBuffer malloc(long size) {
			return ByteBuffer.allocateDirect((int) size);
		}

		@Override
		public void free(ByteBuffer pixels) {
			Log.w(BitmapNative.class,
					"Sorry, should free a native buffer, however I'll try my best.");
			if (!pixels.getClass().isAssignableFrom(DB_BUFFER)) {
				Log.w(getClass(),
						"buffer " + pixels + " is not a directbytebuffer");
				return;
			}
			if (DB_FREE != null) {

				try {
					// Any failure of the reflective call is logged and swallowed, so free never
					// passes an exception to its caller.
					DB_FREE.invoke(pixels);
				} catch (Throwable t) {
					t.printStackTrace();
					Log.e(getClass(), t);

				}
			}

		}

		@Override
		public void munmap(MappedByteBuffer mappedByteBuffer) {
			try {
				// force flushes changes to the mapped file before free is looked up and called;
				// both are found on the buffer's runtime class, and any failure is only logged.
				Method forceMethod = mappedByteBuffer.getClass().getMethod("force");
				forceMethod.setAccessible(true);
				forceMethod.invoke(mappedByteBuffer);

				Method freeMethod = mappedByteBuffer.getClass().getMethod("free");
				freeMethod.setAccessible(true);
				freeMethod.invoke(mappedByteBuffer);

			} catch (Throwable t) {
				t.printStackTrace();
				Log.e(getClass(), t);

			}
		}

		@Override
		public MappedByteBuffer map(FileChannel fc, FileChannel.MapMode mapMode, long pos,
				long size) throws IOException {
			return fc.map(mapMode, pos, size);
		}

		@Override
		public String toString() {
			return getClass().getName() + "\n";

		}

		@Override
		public ManagedByteBuffer subByteBuffer(ManagedByteBuffer src, int offset,
				int n) {
			// not the fastest way, copies byte by byte
			ByteBuffer newBuffer = ByteBuffer.allocateDirect(n);
			ByteBuffer srcb = src.getByteBuffer();

			// Absolute get and put leave the source position untouched; with offset 10 and n 3,
			// source bytes 10, 11 and 12 land at indexes 0, 1 and 2 of the new buffer.
			for (int i = offset, idx = 0, e = offset + n; i < e; i++, idx++) {
				newBuffer.put(idx, srcb.get(i));
			}
			return new VMManagedByteBuffer(newBuffer);
		}

		@Override
		public void copy(ByteBuffer src, int srcOffset, ByteBuffer dst,
				int dstOffset, int length) {
			// Absolute indexing: neither buffer's position moves, and an index outside either
			// limit throws IndexOutOfBoundsException.
			for (int i = srcOffset, idx = dstOffset, e = srcOffset + length; i < e; i++, idx++) {
				dst.put(idx, src.get(i));
			}
		}

		@Override
		public void copy(ByteBuffer src, int srcOffset, byte[] dst, int dstOffset,
				int length) {
			for (int i = srcOffset, idx = dstOffset, e = srcOffset + length; i < e; i++, idx++) {
				dst[idx] = src.get(i);
			}
		}

	}
}
