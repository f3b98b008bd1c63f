/*
 * Builds BitmapProviderCache instances that load bitmaps on background threads. When a global
 * cache alias is set or an alias is passed in, a KVCBitmapProviderCache is used with one thread
 * fewer than the processor count. Otherwise, NonCacheThread decodes each request on a single
 * worker thread with its own bitmap pool.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import de.brilaro.android.core.device.UtilsDevice;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.VirtualDataObject;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class WDYBitmapProviderCacheFactory {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_NOCACHING = true;

    public static BitmapProviderCache createDefaultCacheProvider(String cacheAlias){

        // Leaves one processor free but keeps at least one thread, so 4 processors give 3 threads
        // and a single processor gives 1.
        final int threads = Math.max(1, UtilsDevice.PROCESSORS - 1);
        return new KVCBitmapProviderCache(cacheAlias, threads) ;


    }

    public static BitmapProviderCache createDefaultCacheProvider() {

        final int threads = Math.max(1, UtilsDevice.PROCESSORS - 1);

        if (KVCBitmapProviderCache.hasGlobalCacheAlias()) {
            return new KVCBitmapProviderCache(KVCBitmapProviderCache.getGlobalCacheAlias(), threads);
        } else {
            return new NonCacheThread();
        }
    }

    /**
     * Builds the same two kinds as the no-argument overload, but the KVC cache receives a null
     * alias and the passed thread count.
     */
    @Deprecated
    public static BitmapProviderCache createDefaultCacheProvider(IKeyspace persistenceConnection, boolean useRAMCache, int bytesRAMCache, int threads) {

        if (KVCBitmapProviderCache.hasGlobalCacheAlias()) {
            return new KVCBitmapProviderCache(null, threads);
        } else {

            return new NonCacheThread();
        }

    }


    /**
     * One worker thread runs requests one at a time in submission order. The pool it passes to
     * providers is the one returned by getBitmapPool.
     */
    private static class NonCacheThread implements BitmapProviderCache {

        private ListeningExecutorService mThreadPool = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1, new NamedThreadFactory("NonCacheThread", Thread.NORM_PRIORITY)));
        private BitmapPool mPool = BitmapPoolFactory.createPool();

        @Override
        public ListenableFuture<Bitmap> getBitmap(final BitmapProvider provider, final VirtualDataObject image) {
            return mThreadPool.submit(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return provider.getBitmap(mPool, image.getAbstraction(OperationLocalFile.class).getFile());
                }
            });
        }

        @Override
        public BitmapPool getBitmapPool() {
            return mPool;
        }

        /**
         * shutdownNow interrupts the running decode and drops queued ones, and the bitmap pool is
         * not released here.
         */
        @Override
        public void destroy() {
            mThreadPool.shutdownNow();
        }
    }
}
