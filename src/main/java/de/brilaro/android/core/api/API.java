package de.brilaro.android.core.api;

import android.os.Build;

/**
 * Root of the API level chain: the SDK level the app runs on.
 */
public class API
{
	public static final int SDK_CURRENT = Build.VERSION.SDK_INT;

	public static int getSdkVersion()
	{
		return SDK_CURRENT;
	}

	public static boolean isHoneycomb()
	{
		return SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
