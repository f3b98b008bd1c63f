/*
 * Drives a UIController through a module on TestApp. ModCtrl creates the controller when the
 * module is created and shows StateA as the first state. The tests switch between StateA and
 * StateB through action bar items and check the history, titles, the controller's single child
 * view and how often each state appeared. Further tests cover swapping a view, data kept per state
 * and per type, and a custom action bar view. After each action the main looper runs for two
 * seconds, so switch animations and posted work finish before the checks.
 */
package de.brilaro.android.core.ui.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.TestApp;
import de.brilaro.android.core.db.keyvalue.IKeyspacePoolAndroid;
import de.brilaro.android.core.db.keyvalue.KeyspacePoolAndroid;
import de.brilaro.android.core.db.keyvalue.KeyspacePoolManagerAndroid;
import de.brilaro.android.core.modules.activity.AbsModUIController;
import de.brilaro.plantiety.R;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.keyvalue.KeyspacePoolManager;
import de.brilaro.test.AndroidHostTest;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@Config(application = TestApp.class)
public class UIControllerTest extends AndroidHostTest
{
	/**
	 * A minimal controller on TestActivity. The second constructor supplies a key-value pool for
	 * the data test; the first passes none.
	 */
	static class Ctrl extends UIController<TestApp.TestActivity>
	{
		Ctrl(TestApp.TestActivity activity)
		{
			super(activity, null, null);
		}

		Ctrl(TestApp.TestActivity activity, IKeyspacePoolAndroid pool)
		{
			super(activity, pool, null);
		}
	}

	/** creates its controller on module creation, as the app's module does */
	static class ModCtrl extends AbsModUIController<Ctrl>
	{
		/**
		 * Set in createFirstUIS to whether it ran on the main looper's thread.
		 */
		boolean	mFirstOnMainThread;
		Ctrl	mCreated;

		ModCtrl()
		{
			super("ui");
		}

		@Override
		public ModuleLifecycle onModuleCreate(ActivityModuleManager moduleManager)
		{
			// Stored because getUIController below returns this field.
			mCreated = createUIController();
			return super.onModuleCreate(moduleManager);
		}

		@Override
		public Ctrl getUIController()
		{
			return mCreated;
		}

		@Override
		protected Ctrl createUIController()
		{
			return new Ctrl((TestApp.TestActivity) getContext());
		}

		@Override
		protected void createFirstUIS(Ctrl controller) throws SwitchingException
		{
			mFirstOnMainThread = Looper.myLooper() == Looper.getMainLooper();
			// Building the state is the whole step; nothing else is done with the object.
			new StateA(controller);
		}
	}

	/** a state showing one text view */
	abstract static class State extends AbsUserInterfaceState<Ctrl>
	{
		/**
		 * The one child added in the constructor; layout and measure pass straight to it.
		 */
		TextView	mView;
		/**
		 * Counts onAppear calls; every switch checks that the new state appeared exactly once.
		 */
		int			mAppeared;

		State(Ctrl c, String name) throws SwitchingException
		{
			super(c, name);
			mView = new TextView(c.getContext());
			mView.setText(name);
			addView(mView);
		}

		@Override
		protected void onAppear()
		{
			mAppeared++;
		}

		@Override
		protected void release()
		{
		}

		@Override
		public void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// Fills the state's whole area, right minus left by bottom minus top: 0,0 to 480,800
			// gives 480 by 800.
			if (mView != null)
				mView.layout(0, 0, r - l, b - t);
		}

		@Override
		public void onMeasure(int w, int h)
		{
			if (mView != null)
				mView.measure(w, h);
		}

