/*
 * Decodes a file scaled to fit inside the configured width and height minus the border on each
 * side. It returns the decoded image as a platform bitmap, with no padding or background. The
 * border affects only the target size and the version string. The longest-size figure instead uses
 * a fixed 18-pixel margin.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Paint;

import de.brilaro.android.bitmap.BitmapFactoryJpegTurbo;
import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.io.File;

public class BP_RectCenterInside implements BitmapProvider {

	private static final boolean DEBUG = true;

	private int mWidth;
	private int mHeight;
	private int mSizeBorder;
	private String mCfgHash;
	private final int mMaxSize;
	public BP_RectCenterInside(int width, int height, int sizeBorder){
		mWidth = width;
		mHeight = height;
		mSizeBorder = sizeBorder;
		mCfgHash = "" + width + height + sizeBorder;
		// This uses a fixed 18 pixels per side rather than sizeBorder, and setBorder does not
		// change it. For example, 300x200 gives max(264, 164) = 264.
		final int w = mWidth - 18*2;
		final int h = mHeight - 18*2;
		mMaxSize = Math.max(w, h);
	}
	
	@Override
	public Bitmap getBitmap(BitmapPool bitmapPool, File f) throws Exception {
		// For 300x200 with border 10, the image must fit within 280x180.
		final int w = mWidth - mSizeBorder * 2;
		final int h = mHeight - mSizeBorder * 2;

        new Paint().setColor(0xffaaaaaa);

        // start decoding
        final String fname = f.getAbsolutePath();
        final ScaleOptions so = new ScaleOptions(ScaleOptions.SCALE_FIT_INSIDE, w, h);
		IBitmap buffer =  BitmapFactoryFactory.getInstance().getBitmapFactory().decode(fname, so, IBitmap.DS_PLATFORM_IMAGE, true);

		// The result has whatever size the decoder produced and is not padded out to mWidth by
		// mHeight.
		Bitmap res = BitmapFactoryJpegTurbo.convert(buffer);
		if (DEBUG) Log.d(getClass(), "### generating a new thumbnail with: BP_RectCenterInside");
		return res;
	}
	
	public void setBorder(int border) {
		mSizeBorder = border;
		mCfgHash = "" + mWidth + mHeight+ mSizeBorder;
	}
	
	@Override
    public int getLongestQuadraticSize() {
        return mMaxSize;
    }

	@Override
	public String getVersion() {
		return mCfgHash;
	}
}
