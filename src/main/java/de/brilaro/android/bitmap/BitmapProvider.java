package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import java.io.File;

public interface BitmapProvider {
	int getLongestQuadraticSize();

	/**
	 * a BitmapProvider can supply a version
	 */
	String getVersion();

	/**
	 * The pool is passed in so the result can be drawn from it; failures propagate.
	 */
	Bitmap getBitmap(BitmapPool pool, File localFile) throws Exception;
}
