/*
 * Replaces the API1 directory helpers with the Context calls added in API level 8, so callers need
 * this class only on level 8 and up.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;

/**
 * Calls added in API level 8.
 */
public class API8 extends API1
{
	@SuppressLint("NewApi")
	public static File Context_getExternalCacheDir(Context context)
	{
		return context.getExternalCacheDir();
	}

	@SuppressLint("NewApi")
	public static File Context_getExternalFilesDir(Context context)
	{
		// The null type gives the files root itself, without a type subdirectory.
		return context.getExternalFilesDir(null);
	}
}