		@Override
		protected boolean releasePriorStateChange(Runnable onRelease)
		{
			// Returns false for every state here, and onRelease is never called by the state.
			return false;
		}
	}

	static class StateA extends State
	{
		StateA(final Ctrl c) throws SwitchingException
		{
			super(c, "A");
			// Title, menu and the about action take effect together on apply(). The action moves
			// forward to a new StateB.
			c.getActionbarConfigurator().setTitle("Screen A").setActionbarMenu(R.menu.menu_start)
					.addAction(R.id.action_about, new StandardActionbarConfigurator.OnMenuItemClicked()
					{
						@Override
						public void onMenuItemClicked(MenuItem item)
						{
							// The switch is built inside setGoingForward, which leaves StateA in
							// the history, as the first test checks.
							setGoingForward(new OnSwitchState()
							{
								@Override
								public void switchState() throws SwitchingException
								{
									new StateB(c);
								}
							});
						}
					}).apply();
		}

		@Override
		public String getName()
		{
			return "A";
		}
	}

	static class StateB extends State
	{
		StateB(final Ctrl c) throws SwitchingException
		{
			super(c, "B");
			// The up action goes backward to a new StateA, which leaves the history empty again.
			c.getActionbarConfigurator().setHierarchyUpAction("Screen B", new StandardActionbarConfigurator.OnMenuItemClicked()
			{
				@Override
				public void onMenuItemClicked(MenuItem item)
				{
					setGoingBackward(new OnSwitchState()
					{
						@Override
						public void switchState() throws SwitchingException
						{
							new StateA(c);
						}
					});
				}
			}).apply();
		}

		@Override
		public String getName()
		{
			return "B";
		}
	}

	private static void settle()
	{
		// Two seconds of looper time let switch animations and delayed posts run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void switchesForwardAndBackWithHistoryAndActionBar() throws Exception
	{
		ModCtrl mod = new ModCtrl();
		TestApp.sModules.clear();
		TestApp.sModules.add(mod);
		ActivityController<TestApp.TestActivity> ac = Robolectric.buildActivity(TestApp.TestActivity.class).setup();
		settle();
		TestApp.TestActivity activity = ac.get();
		Ctrl ctrl = mod.getUIController();
		assertTrue(mod.mFirstOnMainThread);
		State a = (State) ctrl.getCurrentUIS();
		assertTrue(a instanceof StateA);
		assertEquals(1, a.mAppeared);
		assertEquals("Screen A", activity.getSupportActionBar().getTitle());
		RoboMenu menu = new RoboMenu(activity);
		// Either outcome passes, since the menu only has to be filled, whatever
		// onCreateOptionsMenu returns.
		assertTrue(activity.onCreateOptionsMenu(menu) || menu.size() > 0);
		assertNotNull(menu.findItem(R.id.action_about));

		// menu item: forward to B
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about)));
		settle();
		State b = (State) ctrl.getCurrentUIS();
		assertTrue(b instanceof StateB);
		assertEquals(1, b.mAppeared);
		assertFalse(ctrl.isSwitching());
		assertSame(StateA.class, ctrl.getLastStateFromHistory());
		assertEquals("Screen B", activity.getSupportActionBar().getTitle());
		// After the switch, only the new state's view stays as the controller's child.
		assertEquals(1, ctrl.getChildCount());
		assertSame(b.mView, ctrl.getChildAt(0));

		// up action: back to a new A, history empty again (menu clicks are debounced for 500 ms)
		Thread.sleep(600);
		// The 600 ms wait above is longer than the debounce, so this click is not dropped.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		settle();
		assertTrue(ctrl.getCurrentUIS() instanceof StateA);
		assertNull(ctrl.getLastStateFromHistory());
		assertEquals("Screen A", activity.getSupportActionBar().getTitle());
		// the controller on screen is the one the module hands out
		View content = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(ctrl.getContentView(), content);
		try
		{
			// A state of the current state's class is refused with SwitchingException, and the
			// current state stays on screen.
			new StateA(ctrl);
			fail("a state of the current state's class");
		}
		catch (SwitchingException e)
		{
			assertTrue(ctrl.getCurrentUIS() instanceof StateA);
		}

		// without animations the new state appears once, too
		Thread.sleep(600);
		// Turns animations off for one switch only; afterwards areStateSwitchAnimsEnabled is true
		// again.
		ctrl.disableAnimForNextStateSwitch();
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about)));
		settle();
		assertEquals(1, ((State) ctrl.getCurrentUIS()).mAppeared);
		assertTrue(ctrl.areStateSwitchAnimsEnabled());

		// back on a state that does not consume it leaves the app
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The back key goes to StateA, which does not consume it, so the activity finishes.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void swapWithoutDisablingReplacesTheOldView() throws Exception
	{
		ModCtrl mod = new ModCtrl();
		TestApp.sModules.clear();
		TestApp.sModules.add(mod);
		Robolectric.buildActivity(TestApp.TestActivity.class).setup();
		settle();
		Ctrl ctrl = mod.getUIController();
		State a = (State) ctrl.getCurrentUIS();
		TextView next = new TextView(ctrl.getContext());
		// With false the old view is not disabled first; after settling, next is the controller's
		// only child.
		a.swapView(a.mView, next, false);
		settle();
		assertEquals(1, ctrl.getChildCount());
		assertSame(next, ctrl.getChildAt(0));
	}

	@Test
	public void eachPartitionAndStateKeepsItsOwnData() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// A pool manager on the app's files folder with pool.cfg, loaded and then pointed at the
		// same folder as its default keyspace folder.
		KeyspacePoolManagerAndroid manager = new KeyspacePoolManagerAndroid(app, app.getFilesDir(), "pool.cfg");
		manager.load();
		manager.updateSettings(new HashMap<String, String>(Map.of(KeyspacePoolManager.DEFAULT_KEYSPACE_FOLDER,
				app.getFilesDir().getPath())));
		// Handed to the controller through the overridden createUIController, so the data calls
		// below have storage.
		final IKeyspacePoolAndroid pool = new KeyspacePoolAndroid(app, manager);
		ModCtrl mod = new ModCtrl()
		{
			@Override
			protected Ctrl createUIController()
			{
				return new Ctrl((TestApp.TestActivity) getContext(), pool);
			}
		};
		TestApp.sModules.clear();
		TestApp.sModules.add(mod);
		TestApp.TestActivity activity = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
		settle();
		Ctrl ctrl = mod.getUIController();
		State home = (State) ctrl.getCurrentUIS();
		// Moves on to StateB, so two states exist that can store under the same key.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		settle();
		State detail = (State) ctrl.getCurrentUIS();
		// Transient data is kept per state: key k holds 120 for home and 480 for detail. get()
		// waits for each save to finish.
		ctrl.saveDataTransient("k", home, 120).get();
		ctrl.saveDataTransient("k", detail, 480).get();
		assertEquals(120, ctrl.loadDataTransient("k", home).get());
		assertEquals(480, ctrl.loadDataTransient("k", detail).get());
		// Persistent data is kept per class, so k under String and k under Integer stay apart.
		ctrl.saveDataPersistent("k", String.class, 120).get();
		ctrl.saveDataPersistent("k", Integer.class, 480).get();
		assertEquals(120, ctrl.loadDataPersistent("k", String.class).get());
		assertEquals(480, ctrl.loadDataPersistent("k", Integer.class).get());
	}

	@Test
	public void firstStateShowsItsCustomView() throws Exception
	{
		final View custom = new View(RuntimeEnvironment.getApplication());
		ModCtrl mod = new ModCtrl()
		{
			@Override
			protected void createFirstUIS(Ctrl controller) throws SwitchingException
			{
				// StateB is the first state here; the custom view is set and applied after it.
				new StateB(controller);
				controller.getActionbarConfigurator().setCustomView(custom).apply();
			}
		};
		TestApp.sModules.clear();
		TestApp.sModules.add(mod);
		TestApp.TestActivity activity = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
		settle();
		assertNotNull(custom.getParent());
		// The custom view sits inside a container, and the action bar's custom view is that
		// container.
		assertSame(activity.getSupportActionBar().getCustomView(), custom.getParent());
	}
}
