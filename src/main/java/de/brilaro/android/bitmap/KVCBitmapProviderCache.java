/*
 * Supplies bitmaps asynchronously, first by decoding a stored compressed thumbnail from a
 * key-value store session, otherwise by building one from a local file (fetching that file first
 * if needed) and writing it back to the store. The future returned by getBitmap is passed through
 * up to three executors: cache lookup, a single-threaded download stage, and generation. Each
 * stage forwards cancellation of that future to its own task and copies its own failure onto it.
 * Every task opens a session on the configured alias and closes it in finally. Decoding borrows
 * memory from the shared BitmapPool, which destroy releases after stopping all executors.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.brilaro.android.core.api.API;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.vfs.AbstractionCachedLocalFile;
import de.brilaro.vfs.AbstractionThumbnail;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.VirtualDataObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class KVCBitmapProviderCache implements BitmapProviderCache
{
	/**
	 * Used when the constructor gets a null alias; it is read only in the constructor, so setting
	 * it later does not change existing instances.
	 */
	private static String    GLOBAL_CACHE_ALIAS;
	private        String    mAlias;
	private ListeningExecutorService mCachePool;
	private ListeningExecutorService mDownloadPool;
	private ListeningExecutorService mGeneratePool;
	private BitmapPool              mBitmapPool;

	public KVCBitmapProviderCache(String kvcAlias, int threads)
	{
		mAlias = kvcAlias == null ? GLOBAL_CACHE_ALIAS : kvcAlias;
		mCachePool = createService(threads, "KVCBitmapProviderDecoders", 5);
		mDownloadPool = createService(1, "KVCBitmapProviderDownloaders", 5);
		// Generation priority depends on the thread count: threads of 1 or less give priority 5,
		// while threads of 4 give priority 1.
		mGeneratePool = createService(threads, "KVCBitmapProviderDownloaders", threads <= 1 ? 5 : 1);
		mBitmapPool = BitmapPoolFactory.createPool();
	}

	/**
	 * Fixed-size pool (core equals max) with a queue bounded at 1024; once the queue is full,
	 * ThreadPoolExecutor's default policy makes submit throw RejectedExecutionException.
	 */
	private ListeningExecutorService createService(int threads, String name, int prio)
	{
		return MoreExecutors.listeningDecorator(
				new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
						new ArrayBlockingQueue<Runnable>(1024), new NamedThreadFactory(name, prio, true)));
	}

	public static void setGlobalCacheAlias(String v)
	{
		GLOBAL_CACHE_ALIAS = v;
	}

	public static String getGlobalCacheAlias()
	{
		return GLOBAL_CACHE_ALIAS;
	}

	public static boolean hasGlobalCacheAlias()
	{
		return GLOBAL_CACHE_ALIAS != null;
	}

	/**
	 * Returns at once; the future completes later with a bitmap from some stage, or with the
	 * exception of whichever stage failed.
	 */
	@Override
	public ListenableFuture<Bitmap> getBitmap(final BitmapProvider provider, final VirtualDataObject image)
	{
		final SettableFuture<Bitmap> undeterminedFuture = SettableFuture.create();
		loadFromCache(undeterminedFuture, provider, image);
		return undeterminedFuture;
	}

	private void loadFromCache(final SettableFuture<Bitmap> undeterminedFuture, final BitmapProvider provider,
			final VirtualDataObject image)
	{
		// The key includes the provider class, the provider version and, when available, the
		// last-modified value, so changing any of these makes old entries miss.
		final String key = createKey(image, provider);
		final ListenableFuture<Void> future = mCachePool.submit(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				Session session = SessionManager.createSession(mAlias);

				try
				{
					Bitmap bmp = loadBitmapFromCache(key, session);
					if (bmp != null)
					{
						undeterminedFuture.set(bmp);
						return null;
					}
					else if (image.hasAbstraction(AbstractionThumbnail.class))
					{
						final int maxQSize = provider.getLongestQuadraticSize();
						final AbstractionThumbnail thumb = image.getAbstraction(AbstractionThumbnail.class);
						if (thumb.hasThumbnailInCache(maxQSize))
						{
							File localFile = thumb.getThumbnailAsFile(maxQSize);
							generate(undeterminedFuture, provider, image, localFile);
						}
						else
						{
							download(undeterminedFuture, provider, image,maxQSize);
						}
					}
					else if (image.hasAbstraction(AbstractionCachedLocalFile.class))
					{
						AbstractionCachedLocalFile cache = image.getAbstraction(AbstractionCachedLocalFile.class);
						if (cache.isLocalFileAvailable())
						{
							File localFile = cache.getFile();
							generate(undeterminedFuture, provider, image, localFile);
						}
						else
						{
							// -1 is passed because the download stage reads maxQSize only in its
							// thumbnail branch, which this branch never reaches.
							download(undeterminedFuture, provider, image, -1);
						}
					}
					else if(image.hasAbstraction(OperationLocalFile.class))
					{
						File f = image.getAbstraction(OperationLocalFile.class).getFile();
						generate(undeterminedFuture, provider, image, f);

					}
					else
					{
						// The exception fails this task, and the onFailure callback below moves it
						// onto the caller's future.
						throw new RuntimeException("VDO does not support file access");
					}

				}
				finally
				{
					// The session is closed even when work is handed to another stage, because
					// generate opens its own session.
					session.close();
				}
				return null;
			}
		});

		// Each stage registers its own listener on the same caller future, so cancelling it
		// cancels whichever stage tasks exist.
		undeterminedFuture.addFutureCancelledCallback(new SettableFuture.FutureCancelledCallback()
		{
			@Override
			public void onFutureCancelled(boolean b)
			{
				future.cancel(b);
			}
		});

		// Success needs no handling, because the bitmap is set inside a task, either this one or a
		// later stage.
		future.addCallback(new FutureCallback<Void>()
		{
			@Override
			public void onSuccess(Void aVoid)
			{

			}

			@Override
			public void onFailure(final Throwable throwable)
			{
				undeterminedFuture.setException(throwable);
			}
		});
	}

	/**
	 * Runs on the one-thread pool, so fetches of remote files happen one at a time, and each
	 * result is passed on to generate.
	 */
	private void download(final SettableFuture<Bitmap> undeterminedFuture, final BitmapProvider provider,
			final VirtualDataObject image, final int maxQSize)
	{
		final ListenableFuture<Void> future = mDownloadPool.submit(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				if (image.hasAbstraction(AbstractionThumbnail.class))
				{
					long start = System.currentTimeMillis();
					File f = image.getAbstraction(AbstractionThumbnail.class).getThumbnailAsFile(maxQSize);
					long duration = System.currentTimeMillis() - start;
					LoggerFactory.getLogger(getClass())
							.debug("accessing thumbnail needed {}ms", duration);
					generate(undeterminedFuture, provider, image, f);
				}
				else if (image.hasAbstraction(AbstractionCachedLocalFile.class))
				{
					File f = image.getAbstraction(AbstractionCachedLocalFile.class).getFile();
					generate(undeterminedFuture, provider, image, f);
				}
				return null;
			}
		});

		undeterminedFuture.addFutureCancelledCallback(new SettableFuture.FutureCancelledCallback()
		{
			@Override
			public void onFutureCancelled(boolean b)
			{
				future.cancel(b);
			}
		});

		future.addCallback(new FutureCallback<Void>()
		{
			@Override
			public void onSuccess(Void aVoid)
			{

			}

			@Override
			public void onFailure(final Throwable throwable)
			{
				undeterminedFuture.setException(throwable);
			}
		});
	}

	/**
	 * Looks the key up again before generating, so an entry written by another task after the
	 * first lookup is reused rather than rebuilt.
	 */
	private void generate(final SettableFuture<Bitmap> undeterminedFuture, final BitmapProvider provider,
			final VirtualDataObject image, final File file)
	{
		final String key = createKey(image, provider);
		final ListenableFuture<Void> future = mGeneratePool.submit(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				Session session = SessionManager.createSession(mAlias);
				try
				{
					Bitmap bmp = loadBitmapFromCache(key, session);
					if (bmp == null)
					{
						bmp = generateBitmap(key, session, provider, file);
					}

					if (bmp != null)
					{
						undeterminedFuture.set(bmp);
					}
					else
					{
						// A null bitmap counts as failure; the exception reaches the caller's
						// future through onFailure.
						throw new RuntimeException(
								"not able to load/decode image for " + image.getURI() + " represented by " + file);
					}
				}
				finally
				{
					session.close();
				}
				return null;
			}
		});

		undeterminedFuture.addFutureCancelledCallback(new SettableFuture.FutureCancelledCallback()
		{
			@Override
			public void onFutureCancelled(boolean b)
			{
				future.cancel(b);
			}
		});

		future.addCallback(new FutureCallback<Void>()
		{
			@Override
			public void onSuccess(Void aVoid)
			{

			}

			@Override
			public void onFailure(final Throwable throwable)
			{
				undeterminedFuture.setException(throwable);
			}
		});
	}

	/**
	 * Returns null when the key has no entry. Density scaling is turned off so the stored pixel
	 * size is kept, and on SDK 11 and later a pooled bitmap of the stored width and height is
	 * offered as inBitmap for reuse.
	 */
	private Bitmap loadBitmapFromCache(String key, Session session) throws Exception
	{
		Bitmap bmp;
		final Result res = session.get(key);
		if (res != null)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			opts.inScaled = false;
			opts.inScreenDensity = 0;
			opts.inDensity = 0;
			if (API.getSdkVersion() >= 11)
			{
				opts.inMutable = true;
				int width = res.getInteger("width");
				int height = res.getInteger("height");
				opts.inBitmap = getBitmapPool().borrowBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			InputStream in = res.getBinaryStream("thumb");

			bmp = BitmapFactory.decodeStream(in, null, opts);
			// Guarantees a mutable result whenever decoding succeeds, by copying to a mutable
			// ARGB_8888 bitmap and recycling the immutable original.
			if (bmp != null && !bmp.isMutable())
			{
				Bitmap bmpM = bmp.copy(Bitmap.Config.ARGB_8888, true);
				bmp.recycle();
				bmp = bmpM;
				LoggerFactory.getLogger(getClass()).warn("bitmapfactory returned immutable bitmap");
			}
		}
		else
		{
			LoggerFactory.getLogger(getClass()).debug("no thumb for '{}'", key);
			bmp = null;
		}
		return bmp;
	}

	/**
	 * The provider builds the bitmap from the file using the pool. The bitmap is stored compressed
	 * together with its width and height, which loadBitmapFromCache later needs in order to borrow
	 * a matching buffer.
	 */
	private Bitmap generateBitmap(String key, Session session, BitmapProvider provider, File file) throws Exception
	{
		Bitmap bmp;
		bmp = provider.getBitmap(mBitmapPool, file);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG keeps transparency and ignores the quality of 80; JPEG applies it.
		bmp.compress(hasTransparency(bmp) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, bos);
		Entry entry = new Entry();
		// Only getSize() bytes of the backing buffer are exposed to the entry.
		entry.setBinaryStream("thumb", new ByteArrayInputStream(bos.getBackingBuffer(), 0, bos.getSize()));
		entry.setInt("width", bmp.getWidth());
		entry.setInt("height", bmp.getHeight());
		session.put(key, entry);
		LoggerFactory.getLogger(getClass()).debug("thumb has been written '{}'", key);
		return bmp;
	}

	private boolean hasTransparency(Bitmap bmp)
	{
		boolean containsTransparentPixel;
		if (SkiaBitmap.LIB_AVAIL)
		{
			SkiaBitmap skiaBitmap = new SkiaBitmap(bmp);
			containsTransparentPixel = skiaBitmap.containsTransparentPixel();
		}
		else
		{
			// Without the native library nothing can be checked, so this forces PNG, which keeps
			// any alpha.
			containsTransparentPixel = true; //assume the worst
		}
		return containsTransparentPixel;
	}

	/**
	 * The parts are joined without separators, for example URI + class name + last-modified +
	 * version.
	 */
	private String createKey(VirtualDataObject imageFile, BitmapProvider provider)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(imageFile.getURI().toString());
		sb.append(provider.getClass().getName());
		if(imageFile.hasAbstraction(OperationMeta.class))
			sb.append(imageFile.getAbstraction(OperationMeta.class).getLastModified());
		sb.append(provider.getVersion());
		return sb.toString();
	}

	/**
	 * Executors are stopped with shutdownNow, which interrupts running tasks, before the bitmap
	 * pool they borrow from is destroyed.
	 */
	@Override
	public void destroy()
	{
		mGeneratePool.shutdownNow();
		mDownloadPool.shutdownNow();
		mCachePool.shutdownNow();

		mBitmapPool.destroy();
	}

	@Override
	public BitmapPool getBitmapPool()
	{
		return mBitmapPool;
	}
}
