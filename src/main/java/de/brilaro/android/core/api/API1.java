package de.brilaro.android.core.api;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Calls available since API level 1; the external app directories are built by hand as
 * <external storage>/Android/data/<package>/{cache|files}.
 */
public class API1 extends API
{
	public static File Context_getExternalCacheDir(Context context)
	{
		return getExternal(context, "cache");
	}

	public static File Context_getExternalFilesDir(Context context)
	{
		return getExternal(context, "files");
	}

	private static File getExternal(Context context, String type)
	{
		File pbase = new File(new File(Environment.getExternalStorageDirectory(), "Android/data"), context.getPackageName());
		return new File(pbase, type);
	}
}
