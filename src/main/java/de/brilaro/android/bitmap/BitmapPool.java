package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

/**
 * Bitmaps are matched by width, height and config together.
 */
public interface BitmapPool {
	/**
	 * returns or creates a use'able bitmap according to params
	 */
	Bitmap borrowBitmap(int w, int h, Bitmap.Config c);

	/**
	 * returns the given bitmap to the pool
	 */
	void returnBitmap(Bitmap borrowed);

	/**
	 * Destroy should cleanup the whole provider
	 */
	void destroy();

	/**
	 * returns the amount of available (returned) bitmap's with given params
	 */
	int countBitmaps(int w, int h, Bitmap.Config c);
}
