/*
 * Computes the largest centered crop of a source image that has the destination's aspect ratio,
 * writing it into a caller-supplied Rect.
 */
package de.brilaro.android.core.math;

import android.graphics.Rect;

public class UtilMathAndroid {
public static void fitOutsideCenter(int srcWidth, int srcHeight, float dstWidth, float dstHeight, Rect res){
	// Float sizes are truncated toward zero before use.
	fitOutsideCenter(srcWidth,srcHeight,(int)dstWidth,(int)dstHeight,res);
}
	public static void fitOutsideCenter(int srcWidth, int srcHeight, int dstWidth, int dstHeight, Rect res) {
		
		float aspectRatioSrc = srcWidth / (float) srcHeight;
		float aspectRatioDst = dstWidth / (float) dstHeight;
		
		int w;
		int h;
		if (aspectRatioDst < aspectRatioSrc) {
			// Example: source 200x100 (2.0), destination 100x100 (1.0): w=100, h=100, then l=50,
			// t=0 gives (50,0,150,100).
			w = (int) (srcWidth * (aspectRatioDst / aspectRatioSrc));
			h = srcHeight;
		
		} else {
			w = srcWidth;
			// Equals srcWidth*dstHeight/dstWidth; source 100x200 into 100x100 gives h=100 and rect
			// (0,50,100,150).
			h = (int) (srcHeight * (dstHeight / (float) dstWidth) * aspectRatioSrc);
			
		}
		res.set(0,0,w,h);

		int l = (srcWidth / 2 - w / 2);
		int t  = (srcHeight / 2 - h / 2);

		res.set(l, t, l + w, t + h);
		

	}
}
