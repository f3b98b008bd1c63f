/*
 * Holds the pixels of one image in one of four kinds of storage: an Android Bitmap wrapped in a
 * DMABitmap, a direct ByteBuffer, a natively malloc'ed buffer, or a caller-supplied managed
 * buffer. The static createBitmapBuffer overloads choose the kind and fix width, height, color
 * space and byte size. From then on, mDataSource selects the branch taken by getPixels, copy,
 * getAndroidBitmap, destroy and the other storage-dependent methods. Callers bracket pixel access
 * with lockPixels and unlockPixels, or with lockData and unlockData, which only reach the bitmap
 * for the bitmap-backed kind. After destroy, the pixel and size methods throw through
 * checkInternalState.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.kv.KBitmap;
import de.brilaro.core.log.Log;
import de.brilaro.core.pool.internal.GenericKeyedObjectPool;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.base.Effects;
import de.brilaro.graphics.internal.DefaultBitmapImpl;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * this implementation wraps a direct byte buffer or an android {@link android.graphics.Bitmap}
 * 
 * 
 * 
 */
public class WDYBitmapBuffer implements IBitmap {

    /**
     * Color space codes are grouped in ranges that getBytesPerPixel maps to a pixel size: 0 to 19
     * take four bytes, 20 to 39 take three bytes, and 40 takes two bytes. A new code must fall
     * into the range that matches its size.
     */
    public static final int CS_PRE_RGBA_8888 = 0;
    public static final int CS_RGBA_8888 = 1;
    public static final int CS_ARGB_8888 = 2;
    protected static final int CS_START_OF_8888 = 0;
    protected static final int CS_END_OF_8888 = 19;

    public static final int CS_YUV_888 = 20;
    protected static final int CS_START_OF_888 = 20;
    protected static final int CS_END_OF_888 = 39;

    /**
     * Sits outside both ranges, so getBytesPerPixel matches it by equality.
     */
    public static final int CS_YUV420_NV21 = 40;
    // uses either an android.graphics.Bitmap (DATASOURCE_BITMAP) OR raw data (DATASOURCE_BYTEBUFFER)
    
    
    private static final int DATASOURCE_BITMAP = 1;
    private static final int DATASOURCE_BYTEBUFFER = 2;
    private static final int DATASOURCE_MALLOC_BYTEBUFFER = 3;// natively malloc'ed buffer
    private static final int DATASOURCE_MANAGED_BYTEBUFFER = 4;// OR managed buffer from outside
    /**
     * Set only for the bitmap-backed kind and cleared by destroy. getRow and putRow use its null
     * check to reject every other kind.
     */
    private DMABitmap mDataBitmap;

    // managed by direct bytebuffer (for native allocated, delegate destruction)
    private ByteBuffer mDataNativeBuffer;

    /**
     * Set only by the managed-buffer factory, and destroy hands release to it instead of freeing
     * mDataNativeBuffer.
     */
    private BitmapNative.ManagedByteBuffer mManagedByteBuffer;

    /**
     * Fixed at construction. mConfig holds the color space code, which also drives mBytesPerPixel.
     */
    private final int mWidth, mHeight, mConfig;
    private final int mDataSource;

    private final int mBytesPerPixel;
    /**
     * Byte count reported by getOccupiedBytes and getBufferSize. For bitmap-backed buffers it is
     * width times height times bytes per pixel, and for buffer-backed ones it is the full
     * capacity, which may exceed what the pixels need.
     */
    private int mSize;

    /**
     * Set by destroy and read by checkInternalState. Only isDestroyed and destroy access it under
     * the object's monitor.
     */
    private boolean mDestroyed = false;

    /**
     * getBytesPerPixel throws for an unknown code, so no instance is built with one.
     */
    private WDYBitmapBuffer(final int width, final int height, final int config, final int datasource) {
        this.mWidth = width;
        this.mHeight = height;
        this.mConfig = config;
        this.mBytesPerPixel = getBytesPerPixel(config);
        this.mDataSource = datasource;

    }

