/*
 * Exposes an Android Bitmap's pixels as a ByteBuffer through nested lockPixels and unlockPixels
 * pairs, which mLockCount counts. When the Graphics library loads and the SDK level is at least 8,
 * each lock pins the bitmap natively and the buffer wraps the pixel address directly. Otherwise
 * the first lock copies the pixels into a direct buffer and the last unlock copies them back.
 * getPixels, getRow and putRow need a lock held, and setBitmap refuses to swap the bitmap while
 * any lock is held. The deprecated channel methods exchange a 12-byte header of width, height and
 * bytes per pixel, followed by raw pixel data.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Debug;

import de.brilaro.android.core.api.API;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * DMABitmap backed by an Android Bitmap. Uses native Skia pixel locking when the native library is available,
 * otherwise the pixels are copied into a direct buffer.
 */
public class SkiaBitmap implements DMABitmap {

	private static final boolean DEBUG = false;
	private Bitmap mBitmap;
	private int mSkBitmap;
	private int mSize;
	/**
	 * True only when the library loaded, the probe call succeeded and the SDK level is 8 or more;
	 * it picks the lock strategy for every instance.
	 */
	public static final boolean LIB_AVAIL;
	static {
		boolean nativeSKIA = false;
		try {
			System.loadLibrary("Graphics");
			// a Graphics library built without Android's Skia lacks these natives: the copy path serves then
			containsTransparentPixel8888(0, 0);
			// Below SDK level 8 the copy path is used even though the library loaded.
			if(API.SDK_CURRENT >= 8) {
				nativeSKIA = true;
			} else {
				nativeSKIA = false;
			}
			Log.w(SkiaBitmap.class, "SKIA is ready");
		} catch(Throwable uoe) {
			uoe.printStackTrace();
			nativeSKIA = false;
			Log.e(SkiaBitmap.class, uoe);
			System.err.println("WARNING: SkiaBitmap is in emulation mode, no native library available");
		}

		LIB_AVAIL = nativeSKIA;
	}

	private ByteBuffer mPixelData;

	/**
	 * Counts lockPixels calls not yet matched by unlockPixels; at zero, mPixelData must not be
	 * handed out.
	 */
	private final AtomicInteger mLockCount = new AtomicInteger();

	/**
	 * Only setBitmap takes this lock; lockPixels and unlockPixels do not.
	 */
	private final ReentrantLock mBitmapLock = new ReentrantLock();

	private static native void getScanline8888Array(int ptr, int[] scanLines, int width, int rowIndex);

	private static native void putScanline8888Array(int ptr, int[] scanLines, int width, int rowIndex);

	private static native long lockPixelsAPI8(Bitmap bitmap);

	private static native void unlockPixelsAPI8(Bitmap bitmap);

	/** 1 is returned if at least 1 pixel is transparent. If no transparent pixel was detected, 0 is returned */
	private static native int containsTransparentPixel8888(int ptr, int pixelCount);

	public SkiaBitmap() {
	}

	public SkiaBitmap(Bitmap bmp) {
		setBitmap(bmp);
	}

	private static boolean needsUnsecureNotifyPixelChanged() {
		// API levels 11 to 13 inclusive use the redraw in notifyPixelsChanged.
		return (API.SDK_CURRENT >= 11 && API.SDK_CURRENT <= 13);
	}

	@Override
	public void setBitmap(Bitmap bmp) {
		if(bmp == null) { throw new IllegalArgumentException("bitmap is null"); }

		if(bmp.isRecycled()) { throw new IllegalArgumentException("bitmap is recycled"); }

		if(!bmp.isMutable()) {
			Log.w(getClass(), "bitmap is not mutable");
		}
		mBitmapLock.lock();
		try {
			// A swap while locked would leave mPixelData tied to the old bitmap's pixels, while
			// the copy-back or the native unlock would then target the new bitmap.
			if(mLockCount.intValue() > 0) {
				Log.w(getClass(), "!!!!!! reseting a bitmap on SKBitmap but still having locks assigned. The behavior may be undefined");
				throw new RuntimeException("!!!!!! reseting a bitmap on SKBitmap but still having locks assigned. The behavior may be undefined");
			}
			mBitmap = bmp;
			// mSize is cached here and later sets the size of both the wrapped native buffer and
			// the fallback copy.
			mSize = DMABitmapFactory.getSize(mBitmap);
		} finally {
			mBitmapLock.unlock();
		}
	}

