/*
 * Static wrappers around framework calls available from API level 11. Each wrapper suppresses
 * lint's NewApi check, so callers can keep level-dependent calls in one class. It extends API10,
 * so the wrappers for lower levels can also be called through this class name.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

public class API11 extends API10
{
	/**
	 * Holds the software layer type as a constant with value 1, for passing to View_setLayerType.
	 */
	public interface View
	{
		@SuppressLint("InlinedApi")
		int LAYER_TYPE_SOFTWARE = 1;
	}

	@SuppressLint("NewApi")
	public static void View_setLayerType(android.view.View v, int layer_type, Paint p)
	{
		v.setLayerType(layer_type, p);
	}

	@SuppressLint("NewApi")
	public static void BitmapOptions_inMutable(BitmapFactory.Options options, boolean mutable)
	{
		options.inMutable = mutable;
	}

	@SuppressLint("NewApi")
	public static int SQLiteStatement_executeUpdateDelete(SQLiteStatement stmt)
	{
		return stmt.executeUpdateDelete();
	}

	@SuppressLint("NewApi")
	public static void BitmapOptions_setInBitmap(BitmapFactory.Options options, Bitmap collectBitmap)
	{
		// inBitmap asks BitmapFactory to reuse the given bitmap's memory for the next decode, so
		// that bitmap must not be in use elsewhere.
		options.inBitmap = collectBitmap;
	}

	@SuppressLint("NewApi")
	public static void View_setAlpha(android.view.View view, float alpha)
	{
		view.setAlpha(alpha);
	}

}
