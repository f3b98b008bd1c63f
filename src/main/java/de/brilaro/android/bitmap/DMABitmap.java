package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * This class is the equivalent to a bitmap but provides access to the direct buffer
 * 
 */
public interface DMABitmap {
	boolean containsTransparentPixel();

	/**
	 * get the target Bitmap!
	 */
	Bitmap getBitmap();

	void setBitmap(Bitmap bmp);

	/**
	 * returns the pixel buffer of the bitmap
	 */
	ByteBuffer getPixels();

	/**
	 * Each lockPixels needs a matching unlockPixels; calls may nest.
	 */
	void lockPixels();

	void unlockPixels();

	/**
	 * Call after writing pixels so the bitmap is treated as modified.
	 */
	void notifyPixelsChanged();

	/**
	 * writes the given ARGB_8888 row into the bitmap
	 */
	void putRow(int[] scanLine, int index);

	/**
	 * retrieve a single row of pixels from the underlying bitmap in the ARGB_8888 format
	 * into the given array
	 */
	void getRow(int[] scanLine, int index);
}
