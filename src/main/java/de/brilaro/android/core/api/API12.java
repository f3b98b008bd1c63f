/*
 * Adds a static wrapper for Bitmap.setHasAlpha to the API11 wrappers, with the NewApi lint check
 * suppressed.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

public class API12 extends API11
{



	@SuppressLint("NewApi")
	public static void Bitmap_setHasAlpha(Bitmap bmp, boolean hasAlpha)
	{
		bmp.setHasAlpha(hasAlpha);
	}
}
