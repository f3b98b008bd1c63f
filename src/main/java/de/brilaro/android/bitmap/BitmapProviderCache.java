package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.vfs.VirtualDataObject;

/**
 * A BitmapCache contains a BitmapPool and supplies generated Bitmap's
 * 
 */
public interface BitmapProviderCache {

	/**
	 * get the bitmap pool from this cache
	 */
	BitmapPool getBitmapPool();

	/**
	 * Completes later with the bitmap provider b produces for f.
	 */
	ListenableFuture<Bitmap> getBitmap(BitmapProvider b, VirtualDataObject f);

	/**
	 * cleanup cache and pool
	 */
	void destroy();
}
