package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.BitmapFactoryJpegTurbo;
import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.io.File;

public class BP_QuadraticPolaroid implements BitmapProvider {

    public final static int ID = 5462433;
	
	private static final boolean DEBUG = true;
	private static final int MAX_THUMBNAIL_ROT = 6;
	
	/** true -> image is rotated to the left. rot change*/ private boolean mRotLeft = false;
	/** Total additional space required due to possible image rotation.  */ private final int mAdditionalRotSpace;
	/** Longest quadratic size based on the used cfg */private int mMaxQuadraticSize;
	/** Shadow size. */private final int mSizeShadow;
	/** Border margin. */private final int mSizeBorder;
	private String mCfgHash;
	
	/** 
     * Constructor.
     * @param maxQuadraticSize Surface for the image without image rotation space
     * @param shadowSize Size of the shadow cast by the photo
     * @param whiteborderSize Size of the border that surrounds the photo.
     */
    public BP_QuadraticPolaroid(int maxQuadraticSize, int shadowSize, int whiteborderSize){
    	// Rotation space is four shadow widths, taken out of the requested size. For example, 200
    	// with shadow 5 gives 20 extra and a 180 decode target, so the result stays within 200.
    	mAdditionalRotSpace = shadowSize * 4;
    	mMaxQuadraticSize = maxQuadraticSize - mAdditionalRotSpace;
    	mSizeShadow = shadowSize;
    	mSizeBorder = whiteborderSize;
    	
    	// Built from the constructor arguments only, so it does not change after construction.
    	mCfgHash = "" + maxQuadraticSize + shadowSize + whiteborderSize;
    }
    
    public int getQuadraticDimension(){
    	return mMaxQuadraticSize;
    }
	
	@Override
	public Bitmap getBitmap(BitmapPool bitmapPool, File f) throws Exception {

		final String fname = f.getAbsolutePath();
		final ScaleOptions so = new ScaleOptions(ScaleOptions.SCALE_SHORT_EDGE, mMaxQuadraticSize, mMaxQuadraticSize);
		IBitmap buffer = null;

		buffer =  BitmapFactoryFactory.getInstance().getBitmapFactory().decode(fname, so, IBitmap.DS_PLATFORM_IMAGE, true);

		Bitmap bmp = BitmapFactoryJpegTurbo.convert(buffer);
		
		// rotate by a random amount up to MAX_THUMBNAIL_ROT, alternating left and right
		float rot;
		// The angle is in [0, 6) degrees, and its sign flips on every call, so consecutive
		// thumbnails lean opposite ways.
		if(mRotLeft)
			rot = ((float)(-MAX_THUMBNAIL_ROT * Math.random()));
		else
			rot = ((float) ( MAX_THUMBNAIL_ROT * Math.random())); 		
		mRotLeft = !mRotLeft;
		Bitmap res = BP_Generic.Polaroid(bmp, Bitmap.Config.ARGB_8888, mSizeBorder, mSizeShadow, rot, BP_Generic.SHADOW_DIRECTION_BOTTOM_RIGHT, mAdditionalRotSpace);
		// Polaroid draws into a new bitmap, so the converted photo is no longer needed.
		if(res != bmp)
			bmp.recycle();

		if (DEBUG) Log.d(getClass(), "### generating a new thumbnail with: BP_QuadraticPolaroid");
		
		return res;
	}

    @Override
    public int getLongestQuadraticSize() {
        return mMaxQuadraticSize;
    }

	@Override
	public String getVersion() {
		return mCfgHash;
	}
}
