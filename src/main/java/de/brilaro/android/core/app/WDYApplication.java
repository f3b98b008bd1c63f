/*
 * Android application base that, in onCreate, installs a process-wide uncaught-exception handler
 * and builds an ApplicationModuleManager from createModules. It then forwards configuration
 * changes, low memory, activity registration and crashes to that manager. The manager is null
 * until onCreate has run, so every forwarding method depends on that call having happened first.
 */
package de.brilaro.android.core.app;

import android.app.Application;
import android.content.res.Configuration;

import de.brilaro.core.collections.EachResultClosure;
import de.brilaro.core.collections.WeakLinkedList;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Class of each Application
 * <p>
 * Note: must modify AndroidManifest and set this class as the application class like:
 * 
 * <pre>
 * {@code
 * <application android:icon="@drawable/ic_launcher"
 *		android:label="@string/app_name"
 *		android:name=".app.MyApplication" >
 *      ...
 * }
 * </pre>
 */
public abstract class WDYApplication extends Application implements IApplication
{
	private ExceptionHandler mExceptionHandler;
	/**
	 * Activities are held through a WeakLinkedList, and the crash handler skips null entries while
	 * iterating it.
	 */
	private WeakLinkedList<IActivity> mRegisteredActivities = new WeakLinkedList<IActivity>();
	private ApplicationModuleManager mModulManager;

	/**
	 * may be overwritten to also extend it with custom additions.
	 * 
	 * @return
	 */
	protected List<IApplicationModule> createModules()
	{
		return new ArrayList<IApplicationModule>(0);
	}

	@Override
	public ApplicationModuleManager getModuleManager()
	{
		return mModulManager;
	}

	public synchronized void registerActivity(final IActivity activity)
	{
		// Removing first keeps one entry per instance, so a re-registered activity makes the
		// modules see an unregister before the new register.
		unregisterActivity(activity);
		Log.w(getClass(), "...registered activity ", activity);
		mRegisteredActivities.add(activity);
		mModulManager.onActivityRegistered(activity);
	}

	public synchronized void unregisterActivity(final IActivity activity)
	{
		Log.w(getClass(), "...unregistered activity ", activity);
		// The closure matches by identity (==), not equals, and notifies the module manager when
		// it finds the instance.
		mRegisteredActivities.remove(new EachResultClosure<IActivity, Boolean>()
		{
			public Boolean onEach(IActivity itm)
			{
				boolean result = false;
				if (itm == activity)
				{
					mModulManager.onActivityUnregistered(activity);
					result = true;
				}
				return result;
			}
		});
	}

	/**
	 * returns NULL if not activity is currently registered. Otherwise, returns one of the possibly many activities
	 * 
	 * @return
	 */
	public IActivity getActiveActivity()
	{
		// Returns the first element the iteration yields, or null when the list is empty; no other
		// selection is made among several activities.
		for (IActivity activity : mRegisteredActivities)
		{
			return activity;
		}
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.t(getClass(), ".");
		Log.t(getClass(), "############################################################################################################");
		Log.t(getClass(), "brilaro Application [" + getClass().getName() + "]");
		Log.t(getClass(), "############################################################################################################");
		Log.t(getClass(), ".");

		// The constructor makes this handler the default for all threads, chaining nothing unless
		// dispatching is enabled.
		mExceptionHandler = new ExceptionHandler();

		// createModules is called only here; the base version returns an empty list.
		mModulManager = new ApplicationModuleManager(this, createModules());
		mModulManager.onCreate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mModulManager.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mModulManager.onLowMemory();
	}

	private class ExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		private boolean mKillVM = true;
		private boolean mDispatchToDefault = false;
		private Thread.UncaughtExceptionHandler mDefaultHandler;

		public ExceptionHandler()
		{
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

			Thread.setDefaultUncaughtExceptionHandler(this);
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			ex.printStackTrace();
			synchronized (mRegisteredActivities)
			{
				try
				{
					// Failures inside the module or activity crash hooks are caught and printed,
					// so the exit step below still runs.
					mModulManager.onCrash(thread, ex);
					for (IActivity activity : mRegisteredActivities)
					{
						if (activity != null && !activity.isFinishing())
						{
							activity.onCrash(thread, ex);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				// With the flags as initialized, the previous handler is not called and the
				// process is killed, with System.exit(10) after killProcess.
				if (mDispatchToDefault)
				{
					Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
					mDefaultHandler.uncaughtException(thread, ex);
				} else if (mKillVM)// comment this debug line to pause on android vm with your debugger and see the
									// method!
				{
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
				}
			}
		}
	}
}