	@Override
	public void notifyPixelsChanged() {
		// Immutable bitmaps are skipped because a Canvas cannot draw into them.
		if(needsUnsecureNotifyPixelChanged() && mBitmap.isMutable()) {
			Canvas c = new Canvas(mBitmap);
			int px = mBitmap.getPixel(0, 0);
			Paint p = new Paint();
			p.setColor(px);
			// we dont expect this operation to have a visual effect, but it
			// triggers an internal bitmap changed notification
			c.drawPoint(0, 0, p);
		}
	}

	@Override
	public void lockPixels() {
		try {
			if(LIB_AVAIL) {
				// The native lock is taken on every call, not only the first, so each unlockPixels
				// releases exactly one native lock. The returned address is narrowed to int.
				int adr = (int) lockPixelsAPI8(mBitmap);
				// Only the first lock builds the buffer, covering mSize bytes from the locked
				// address; nested locks reuse it.
				if(mLockCount.incrementAndGet() == 1) {

					mPixelData = JNINative.getByteBuffer(adr, mSize);
				}
			} else {
				// create a direct copy first, only for the first lock
				if(mLockCount.intValue() == 0) {
					// The copy exists only while locked, so writes made through getPixels reach
					// the bitmap when the last unlock copies them back.
					mPixelData = ByteBuffer.allocateDirect(mSize);
					mBitmap.copyPixelsToBuffer(mPixelData);
					// copyPixelsToBuffer moves the position to the end, so clear rewinds it and
					// readers see the pixels from byte 0.
					mPixelData.clear();
				}
				mLockCount.incrementAndGet();
			}
		} catch(Exception e) {
			Log.w(getClass(), "lock failed on " + mBitmap + "(" + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "@" + mBitmap.getConfig());
			Log.w(getClass(), "UtilsNative-Heap: " + Debug.getNativeHeapAllocatedSize() / 1024f / 1024f + "/" +
					Debug.getNativeHeapSize() / 1024f / 1024f + " having free " + Debug.getNativeHeapFreeSize() / 1024f / 1024f);
			Log.w(getClass(), "recycled=" + mBitmap.isRecycled());
			Log.w(getClass(), "lib_avail=" + LIB_AVAIL);
			Log.w(getClass(), "lock-count=" + mLockCount);
			// The bitmap, heap and lock state are logged first; the failure is then rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void unlockPixels() {
		// Rejects an unmatched unlock, which would otherwise drive the count negative.
		if(mLockCount.intValue() == 0) { throw new IllegalStateException("you are unlocking to much"); }
		int count = mLockCount.decrementAndGet();
		if(LIB_AVAIL) {
			unlockPixelsAPI8(mBitmap);
		} else {
			// Nested unlocks only decrement. The copy-back happens once, when the count returns to
			// zero, and dropping mPixelData makes the next first lock take a fresh copy.
			if(count == 0) {
				mPixelData.clear();
				mBitmap.copyPixelsFromBuffer(mPixelData);
				mPixelData = null;
			}
		}

		// Runs after every unlock, nested ones included, so on API 11 to 13 each unlock draws one
		// point.
		notifyPixelsChanged();
	}

	public static Bitmap allocate(int width, int height, Bitmap.Config config) {
		return Bitmap.createBitmap(width, height, config);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsTransparentPixel() {
		// Locking supplies a pixel address in either mode; in copy mode the scan runs over the
		// copied buffer.
		lockPixels();
		try {
			int ptr = JNINative.getByteBufferDataPointer(getPixels());
			// The native side receives a pixel count, not a byte count; for example, a 100 by 50
			// bitmap passes 5000.
			return containsTransparentPixel8888(ptr, mBitmap.getWidth() * mBitmap.getHeight()) == 1;
		} finally {
			unlockPixels();
		}
	}

	@Override
	public void getRow(int[] scanLine, int rowIndex) {
		if(mLockCount.intValue() == 0) {
			throw new IllegalStateException("please call lock before");
		}
		int ptr = JNINative.getByteBufferDataPointer(getPixels());
		// Scanline access exists only on the native path; copy mode throws even while locked.
		if(LIB_AVAIL) {
			getScanline8888Array(ptr, scanLine, mBitmap.getWidth(), rowIndex);
		} else {
			throw new RuntimeException("not implemented yet, better use DMABitmap there is an implementation");
		}
	}

	@Override
	public void putRow(int[] scanLine, int rowIndex) {
		if(mLockCount.intValue() == 0) {
			throw new IllegalStateException("please call lock before");
		}
		int ptr = JNINative.getByteBufferDataPointer(getPixels());
		if(LIB_AVAIL) {
			putScanline8888Array(ptr, scanLine, mBitmap.getWidth(), rowIndex);
		} else {
			throw new RuntimeException("not implemented yet, better use DMABitmap there is an implementation");
		}
	}

	@Override
	public ByteBuffer getPixels() {
		if(mLockCount.intValue() == 0) {
			throw new IllegalStateException("you must call lockPixels before access the data");
		}
		return mPixelData;
	}

	@Override
	public String toString() {
		return "SkiaBitmap [skBitmap=" + mSkBitmap + ", size=" + mSize + ", nativeSKIA=" + LIB_AVAIL + ", bitmap=@" + mBitmap + "]";
	}

	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Deprecated
	public void write(WritableByteChannel channel) throws IOException {
		try {
			lockPixels();
			ByteBuffer bb = getPixels();
			ByteBuffer header = ByteBuffer.allocate(12); /*
														 * four bytes for width, four bytes for height, four bytes
														 * for colorspace
														 */
			IntBuffer intView = header.asIntBuffer();
			// The ints are written in the ByteBuffer default big-endian order as width, height and
			// bytes per pixel, which is the order read and create expect.
			intView.put(mBitmap.getWidth());
			intView.put(mBitmap.getHeight());
			intView.put(getType(mBitmap.getConfig()));
			// Rewinding lets the channel write all 12 header bytes from position 0.
			header.rewind();
			channel.write(header);
			channel.write(bb);
		} finally {
			unlockPixels();
		}
	}

	@Deprecated
	public void read(ReadableByteChannel channel) throws IOException {
		if(mBitmap.isRecycled()) { throw new RuntimeException("bitmap is recycled"); }

		if(!mBitmap.isMutable()) { throw new RuntimeException("bitmap is unmutable"); }

		try {
			lockPixels();
			ByteBuffer bb = getPixels();
			ByteBuffer header = ByteBuffer.allocate(12); /*
														 * four bytes for width, four bytes for height, four bytes
														 * for colorspace
														 */

			channel.read(header);
			// After the read the position sits at 12, and asIntBuffer starts at the position, so
			// without the rewind the int view would be empty.
			header.rewind();
			IntBuffer intView = header.asIntBuffer();

			int w = intView.get();
			int h = intView.get();
			int bpp = intView.get();
			// The pixel data is read straight into the locked buffer, so the stored dimensions and
			// type must match this bitmap exactly.
			if(w != mBitmap.getWidth()) {
				throw new RuntimeException("width is not same");
			}
			if(h != mBitmap.getHeight()) {
				throw new RuntimeException("height is not same");
			}
			if(bpp != getType(mBitmap.getConfig())) {
				throw new RuntimeException("depth is not same");
			}
			// A single read fills at most the buffer's remaining bytes, and a channel may deliver
			// fewer.
			channel.read(bb);
		} finally {
			unlockPixels();
		}
	}

	private void dummyRead(ByteBuffer bb) {
		int i = 0;
		while(bb.hasRemaining()) {
			bb.put((byte) (0xaa));
			++i;
			System.out.println("written " + i);
		}
	}

	/**
	 * Creates a new bitmap from the header (width, height, type) and the pixel data read from the channel.
	 */
	@Deprecated
	public static SkiaBitmap create(ReadableByteChannel channel) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(12);
		channel.read(header);
		header.rewind();
		IntBuffer intView = header.asIntBuffer();
		int w = intView.get();
		int h = intView.get();
		int bpp = intView.get();
		// The type field holds bytes per pixel and getConfig maps it back, so only 4 or 2 are
		// accepted.
		Bitmap.Config cfg = getConfig(bpp);
		Bitmap bmp = Bitmap.createBitmap(w, h, cfg);
		SkiaBitmap skia = new SkiaBitmap(bmp);
		try {
			skia.lockPixels();
			ByteBuffer bb = skia.getPixels();
			channel.read(bb);
		} finally {
			skia.unlockPixels();
		}
		return skia;
	}

	@Deprecated
	public static int getType(Bitmap.Config cfg) {
		switch(cfg) {
			case ARGB_8888:
				return 4;
			case RGB_565:
				return 2;
			default:
				throw new RuntimeException("unsupported format");
		}
	}

	@Deprecated
	public static Bitmap.Config getConfig(int type) {
		switch(type) {
			case 4:
				return Bitmap.Config.ARGB_8888;
			case 2:
				return Bitmap.Config.RGB_565;
			default:
				throw new RuntimeException("unsupported type");

		}
	}

	/**
	 * Returns the number of bytes per pixel, <b>not</b> the bits per pixel.
	 * 
	 * @param cfg
	 * @return
	 */
	@Deprecated
	public static int getBytesPerPixel(Bitmap.Config cfg) {
		switch(cfg) {
			case ARGB_8888:
				return 4;
			case RGB_565:
			case ARGB_4444:
				return 2;
			default:
				throw new RuntimeException("unsportted format");
		}
	}

}
