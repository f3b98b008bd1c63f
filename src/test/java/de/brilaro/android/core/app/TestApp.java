/*
 * Two static lists connect the tests to this application: sModules supplies extra activity
 * modules, and sAppLog records the application modules' callbacks. sAppLog is cleared each time
 * the application builds its modules. It therefore holds only the calls made for the current
 * application instance.
 */
package de.brilaro.android.core.app;

import de.brilaro.android.core.modules.application.AbsModule;
import de.brilaro.android.core.modules.application.ModAppUIProperties;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Application and activity of the framework tests. The application starts the screen metrics and two
 * recording modules;
 * the activity starts the default modules plus those a test puts into {@link #sModules} before
 * building it.
 */
public class TestApp extends WDYApplication
{
	/**
	 * Read only when an activity builds its modules. addAll copies the elements then, so later
	 * changes do not reach an activity already built.
	 */
	public static final List<IActivityModule>	sModules	= new ArrayList<IActivityModule>();
	public static final List<String>			sAppLog		= new ArrayList<String>();

	@Override
	protected List<IApplicationModule> createModules()
	{
		sAppLog.clear();
		List<IApplicationModule> mods = super.createModules();
		// appLow is added before appHigh, yet the test expects appHigh first, so priority, not
		// this order, decides.
		mods.add(new AppRecorder("appLow", 1));
		mods.add(new AppRecorder("appHigh", 9));
		mods.add(new ModAppUIProperties(new UIProperties.Builder(this)));
		return mods;
	}

	private static class AppRecorder extends AbsModule
	{
		private final int	mPriority;

		AppRecorder(String id, int priority)
		{
			super(id);
			mPriority = priority;
		}

		@Override
		public int getPriority()
		{
			return mPriority;
		}

		@Override
		public ModuleLifecycle onModuleCreate(ApplicationModuleManager m)
		{
			sAppLog.add(getId() + " moduleCreate");
			// The base result is returned unchanged, so only the log entry is added.
			return super.onModuleCreate(m);
		}

		@Override
		public void onActivityRegistered(ApplicationModuleManager m, IActivity activity)
		{
			// Logged once for each activity the manager reports as registered.
			sAppLog.add(getId() + " registered");
		}
	}

	public static class TestActivity extends WDYActivityFragment<TestApp>
	{
		@Override
		protected List<IActivityModule> createModules()
		{
			List<IActivityModule> mods = super.createModules();
			// Test modules come after the defaults in the list.
			mods.addAll(sModules);
			return mods;
		}
	}
}
