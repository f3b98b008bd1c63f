/*
 * Tests AbsModuleManager through a test Manager and test Modules. Manager records ids in created
 * and ready as the base class calls onModuleCreate and onModuleReady. startOnHandler posts
 * startModuleCreation to the manager's handler and waits until it has run. A SYNCHRONOUS Module
 * completes inside onModuleCreate; an ASYNCHRONOUS one waits until the test calls setInitComplete.
 * The first test checks that creation follows priority but waits for dependencies, and that
 * readiness waits for asynchronous completion. The second test checks that broken configurations
 * are rejected.
 */
package de.brilaro.core.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class AbsModuleManagerTest
{
	private static class Manager extends AbsModuleManager<Module>
	{
		/**
		 * Copy-on-write lists, because the handler thread adds to them while the test thread reads
		 * them.
		 */
		final List<String>		created	= new CopyOnWriteArrayList<String>();
		final List<String>		ready	= new CopyOnWriteArrayList<String>();

		Manager(Module... modules)
		{
			super(Arrays.asList(modules));
		}

		void start()
		{
			startModuleCreation();
		}

		/**
		 * Starts on the handler thread, as the app starts its managers on the main thread.
		 */
		void startOnHandler() throws InterruptedException
		{
			// The latch lets the test thread wait up to 5 s for the posted start to run; the
			// assert fails if it never does.
			final CountDownLatch started = new CountDownLatch(1);
			post(new Runnable()
			{
				@Override
				public void run()
				{
					start();
					started.countDown();
				}
			});
			assertTrue(started.await(5, SECONDS));
		}

		void awaitReady(int count) throws InterruptedException
		{
			// Polls up to 500 times at 10 ms, about 5 s, then asserts the exact count, so too many
			// ready modules fail as well as too few.
			for (int i = 0; i < 500 && ready.size() < count; i++) {
				Thread.sleep(10);
			}
			assertEquals(count, ready.size());
		}

		@Override
		public boolean postDelayed(Runnable r, long delayMillis)
		{
			// Delayed posts and their removal both go to the same mHandler that post uses, so all
			// the manager's scheduled work runs on one thread.
			return mHandler.postDelayed(r, delayMillis);
		}

		@Override
		public void removeCallbacks(Runnable r)
		{
			mHandler.removeCallbacks(r);
		}
	}

	private static class Module implements IModule<Manager>
	{
		final String			id;
		final int				priority;
		final ModuleLifecycle	lifecycle;
		final List<ModuleDependency>	dependencies	= new ArrayList<ModuleDependency>();
		boolean					completeInCreate;

		Module(String id, int priority, ModuleLifecycle lifecycle, ModuleDependency... dependsOn)
		{
			this.id = id;
			this.priority = priority;
			this.lifecycle = lifecycle;
			// Synchronous modules complete during creation by default; the second test turns this
			// off to provoke a rejection.
			this.completeInCreate = lifecycle == ModuleLifecycle.SYNCHRONOUS;
			dependencies.addAll(Arrays.asList(dependsOn));
		}

		@Override
		public String getId()
		{
			return id;
		}

		@Override
		public int getPriority()
		{
			return priority;
		}

		@Override
		public List<ModuleDependency> getDependencies()
		{
			return dependencies;
		}

		@Override
		public void reset(Manager moduleManager)
		{
		}

		@Override
		public ModuleLifecycle onModuleCreate(Manager moduleManager)
		{
			moduleManager.created.add(id);
			if (completeInCreate) {
				// Completes from inside onModuleCreate, before the lifecycle is returned to the
				// manager.
				moduleManager.setInitComplete(this);
			}
			return lifecycle;
		}

		@Override
		public void onModuleReady(Manager moduleManager)
		{
			moduleManager.ready.add(id);
		}
	}

	@Test
	public void createsByPriorityAfterDependenciesAndWaitsForAsynchronousModules() throws Exception
	{
		Module low = new Module("low", 1, ModuleLifecycle.SYNCHRONOUS);
		Module high = new Module("high", 10, ModuleLifecycle.SYNCHRONOUS);
		Module needsLow = new Module("needsLow", 5, ModuleLifecycle.SYNCHRONOUS, new ModuleDependency("low"));
		Module async = new Module("async", 3, ModuleLifecycle.ASYNCHRONOUS);
		Module needsAsync = new Module("needsAsync", 20, ModuleLifecycle.SYNCHRONOUS, new ModuleDependency("async"),
				new ModuleDependency("absent", ModuleDependency.DependencyRule.OPTIONAL));
		Manager m = new Manager(low, high, needsLow, async, needsAsync);

		m.startOnHandler();
		m.awaitReady(3);
		// Priorities: needsAsync 20, high 10, needsLow 5, async 3, low 1. needsAsync waits for
		// async and needsLow waits for low, so the order is high, async, low, needsLow. Only the
		// three synchronous modules without a pending dependency are ready.
		assertEquals(Arrays.asList("high", "async", "low", "needsLow"), m.created);
		// The manager is not done while async has not completed.
		assertFalse(m.isDone());

		// an asynchronous module completes later, from its own thread
		m.setInitComplete(async);
		m.awaitReady(5);
		assertEquals(Arrays.asList("high", "async", "low", "needsLow", "needsAsync"), m.created);
		assertTrue(m.isDone());
		// getModules lists the modules by priority, highest first, whatever their creation order.
		assertEquals(Arrays.asList("needsAsync", "high", "needsLow", "async", "low"), idsOf(m.getModules()));
	}

	private static List<String> idsOf(List<Module> modules)
	{
		List<String> ids = new ArrayList<String>();
		for (Module module : modules) {
			ids.add(module.id);
		}
		return ids;
	}

	@Test
	public void rejectsBrokenConfigurations()
	{
		try {
			// The constructor already throws when an obligatory dependency names a module that was
			// not given.
			new Manager(new Module("a", 1, ModuleLifecycle.SYNCHRONOUS, new ModuleDependency("missing")));
			fail("an obligatory dependency on an undeclared module must be rejected");
		} catch (RuntimeException expected) {
		}

		Module lazy = new Module("lazy", 1, ModuleLifecycle.SYNCHRONOUS);
		lazy.completeInCreate = false;
		Manager m = new Manager(lazy);
		try {
			// start throws when a synchronous module returns from onModuleCreate without
			// completing. The check comes after the call, so "lazy" is still recorded as created.
			m.start();
			fail("a synchronous module must complete in onModuleCreate");
		} catch (RuntimeException expected) {
		}
		assertEquals(Collections.singletonList("lazy"), m.created);
	}
}
