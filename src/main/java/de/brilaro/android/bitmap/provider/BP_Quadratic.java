/*
 * Produces a square thumbnail of a file. The image is decoded with short-edge scaling to the inner
 * size, and its centred square is cut out. That square is copied onto a gray square of the total
 * size, offset by the border. The target bitmap comes from the given pool, or is created new when
 * the pool is null. getVersion returns a string built from total size and border, and setBorder
 * rebuilds it.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.core.graphics.Rect;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.io.File;

public class BP_Quadratic implements BitmapProvider {

    public final static int ID = 468462;
	
	private static final boolean DEBUG = true;
	
	/** Total photo size. */private int mSizeTotal;
	/** Border margin. */private int mSizeBorder;
	private String mCfgHash;
	
	private Bitmap.Config mBitmapType = Bitmap.Config.ARGB_8888;
	
	public BP_Quadratic(int size, int sizeBorder){
		mSizeTotal = size;
		mSizeBorder = sizeBorder;
		mCfgHash = "" + size + sizeBorder;
	}
	
	@Override
	public Bitmap getBitmap(BitmapPool bitmapPool, File f) throws Exception {
		// The inner photo area, e.g. size 200 and border 10 give 180.
		final int sizeDst = mSizeTotal - mSizeBorder * 2;
		Rect rectSrc = new Rect();
		Rect rectDst = new Rect(mSizeBorder, mSizeBorder, mSizeTotal - mSizeBorder, mSizeTotal - mSizeBorder);
		Paint bgPaint = new Paint();
		bgPaint.setColor(0xffaaaaaa);
		
		IBitmap decodedBuffer;

        final String fname = f.getAbsolutePath();
        final ScaleOptions so = new ScaleOptions(ScaleOptions.SCALE_SHORT_EDGE, sizeDst, sizeDst);

        // start decoding
        decodedBuffer =  BitmapFactoryFactory.getInstance().getBitmapFactory().decode(fname, so, IBitmap.DS_PLATFORM_IMAGE, true);
		// These offsets centre a sizeDst square in the decoded image. For a 240x180 decode and
		// sizeDst 180: l = 120 - 90 = 30 and t = 0, so the crop is (30, 0, 210, 180). A decode
		// smaller than sizeDst gives negative offsets, and the clamps below then reduce the crop
		// to the whole image.
		final int l = -(sizeDst / 2 - decodedBuffer.getWidth() / 2);
		final int t = -(sizeDst / 2 - decodedBuffer.getHeight() / 2);
		rectSrc.set(l, t, decodedBuffer.getWidth() - l, decodedBuffer.getHeight()- t);
		rectSrc.left	= Math.max(0, rectSrc.left);
		rectSrc.top		= Math.max(0, rectSrc.top);
		rectSrc.right	= Math.min(rectSrc.right, decodedBuffer.getWidth());
		rectSrc.bottom	= Math.min(rectSrc.bottom, decodedBuffer.getHeight());
		Bitmap res = createBitmap(bitmapPool, decodedBuffer, mSizeTotal, mSizeBorder, rectDst, rectSrc, bgPaint);
		// The decoded buffer is released only after createBitmap, because the blit reads from it.
		decodedBuffer.destroy();
		
		if (DEBUG) Log.d(getClass(), "### generating a new thumbnail with: BP_Quadratic");
		return res;
	}
	
	/** 
	 * Create a squared Bitmap with a decoded image, a background and optionally a border.
	 * @param photo Bitmap with the photo to be drawn in the bitmap.
	 * @param mRectDst Destination rectangle of the photo.
	 * @param mBgPaint Paint to be used to fill the background.
	 * 
	 * @return The created Bitmap.
	 */ 
	private Bitmap createBitmap(BitmapPool bitmapPool, IBitmap photo, int sizeTotal, int borderSize, Rect mRectDst, Rect mRectSrc, Paint mBgPaint) throws Exception{
		
		final Rect myRect = new Rect(mRectSrc.left, mRectSrc.top, mRectSrc.right, mRectSrc.bottom);

		Bitmap res;
		// A borrowed bitmap may hold earlier pixels. The background below covers all of it,
		// because rectDst grown by the border is (0, 0, sizeTotal, sizeTotal).
		if(bitmapPool == null)
			res = Bitmap.createBitmap(sizeTotal, sizeTotal, mBitmapType);
		else
			res = bitmapPool.borrowBitmap(sizeTotal, sizeTotal, mBitmapType);
		Canvas c = new Canvas(res);
		
		// background
		c.drawRect(mRectDst.left - borderSize, mRectDst.top - borderSize, mRectDst.right + borderSize, mRectDst.bottom + borderSize, mBgPaint);

		// draw photo
        WDYBitmapBuffer bufferRes = WDYBitmapBuffer.createBitmapBuffer(res);
        try{
            // The photo's top-left goes to (mSizeBorder, mSizeBorder). A crop smaller than sizeDst
            // leaves gray showing to its right or bottom.
            BitmapFactoryFactory.getInstance().getBitmapFactory().blit(photo, myRect, bufferRes, mSizeBorder, mSizeBorder);
        }
        catch (Exception e){
            throw e;
        }
		return res;
	}

	/**
	 * The version string is rebuilt so that getVersion reflects the new border.
	 */
	public void setBorder(int border) {
		mSizeBorder = border;
		mCfgHash = "" + mSizeTotal + mSizeBorder;
	}

	@Override
    public int getLongestQuadraticSize() {
        // This returns the inner photo edge, not the total bitmap size.
        return mSizeTotal - mSizeBorder * 2;
    }

	@Override
	public String getVersion() {
		return mCfgHash;
	}
}
