/*
 * Robolectric tests of how application and activity modules are started and how activity events
 * reach them. Recorder modules append each callback to a shared log, so a test can check the order
 * of the calls. The first test checks ordering by priority and the forwarding of keys, menus and
 * pause. The second checks a callback registered with ModActEventDispatcher.
 */
package de.brilaro.android.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import de.brilaro.android.core.modules.activity.AbsModule;
import de.brilaro.android.core.modules.activity.ModActEventDispatcher;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.test.AndroidHostTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * TestApp is the application, so its recording modules and the activity's extra modules take part.
 */
@Config(application = TestApp.class)
public class ModulesTest extends AndroidHostTest
{
	/**
	 * Shared by all Recorder instances and by the callback of the second test; JUnit makes a new
	 * instance per test, so each test starts with an empty list.
	 */
	private final List<String>	mLog	= new ArrayList<String>();

	/**
	 * Activity module that logs each callback with its id; its priority is fixed per instance and
	 * orders it against the other modules.
	 */
	private class Recorder extends AbsModule
	{
		private final int	mPriority;

		Recorder(String id, int priority)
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
		public ModuleLifecycle onModuleCreate(ActivityModuleManager m)
		{
			mLog.add(getId() + " moduleCreate");
			// The base result is returned unchanged, so only the log entry is added.
			return super.onModuleCreate(m);
		}

		@Override
		public void onModuleReady(ActivityModuleManager m)
		{
			mLog.add(getId() + " ready");
		}

		@Override
		public void onActivityResume(ActivityModuleManager m)
		{
			mLog.add(getId() + " resume");
		}

		@Override
		public void onActivityPause(ActivityModuleManager m)
		{
			mLog.add(getId() + " pause");
		}

		@Override
		public boolean onActivityKeyUp(ActivityModuleManager m, int keyCode, KeyEvent event)
		{
			mLog.add(getId() + " key " + keyCode);
			// false lets the key go on to the next module, so both modules log it.
			return false;
		}

		@Override
		public boolean onActivityOptionsItemSelected(ActivityModuleManager m, MenuItem item)
		{
			mLog.add(getId() + " item " + item.getItemId());
			// Only "high" handles the item, so "low item 7" never appears.
			return getId().equals("high");
		}

		@Override
		public boolean onActivityCreateOptionsMenu(ActivityModuleManager m, Menu menu)
		{
			mLog.add(getId() + " menu");
			// false, so the menu call reaches both modules.
			return false;
		}
	}

	@Test
	public void appAndActivityStartModulesByPriorityAndForwardEvents()
	{
		// The list is static, so it is cleared before this test's modules are added.
		TestApp.sModules.clear();
		TestApp.sModules.add(new Recorder("low", 1));
		TestApp.sModules.add(new Recorder("high", 50));
		// setup runs the activity through create, start and resume.
		ActivityController<TestApp.TestActivity> c = Robolectric.buildActivity(TestApp.TestActivity.class).setup();
		// Runs the tasks queued on the main looper before any order is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Priority 50 is created before priority 1, and each module is created before it becomes
		// ready.
		assertTrue(mLog.indexOf("high moduleCreate") < mLog.indexOf("low moduleCreate"));
		assertTrue(mLog.indexOf("high moduleCreate") < mLog.indexOf("high ready"));
		assertTrue(mLog.indexOf("low moduleCreate") < mLog.indexOf("low ready"));
		assertTrue(mLog.indexOf("high resume") < mLog.indexOf("low resume"));
		// The application tracks the resumed activity as its active one.
		assertEquals(c.get(), ((TestApp) c.get().getApplication()).getActiveActivity());
		// Application modules are created by priority, appHigh (9) before appLow (1), though
		// appLow was added first. All of them are created before any is told of the registered
		// activity.
		assertEquals(Arrays.asList("appHigh moduleCreate", "appLow moduleCreate", "appHigh registered", "appLow registered"),
				TestApp.sAppLog);

		mLog.clear();
		TestApp.TestActivity a = c.get();
		// KEYCODE_VOLUME_UP is key code 24, the number in the log.
		a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		a.onCreateOptionsMenu(new RoboMenu(a));
		// the first module that handles an item ends its dispatch
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(7)));
		// Pause reaches the modules in the same high-then-low order.
		c.pause();
		assertEquals(Arrays.asList("high key 24", "low key 24", "high menu", "low menu", "high item 7",
				"high pause", "low pause"), mLog);
	}

	@Test
	public void eventDispatcherDeliversToRegisteredListener()
	{
		// No extra modules here, so only the callback logs.
		TestApp.sModules.clear();
		ActivityController<TestApp.TestActivity> c = Robolectric.buildActivity(TestApp.TestActivity.class).setup();
		ModActEventDispatcher.ActivityEventCallback cb = new ModActEventDispatcher.ActivityEventCallback()
		{
			@Override
			public void onActivityCreate(ActivityModuleManager m)
			{
				mLog.add("create");
			}

			@Override
			public void onActivityResume(ActivityModuleManager m)
			{
				mLog.add("resume");
			}

			@Override
			public void onActivityPause(ActivityModuleManager m)
			{
				mLog.add("pause");
			}

			@Override
			public void onActivityStop(ActivityModuleManager m)
			{
				mLog.add("stop");
			}
		};
		// Registered after setup, the callback still receives create and resume, so with true it
		// is told of the states the activity already went through.
		assertTrue(ModActEventDispatcher.register(c.get(), cb, true));
		c.pause().stop();
		// After unregistering, the later start and resume log nothing, so the list ends at stop.
		ModActEventDispatcher.unregister(c.get(), cb);
		c.start().resume();
		assertEquals(Arrays.asList("create", "resume", "pause", "stop"), mLog);
	}
}
