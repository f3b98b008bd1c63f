/*
 * Builds a placeholder bitmap for a file without reading the file's contents. It fills a bitmap of
 * the configured size with green, writes the file name in black near the centre and strokes a
 * rectangle inset by 2 pixels.
 */
package de.brilaro.android.bitmap.provider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import de.brilaro.android.bitmap.BitmapPool;
import de.brilaro.android.bitmap.BitmapProvider;

import java.io.File;

public class BP_Debug implements BitmapProvider {

	private Bitmap.Config mConfig;
	
	private int mBackgroundColor = Color.GREEN;
	private int mFontColor = Color.BLACK;

	private int mWidth, mHeight;
	public BP_Debug(int width, int height, Bitmap.Config config){
	    mWidth = width;
	    mHeight = height;
	    mConfig = config;
	}

	@Override
	public Bitmap getBitmap(BitmapPool bitmapPool, File f) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, mConfig);
		
		bmp.eraseColor(mBackgroundColor);
		
		Paint p = new Paint();
		p.setColor(mFontColor);
		int h = 12;
		p.setTextSize(h);
		Canvas c = new Canvas(bmp);
		String t = f.getName();
		float w = p.measureText(t);
		// The x position subtracts half the measured text width to centre the name. The baseline
		// sits 6 pixels above the vertical middle, which is half of the 12-pixel text size.
		c.drawText(f.getName(), mWidth / 2 - w / 2, mHeight / 2 - 6, p);

		p.setStyle(Paint.Style.STROKE);
		c.drawRect(2, 2, mWidth - 2, mHeight - 2, p);
		
		return bmp;
	}

    @Override
    public int getLongestQuadraticSize() {
        return mWidth;
    }

    @Override
	public String getVersion() {
		return "" + mWidth + mHeight + mConfig;
	}
}