    /**
     * Only ARGB_8888 bitmaps are wrapped, and they are recorded as CS_PRE_RGBA_8888. Later
     * getAndroidBitmap calls return the wrapped bitmap rather than a copy. Example: 100 by 50
     * gives mSize 100 * 50 * 4 = 20000.
     */
    public final static WDYBitmapBuffer createBitmapBuffer(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RuntimeException("currently only 8888 is supported");
        }

        final WDYBitmapBuffer result = new WDYBitmapBuffer(bitmap.getWidth(), bitmap.getHeight(),
                CS_PRE_RGBA_8888, DATASOURCE_BITMAP);

        result.mDataBitmap = DMABitmapFactory.getInstance().createDMABitmap(bitmap);
        result.mSize = bitmap.getWidth() * bitmap.getHeight() * getBytesPerPixel(result.mConfig);
        return result;
    }

    /**
     * Allocates exactly width * height * bytes per pixel and passes mallocNative on, so destroy
     * later frees the buffer through the same runtime that allocated it.
     */
    public final static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorspace, boolean mallocNative) {
        final int size = width * height * getBytesPerPixel(colorspace);
        return createBitmapBuffer(width, height, colorspace,
                mallocNative ? BitmapNative.getRuntime().malloc(size) : ByteBuffer.allocateDirect(size),
                mallocNative);
    }

    /**
     * Treats the caller's buffer as DATASOURCE_BYTEBUFFER, so destroy will free it through
     * BitmapNative.getVMRuntime().
     */
    public final static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorspace, ByteBuffer bb) {
        return createBitmapBuffer(width, height, colorspace, bb, false);
    }

    /**
     * The needed size is width * height * bits per pixel / 8, multiplied before dividing, so a 4
     * by 2 image at 32 bits per pixel needs 32 bytes. A smaller capacity throws, while a larger
     * one only logs a warning and becomes mSize. Zero dimensions are rejected, and releasing the
     * memory is left to managedBB.
     */
    public final static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorspace, BitmapNative.ManagedByteBuffer managedBB) {
        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("0 dimensions are not making sense, programming error?");
        }
        int datasource = DATASOURCE_MANAGED_BYTEBUFFER;
        final int size = width * height * DefaultBitmapImpl.getBitsPerPixel(colorspace) / 8;
        final ByteBuffer bb = managedBB.getByteBuffer();

        if (size > bb.capacity()) {
            throw new RuntimeException("buffer has not enough space. Available:  " + bb.capacity()
                    + " needed " + size);
        } else if (size != bb.capacity()) {
            Log.w(WDYBitmapBuffer.class, "WARNING: you are mapping a BitmapBuffer to ByteBuffer with a larger size:  " + bb.capacity() + " only needed " + size);
        }

        final WDYBitmapBuffer result = new WDYBitmapBuffer(width, height, colorspace, datasource);
        result.mDataNativeBuffer = bb;
        result.mManagedByteBuffer = managedBB;
        result.mSize = result.mDataNativeBuffer.capacity();
        return result;
    }

    /**
     * Validates like the managed overload but sizes with whole bytes per pixel. mallocNative only
     * records how destroy must free bb, since the buffer itself is not allocated here.
     */
    @Deprecated
    public final static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorspace, ByteBuffer bb, boolean mallocNative) {
        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("0 dimensions are not making sense, programming error?");
        }
        int datasource;
        if (mallocNative) {
            datasource = DATASOURCE_MALLOC_BYTEBUFFER;
        } else {
            datasource = DATASOURCE_BYTEBUFFER;
        }
        final int size = width * height * getBytesPerPixel(colorspace);

        if (size > bb.capacity()) {
            throw new RuntimeException("buffer has not enough space. Available:  " + bb.capacity()
                    + " needed " + size);
        } else if (size != bb.capacity()) {
            Log.w(WDYBitmapBuffer.class, "WARNING: you are mapping a BitmapBuffer to ByteBuffer with a larger size:  " + bb.capacity() + " only needed " + size);
        }

        final WDYBitmapBuffer result = new WDYBitmapBuffer(width, height, colorspace, datasource);
        result.mDataNativeBuffer = bb;
        result.mSize = result.mDataNativeBuffer.capacity();
        return result;
    }

    /**
     * Only CS_PRE_RGBA_8888 is accepted. The direct buffer is sized exactly, so mSize equals width
     * * height * 4.
     */
    public final static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorspace) {
        if (colorspace != CS_PRE_RGBA_8888) {
            throw new RuntimeException("currently only 8888 is supported");
        }

        final WDYBitmapBuffer result = new WDYBitmapBuffer(width, height, CS_PRE_RGBA_8888, DATASOURCE_BYTEBUFFER);

        result.mDataNativeBuffer = ByteBuffer.allocateDirect(width * height * getBytesPerPixel(colorspace));
        result.mSize = result.mDataNativeBuffer.capacity();
        return result;
    }

    /**
     * For the bitmap-backed kind this returns the wrapped bitmap itself. Every other kind yields a
     * new bitmap filled with a copy of the pixels.
     */
    public final static Bitmap createAndroidBitmap(WDYBitmapBuffer src) {
        return src.getAndroidBitmap();
    }

    /**
     * Works like the plain variant, but buffer-backed kinds borrow the target bitmap from pool,
     * keyed by size and config. If borrowing throws, a new bitmap is created instead.
     */
    public final static Bitmap createAndroidBitmap(WDYBitmapBuffer src, GenericKeyedObjectPool<KBitmap, Bitmap> pool) {
        return src.getAndroidBitmap(pool);
    }

    /**
     * Destroys the source only when the returned bitmap is a copy, because for the bitmap-backed
     * kind destroy would recycle the very bitmap being returned.
     */
    public final static Bitmap createAndroidBitmap(WDYBitmapBuffer src, boolean isReleaseSource) {
        final Bitmap bmp = src.getAndroidBitmap();
        if (isReleaseSource && !canShareAndroidBitmap(src)) {
            src.destroy();
        }
        return bmp;
    }

    public final static boolean canShareAndroidBitmap(final WDYBitmapBuffer src) {
        return src.mDataSource == DATASOURCE_BITMAP;
    }

    /**
     * Locks the source, then the destination, and unlocks them in reverse through nested finally
     * blocks, so a failing copy still releases both. notifyPixelsChanged lets a bitmap-backed
     * destination see the new pixels.
     */
    public final static void copy(final WDYBitmapBuffer src, final WDYBitmapBuffer dest) {
        if (!formatEquals(dest, src)) {
            throw new IllegalArgumentException("source and destination must be of same format");
        }
        src.lockPixels();
        try {
            dest.lockPixels();
            try {
                final ByteBuffer srcBuf = src.getPixels();
                final ByteBuffer dstBuf = dest.getPixels();

                BitmapNative.getRuntime().copy(srcBuf, dstBuf);

                dest.notifyPixelsChanged();
            } finally {
                dest.unlockPixels();
            }
        } finally {
            src.unlockPixels();
        }
    }

    /**
     * Has the same shape as the WDYBitmapBuffer overload but checks the format through the IBitmap
     * getters and locks with lockData. No change notification is sent.
     */
    public final static void copy(final IBitmap src, final IBitmap dest) {
        if (src.getColorSpace() != dest.getColorSpace()
                || src.getWidth() != dest.getWidth()
                || src.getHeight() != dest.getHeight()) {
            throw new IllegalArgumentException("source and destination must be of same format");
        }
        final ByteBuffer srcBuf = src.lockData();
        try {
            final ByteBuffer dstBuf = dest.lockData();
            try {
                BitmapNative.getRuntime().copy(srcBuf, dstBuf);
            } finally {
                dest.unlockData(dstBuf);
            }
        } finally {
            src.unlockData(srcBuf);
        }
    }

    /**
     * Null arguments throw rather than yield false. Equality means the same color space code and
     * dimensions, not the same storage kind.
     */
    public final static boolean formatEquals(WDYBitmapBuffer f, WDYBitmapBuffer s) {
        if (f == null || s == null) {
            throw new IllegalArgumentException("arguments must not be null");
        }

        return (f.mConfig == s.mConfig) && (f.mWidth == s.mWidth) && (f.mHeight == s.mHeight);

    }

    private void checkInternalState() {
        if (mDestroyed) {
            throw new RuntimeException("Buffer is already destroyed");
        }

    }

    /**
     * Only a wrapped bitmap needs notification. For buffer-backed kinds this only checks the
     * destroyed state.
     */
    public void notifyPixelsChanged() {
        checkInternalState();
        if (mDataSource == DATASOURCE_BITMAP) {
            mDataBitmap.notifyPixelsChanged();
        }
    }

    /**
     * Rows are packed without padding, so width 100 at 4 bytes per pixel gives 400.
     */
    @Override
    public int getRowBytes() {
        return mWidth * mBytesPerPixel;
    }

    /**
     * A managed source is copied into a plain direct buffer, so the copy owns its memory and
     * destroy frees it through the VM runtime rather than a managed wrapper. The bitmap case
     * copies through Bitmap.copy into a mutable bitmap. The buffer cases allocate mSize bytes and
     * fill them with copyPixelsFromBuffer.
     */
    public WDYBitmapBuffer copy() {
        checkInternalState();

        final WDYBitmapBuffer copied = new WDYBitmapBuffer(mWidth, mHeight, mConfig,
                mDataSource == DATASOURCE_MANAGED_BYTEBUFFER ? DATASOURCE_BYTEBUFFER : mDataSource);
        copied.mSize = mSize;

        switch (mDataSource) {
            case DATASOURCE_BITMAP:
                copied.mDataBitmap = DMABitmapFactory.getInstance().createDMABitmap(mDataBitmap.getBitmap().copy(getAndroidConfig(mConfig), true));
                break;
            case DATASOURCE_BYTEBUFFER:
            case DATASOURCE_MANAGED_BYTEBUFFER:
                copied.mDataNativeBuffer = ByteBuffer.allocateDirect(copied.mSize);
                copied.copyPixelsFromBuffer(this);
                break;
            case DATASOURCE_MALLOC_BYTEBUFFER:
                copied.mDataNativeBuffer = BitmapNative.getRuntime().malloc(copied.mSize);
                copied.copyPixelsFromBuffer(this);
                break;
            default:
                throw new RuntimeException("unkown datasource");
        }
        return copied;
    }

    /**
     * Both buffers are cleared to position 0 and limit capacity before put, so the whole capacity
     * of src is copied regardless of earlier reads. put throws BufferOverflowException if src
     * holds more bytes than this buffer. Afterwards, both positions are left at the end of the
     * copied bytes.
     */
    public void copyPixelsFromBuffer(final WDYBitmapBuffer src) {
        checkInternalState();
        if (getConfig() != src.getConfig() || mHeight != src.mHeight || mWidth != src.mWidth) {
            throw new IllegalArgumentException("buffer specs are not compatible with current buffer. Please check width, height and config");
        }

        // TODO could also depend on the bitmaps directly and use copyPixelsToBuffer/copyPixelsFromBuffer
        lockPixels();
        try {
            final ByteBuffer myBuffer = getPixels();
            ((Buffer) myBuffer).clear();
            src.lockPixels();
            try {
                final ByteBuffer otherBuffer = src.getPixels();
                ((Buffer) otherBuffer).clear();
                myBuffer.put(otherBuffer);
            } finally {
                src.unlockPixels();
            }
        } finally {
            unlockPixels();
        }
    }

    /**
     * Returns mSize, which for buffer-backed kinds is the full capacity.
     */
    @Override
    public int getOccupiedBytes() {
        checkInternalState();
        return mSize;
    }

    @Override
    public int getBufferSize() {
        checkInternalState();
        return mSize;
    }

    private Bitmap getAndroidBitmap() {
        return getAndroidBitmap(null);
    }

    /**
     * Buffer-backed kinds need a color space accepted by getAndroidConfig, otherwise this throws.
     * The buffer is rewound first because Bitmap.copyPixelsFromBuffer reads from the current
     * position. If the pool throws, the exception is printed and a new bitmap is created.
     */
    private Bitmap getAndroidBitmap(GenericKeyedObjectPool<KBitmap, Bitmap> pool) {
        checkInternalState();
        Bitmap result;
        switch (mDataSource) {
            case DATASOURCE_BITMAP:
                result = mDataBitmap.getBitmap();
                break;
            case DATASOURCE_BYTEBUFFER:
            case DATASOURCE_MALLOC_BYTEBUFFER:
            case DATASOURCE_MANAGED_BYTEBUFFER:
                if(pool == null) {
                    result = Bitmap.createBitmap(mWidth, mHeight, getAndroidConfig(mConfig));
                } else {
                    try {
                        result = pool.borrowObject(new KBitmap(mWidth, mHeight, getAndroidConfig(mConfig)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = Bitmap.createBitmap(mWidth, mHeight, getAndroidConfig(mConfig));
                    }
                }
                ((Buffer) mDataNativeBuffer).rewind();
                result.copyPixelsFromBuffer(mDataNativeBuffer);
                break;
            default:
                throw new RuntimeException("unkown datasource");
        }
        return result;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns the same value as getColorSpace.
     */
    @Deprecated
    public int getConfig() {
        return mConfig;
    }

    @Override
    public int getColorSpace() {
        return mConfig;
    }

    /**
     * A wrapped bitmap is erased through Android, and every other kind is filled by
     * Effects.fillColor.
     */
    public void eraseColor(int color) {
        checkInternalState();
        if (mDataSource == DATASOURCE_BITMAP) {
            mDataBitmap.getBitmap().eraseColor(color);
        } else {
            Effects.fillColor(this, color);
        }
    }

    /**
     * Buffer-backed kinds return the stored buffer object itself, so position and limit changes
     * made by one caller are seen by the next. copyPixelsFromBuffer and getAndroidBitmap reset
     * them before use.
     */
    public ByteBuffer getPixels() {
        checkInternalState();
        ByteBuffer result;
        switch (mDataSource) {
            case DATASOURCE_BITMAP:
                result = mDataBitmap.getPixels();
                break;
            case DATASOURCE_BYTEBUFFER:
                result = mDataNativeBuffer;
                break;
            case DATASOURCE_MALLOC_BYTEBUFFER:
                result = mDataNativeBuffer;
                break;
            case DATASOURCE_MANAGED_BYTEBUFFER:
                result = mDataNativeBuffer;
                break;
            default:
                throw new RuntimeException("unkown datasource");
        }
        return result;
    }

    /**
     * Only the bitmap-backed kind locks anything, while the others merely check the destroyed
     * state. Each call should be paired with unlockPixels.
     */
    public void lockPixels() {
        checkInternalState();
        if (mDataSource == DATASOURCE_BITMAP) {
            mDataBitmap.lockPixels();
        }
    }

    public void unlockPixels() {
        checkInternalState();
        if (mDataSource == DATASOURCE_BITMAP) {
            mDataBitmap.unlockPixels();
        }
    }

    @Deprecated
    public int getBytesPerPixel() {
        return mBytesPerPixel;
    }

    /**
     * Maps a code to its range. For example, 3 (inside 0 to 19) gives 4, CS_YUV_888 (20) gives 3,
     * CS_YUV420_NV21 gives 2, and 41 throws.
     */
    @Deprecated
    public static int getBytesPerPixel(int config) {
        int result;
        if (config >= CS_START_OF_8888 && config <= CS_END_OF_8888) {
            result = 4;
        } else if (config >= CS_START_OF_888 && config <= CS_END_OF_888) {
            result = 3;
        } else if (config == CS_YUV420_NV21) {
            result = 2;
        } else {
            throw new RuntimeException("unsupported type: " + config);
        }
        return result;
    }

    /**
     * Only the two RGBA 8888 codes have an Android config, so CS_ARGB_8888 and the YUV codes
     * throw.
     */
    public static Bitmap.Config getAndroidConfig(int config) {
        Bitmap.Config result;
        if (config == CS_PRE_RGBA_8888 || config == CS_RGBA_8888) {
            result = Bitmap.Config.ARGB_8888;
        } else {
            throw new RuntimeException("unsupported type: " + config);
        }
        return result;
    }

    /**
     * Works only on the bitmap-backed kind. rowIndex and the buffer length are passed through to
     * DMABitmap without a check here.
     */
    public void getRow(int[] scanlineBuffer, int rowIndex) {
        checkInternalState();
        if (mDataBitmap == null) {
            throw new RuntimeException("extend me: currently only supported when using android bitmap");
        }
        mDataBitmap.getRow(scanlineBuffer, rowIndex);
    }

    /**
     * Has the same restriction as getRow but writes the row instead of reading it.
     */
    public void putRow(int[] scanlineBuffer, int rowIndex) {
        checkInternalState();
        if (mDataBitmap == null) {
            throw new RuntimeException("extend me: currently only supported when using android bitmap");
        }
        mDataBitmap.putRow(scanlineBuffer, rowIndex);
    }

    /**
     * Only a bitmap-backed CS_PRE_RGBA_8888 buffer is examined, by asking the bitmap for a
     * transparent pixel. Every other buffer reports false.
     */
    public boolean containsValueSmallerThan(int checkAGainst, int length) {
        boolean result;
        if (mConfig == CS_PRE_RGBA_8888 && mDataBitmap != null) {
            result = mDataBitmap.containsTransparentPixel();
        } else {
            result = false;
        }

        return result;
    }

    // not implemented yet: only allocates the target memory and returns null
    public WDYBitmapBuffer createBitmap(WDYBitmapBuffer src, int dstWidth, int dstHeight, boolean filter) {
        float scaleX = (float) src.getWidth() / dstWidth;
        float scaleY = (float) src.getHeight() / dstHeight;

        BitmapNative.getRuntime().alloc(src.getBytesPerPixel() * dstWidth * dstHeight);

        return null;
    }

    @Deprecated
    public void recycle() {
        destroy();
    }

    @Override
    public synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * A second call logs a warning instead of throwing. Each kind is released by its allocator: a
     * wrapped bitmap is recycled, a direct buffer goes to the VM runtime's free, a malloc'ed one
     * goes to the native runtime's free, and a managed one goes to its wrapper, whose IOException
     * is only printed.
     */
    @Override
    public synchronized void destroy() {
        if (mDestroyed) {
            Log.w(getClass(), "wdybitmapbuffer is already dead, but should destroy again");
        } else {
            mDestroyed = true;
            switch (mDataSource) {
                case DATASOURCE_BITMAP:
                    mDataBitmap.getBitmap().recycle();
                    mDataBitmap = null;
                    break;
                case DATASOURCE_BYTEBUFFER:
                    BitmapNative.getVMRuntime().free(mDataNativeBuffer);
                    mDataNativeBuffer = null;
                    break;
                case DATASOURCE_MALLOC_BYTEBUFFER:
                    BitmapNative.getRuntime().free(mDataNativeBuffer);
                    mDataNativeBuffer = null;
                    break;
                case DATASOURCE_MANAGED_BYTEBUFFER:
                    try {
                        mManagedByteBuffer.destroy();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mManagedByteBuffer = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Locks before returning the buffer, so a bitmap-backed buffer's pixels stay held while the
     * caller works. unlockData ignores its argument and simply calls unlockPixels.
     */
    @Override
    public ByteBuffer lockData() {
        lockPixels();
        return getPixels();
    }

    @Override
    public void unlockData(ByteBuffer pData) {
        unlockPixels();
    }

    /**
     * Maps the storage kind to an external code: bitmap gives 1, direct buffer gives 2, and both
     * malloc'ed and managed buffers give 0.
     */
    @Override
    public int getDataSource() {
        int result = 0;
        switch (mDataSource) {
            case DATASOURCE_BITMAP:
                result = 1;
                break;
            case DATASOURCE_BYTEBUFFER:
                result = 2;
                break;
            case DATASOURCE_MALLOC_BYTEBUFFER:
                // same as managed
            case DATASOURCE_MANAGED_BYTEBUFFER:
                break;
            default:
                throw new RuntimeException("unkown datasource " + mDataSource);
        }
        return result;

    }

    /**
     * Delegates to DefaultBitmapImpl, the same source the managed-buffer factory uses for its
     * size.
     */
    @Override
    public int getBitsPerPixel() {
        return DefaultBitmapImpl.getBitsPerPixel(mConfig);
    }
}
