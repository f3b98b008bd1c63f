/*
 * Wraps Android bitmaps as DMABitmap objects that expose their pixels as a ByteBuffer and as row
 * arrays. The constructor picks a provider once: a reflectively loaded SkiaBitmap class when it
 * reports its library available, or else a Java implementation that copies pixels into a direct
 * buffer while locked. Static helpers convert between Bitmap.Config, integer type codes and byte
 * sizes for the two supported formats.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import de.brilaro.core.log.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class DMABitmapFactory {
	private static DMABitmapFactory sInstance;

	/**
	 * Type codes used by getType and getConfig; each equals the bytes per pixel of its format.
	 */
	public static final int RGB_565 = 2;
	public static final int ARGB_8888 = 4;

	private DMABitmapProvider mProvider;

	@Deprecated
	public static DMABitmapFactory getInstance() {
		if (sInstance == null) {
			sInstance = new DMABitmapFactory();
		}
		return sInstance;
	}

	public static DMABitmapProvider getDMABitmapProvider() {
		return getInstance().mProvider;
	}

	public DMABitmapFactory() {
		try {
			// A missing class, field or method, or LIB_AVAIL being false, raises an Exception here
			// and selects NONSKIAProvider instead.
			mProvider = new SKIAProvider();
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(getClass(), "skia is unsupported");
			mProvider = new NONSKIAProvider();
		}

	}

	public DMABitmap createDMABitmap(Bitmap bmp) {

		return mProvider.create(bmp);

	}

	public static interface DMABitmapProvider {
		DMABitmap create(Bitmap bmp);

		Bitmap allocateNative(int width, int height, Bitmap.Config config);
	}

	private static class NONSKIAProvider implements DMABitmapProvider {

		@Override
		public DMABitmap create(Bitmap bmp) {
			return new ImplNonSKIA(bmp);
		}

		@Override
		public Bitmap allocateNative(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

	}

	private static class SKIAProvider implements DMABitmapProvider {

		private Class<DMABitmap> mClass;
		private Method mAllocNative;

		@SuppressWarnings("unchecked")
		private SKIAProvider() throws ClassNotFoundException,
				NoSuchFieldException, IllegalArgumentException,
				IllegalAccessException, NoSuchMethodException {
			mClass = (Class<DMABitmap>) Class
					.forName("de.brilaro.android.bitmap.SkiaBitmap");
			// LIB_AVAIL is read as a static field, hence the null target; setAccessible lets it be
			// read even if it is not public.
			Field f = mClass.getDeclaredField("LIB_AVAIL");
			f.setAccessible(true);
			if (!f.getBoolean(null)) {
				throw new RuntimeException(
						"SkiaBitmap is unsupported by this platform");
			}
			// Cached once so allocateNative only has to invoke the static allocate method;
			// failures there are rethrown as RuntimeException.
			mAllocNative = mClass.getDeclaredMethod("allocate", int.class,
					int.class, Bitmap.Config.class);
			Log.w(getClass(), "SKIA direct access is available");

		}

		@Override
		public DMABitmap create(Bitmap bmp) {
			try {
				DMABitmap dma = mClass.newInstance();
				dma.setBitmap(bmp);
				return dma;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}

		@Override
		public Bitmap allocateNative(int width, int height, Bitmap.Config config) {
			try {
				return (Bitmap) mAllocNative.invoke(null, width, height, config);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

	private static class ImplNonSKIA implements DMABitmap {

		private Bitmap mBitmap;
		private Canvas mCanvas;
		private int mSize;
		private int mLockCount;
		private ByteBuffer mLockedDummyBuffer;
		private Paint mPaint;
		private boolean mBufferBroken;

		private ImplNonSKIA(Bitmap bmp) {
			setBitmap(bmp);

		}

		@Override
		public void setBitmap(Bitmap bmp) {
			// Byte count for the locked buffer, e.g. ARGB_8888 at 100 x 50 gives 4 * 100 * 50 =
			// 20000.
			mSize = getBytesPerPixel(bmp.getConfig()) * bmp.getWidth()
					* bmp.getHeight();
			mBitmap = bmp;
		}

		@Override
		public Bitmap getBitmap() {
			return mBitmap;
		}

		@Override
		public void notifyPixelsChanged() {
			if (Build.VERSION.SDK_INT >= 11) {
				if (mCanvas == null) {
					mCanvas = new Canvas(mBitmap);
					mPaint = new Paint();
					mPaint.setAlpha(0);
				}
				// draws an invisible point so the bitmap is marked as changed
				mCanvas.drawPoint(0, 0, mPaint);
			}
		}

		@Override
		public ByteBuffer getPixels() {
			// Null unless lockPixels has been called more times than unlockPixels.
			return mLockedDummyBuffer;
		}

		@Override
		public void lockPixels() {
			// Only the first lock copies; nested locks share the same buffer and just raise the
			// count.
			if (mLockCount == 0) {
				mLockedDummyBuffer = ByteBuffer.allocateDirect(mSize);
				mBitmap.copyPixelsToBuffer(mLockedDummyBuffer);
				// copyPixelsToBuffer advanced the position; clear sets it back to 0 so callers
				// read from the start.
				mLockedDummyBuffer.clear();
			}
			mLockCount++;
		}

		@Override
		public void unlockPixels() {
			mLockCount--;
			if (mLockCount == 0) {
				mLockedDummyBuffer.clear();
				// putRow writes straight into the bitmap, so copying the older buffer back would
				// overwrite those rows; the whole write-back is skipped instead.
				if (!mBufferBroken) {
					mBitmap.copyPixelsFromBuffer(mLockedDummyBuffer);
				}
				mLockedDummyBuffer = null;
				mBufferBroken = false;
			}
		}

		@Override
		public void getRow(int[] scanLine, int rowIndex) {
			// Reads scanLine.length pixels of row rowIndex from x 0 as ARGB ints, using the bitmap
			// width as stride.
			mBitmap.getPixels(scanLine, 0, mBitmap.getWidth(), 0, rowIndex,
					scanLine.length, 1);
		}

		@Override
		public void putRow(int[] scanLine, int rowIndex) {
			mBufferBroken = true;
			mBitmap.setPixels(scanLine, 0, mBitmap.getWidth(), 0, rowIndex,
					scanLine.length, 1);
		}

		@Override
		public boolean containsTransparentPixel() {
			return false;
		}
	}

	public static int getBytesPerPixel(Bitmap.Config cfg) {

		// Only RGB_565 and ARGB_8888 are handled; any other config throws.
		switch (cfg) {
		case RGB_565:
			return 2;
		case ARGB_8888:
			return 4;
		}
		throw new RuntimeException("unsupported format");
	}

	public static int getType(Bitmap.Config cfg) {
		switch (cfg) {
		case RGB_565:
			return RGB_565;
		case ARGB_8888:
			return ARGB_8888;
		}

		throw new RuntimeException("unsupported format");
	}

	public static Bitmap.Config getConfig(int type) {
		switch (type) {
		case RGB_565:
			return Bitmap.Config.RGB_565;
		case ARGB_8888:
			return Bitmap.Config.ARGB_8888;
		}
		throw new RuntimeException("unsupported type: " + type);
	}

	public static int getSize(Bitmap bmp) {
		// A null bitmap counts as zero bytes.
		if (bmp == null) {
			return 0;
		}
		return getBytesPerPixel(bmp.getConfig()) * bmp.getWidth()
				* bmp.getHeight();
	}
}
