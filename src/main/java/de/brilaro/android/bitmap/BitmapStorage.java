/*
 * Base for loading bitmaps of one size: a subclass supplies the BitmapProvider, and each request
 * goes to a BitmapProviderCache that also owns the pool used for recycling old bitmaps.
 */
package de.brilaro.android.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.filesystem.VFS_Filesystem;

import java.io.File;
import java.io.IOException;

public abstract class BitmapStorage {

	protected Context mContext;
	private BitmapProvider mBitmapProvider;
	private BitmapProviderCache mBitmapProviderCache;

	public BitmapStorage(Context context, int bitmapWidth, int bitmapHeight)
			throws IOException {
		mContext = context;
		// Both factory methods run inside this constructor, before subclass field initializers, so
		// overrides must not rely on subclass state.
		mBitmapProvider = getBitmapProvider(context, bitmapWidth, bitmapHeight);
		mBitmapProviderCache = getBitmapProviderCache();
	}

	/**
	 * override if needed.
	 */
	protected BitmapProviderCache getBitmapProviderCache() {
		return WDYBitmapProviderCacheFactory.createDefaultCacheProvider();
	}

	public ListenableFuture<Bitmap> getBitmap(VirtualDataObject f,
			Bitmap mBitmapToRecycle) {
		// The previous bitmap is handed back to the pool before the new request is made, so it is
		// already available when this load starts.
		mBitmapProviderCache.getBitmapPool().returnBitmap(mBitmapToRecycle);
		return mBitmapProviderCache.getBitmap(mBitmapProvider, f);
	}

	/**
	 * A local file, taken as the object of the local file system.
	 */
	public ListenableFuture<Bitmap> getBitmap(File f, Bitmap mBitmapToRecycle) {
		return getBitmap(VFS_Filesystem.getInstance().asVDO(f), mBitmapToRecycle);
	}

	public void setBitmapProvider(BitmapProvider bp) {
		mBitmapProvider = bp;
	}

	public void destroy() {
		mBitmapProviderCache.destroy();
	}

	public abstract BitmapProvider getBitmapProvider(Context context,
			int bitmapWidth, int bitmapHeight);

	public abstract String getPartition(int bitmapWidth, int bitmapHeight);
}
