package de.brilaro.lib.app2;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.concurrent.IHandler;

/**
 * This class provides a wrapper for android handler and make a Android IHandler.
 * It is not necessary to wrap all this method with another class
 */

public class HandlerAndroid extends Handler implements IHandler
{

	public HandlerAndroid()
	{
		super();
	}

	public HandlerAndroid(Callback callback)
	{
		super(callback);
	}

	public HandlerAndroid(Looper looper, Callback callback)
	{
		super(looper, callback);
	}

	public HandlerAndroid(Looper looper)
	{
		super(looper);
	}

	/**
	 * Adapts a plain Handler to IHandler by delegating each call; the returned object is not a
	 * HandlerAndroid, and posted runnables run on that handler's looper.
	 */
	public static IHandler wrap(final Handler handler)
	{
		return new IHandler()
		{

			@Override
			public boolean post(Runnable r)
			{
				return handler.post(r);
			}

			@Override
			public boolean postDelayed(Runnable r, long delayMillis)
			{
				return handler.postDelayed(r, delayMillis);
			}

			@Override
			public void removeCallbacks(Runnable r)
			{
				handler.removeCallbacks(r);
			}

		};
	}
}
