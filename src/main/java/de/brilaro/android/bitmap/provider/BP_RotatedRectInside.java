/*
 * Decodes a file with its long edge scaled to the larger of width and height minus 36. It draws a
 * black outline on the decoded bitmap, then draws it tilted by a random angle onto a bitmap 36
 * pixels larger in each dimension. mRotLeft flips on every call, so consecutive results on one
 * instance tilt in opposite directions, depending on call order.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import de.brilaro.android.bitmap.BitmapFactoryJpegTurbo;
import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.io.File;

public class BP_RotatedRectInside implements BitmapProvider{


	public static final int ID = 484451;
	
	private static final int MAX_THUMBNAIL_ROT = 10;
	
	/** true -> image is rotated to the left. rot change*/
	private boolean mRotLeft = false;
	
	private int mWidth;
	private int mHeight;
	private String mCfgHash;
	private final int mMaxSize;
	
	public BP_RotatedRectInside(int width, int height){
		mWidth = width;
		mHeight = height;
		mCfgHash = "" + width + height;
		final int w = mWidth - 18*2;
		final int h = mHeight - 18*2;
		// For 300x200, w = 264, h = 164 and mMaxSize = 264. This is the same value getBitmap
		// computes as maxSize.
		mMaxSize = Math.max(w, h);
	}
	
	@Override
	public Bitmap getBitmap(BitmapPool bitmapPool, File f) throws Exception {
		new Paint().setColor(0xffaaaaaa);
		
		final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mPaint.setFilterBitmap(true);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(2f);
		
		final int w = mWidth - 18*2;
		final int h = mHeight - 18*2;
				
		
		final String fname = f.getAbsolutePath();
		final int maxSize = Math.max(w, h);
		final ScaleOptions so = new ScaleOptions(ScaleOptions.SCALE_LONG_EDGE, maxSize, maxSize);
		IBitmap buffer = BitmapFactoryFactory.getInstance().getBitmapFactory().decode(fname, so, IBitmap.DS_PLATFORM_IMAGE, true);

		Bitmap bmp = BitmapFactoryJpegTurbo.convert(buffer);
		
		Canvas c = new Canvas(bmp);
		
		final int bw = bmp.getWidth();
		final int bh = bmp.getHeight();
		// The 2-pixel stroke is centred on each line, so along the outer edges at 0 and bw or bh
		// only about 1 pixel falls inside the bitmap.
		c.drawLine(0, 0, bw, 0, mPaint);
		c.drawLine(0, bh, bw, bh, mPaint);
		c.drawLine(0, 0, 0, bh, mPaint);
		c.drawLine(bw, 0, bw, bh, mPaint);
		
		// rotate by a random amount up to MAX_THUMBNAIL_ROT, alternating left and right
		float rot;
		// Math.random() is in [0, 1), so rot lies in (-10, 0] or [0, 10). A draw of 0.3 gives 3
		// degrees, and the next call tilts the other way.
		if(mRotLeft)
			rot = ((float)(-MAX_THUMBNAIL_ROT * Math.random()));
		else
			rot = ((float)( MAX_THUMBNAIL_ROT * Math.random())); 		
		mRotLeft = !mRotLeft;
		
		// There is an 18-pixel margin on each side, around which the tilted image is centred.
		Bitmap res = Bitmap.createBitmap(bmp.getWidth() + 18*2, bmp.getHeight() + 18*2, Bitmap.Config.ARGB_8888);
		c = new Canvas(res);
		
		
		final int offX = res.getWidth()/2;
		final int offY = res.getHeight()/2;
		c.rotate(rot, res.getWidth() / 2, res.getHeight() / 2);
		c.drawBitmap(bmp, offX - bmp.getWidth()/2, offY - bmp.getHeight()/2, mPaint);
		
		// The decoded bitmap is recycled once it has been drawn into the result, which is a
		// separate bitmap.
		bmp.recycle();
		
		return res;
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
