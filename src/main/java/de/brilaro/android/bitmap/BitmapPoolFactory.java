package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates pools of mutable bitmaps, kept apart by width, height and config.
 */
public class BitmapPoolFactory {
	private static BitmapPool sDefaultPool;

	public static BitmapPool createPool() {
		return new SizedBitmapPool();
	}

	public static synchronized BitmapPool getDefaultPool() {
		if (sDefaultPool == null) {
			sDefaultPool = createPool();
		}
		return sDefaultPool;
	}

	private static class SizedBitmapPool implements BitmapPool {
		private final Map<String, List<Bitmap>> mFree = new HashMap<String, List<Bitmap>>();

		private static String key(int w, int h, Bitmap.Config c) {
			return w + "x" + h + ":" + c;
		}

		/**
		 * A pooled bitmap is erased to transparent before it is handed out again.
		 */
		@Override
		public synchronized Bitmap borrowBitmap(int w, int h, Bitmap.Config c) {
			final List<Bitmap> free = mFree.get(key(w, h, c));
			while (free != null && !free.isEmpty()) {
				final Bitmap bmp = free.remove(free.size() - 1);
				if (!bmp.isRecycled()) {
					bmp.eraseColor(0);
					return bmp;
				}
			}
			return Bitmap.createBitmap(w, h, c);
		}

		/**
		 * Null, recycled or immutable bitmaps are not taken; a bitmap already in the pool is not
		 * taken twice.
		 */
		@Override
		public synchronized void returnBitmap(Bitmap borrowed) {
			if (borrowed == null || borrowed.isRecycled() || !borrowed.isMutable() || borrowed.getConfig() == null) {
				return;
			}
			final String k = key(borrowed.getWidth(), borrowed.getHeight(), borrowed.getConfig());
			List<Bitmap> free = mFree.get(k);
			if (free == null) {
				free = new ArrayList<Bitmap>();
				mFree.put(k, free);
			}
			for (Bitmap b : free) {
				if (b == borrowed) {
					return;
				}
			}
			free.add(borrowed);
		}

		@Override
		public synchronized void destroy() {
			for (List<Bitmap> free : mFree.values()) {
				for (Bitmap b : free) {
					b.recycle();
				}
			}
			mFree.clear();
		}

		@Override
		public synchronized int countBitmaps(int w, int h, Bitmap.Config c) {
			final List<Bitmap> free = mFree.get(key(w, h, c));
			return free == null ? 0 : free.size();
		}
	}
}
