/*
 * Keeps two parallel lists in which the runnable at index i pairs with the executor at index i.
 * execute takes both lists under the lock and runs them outside it, in the order they were added.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Holds listeners with their executors until {@link #execute()} runs them, once. A listener added afterwards runs at
 * once. A null executor runs the listener inline.
 */
public final class ExecutionList {
	private List<Runnable> mRunnables = new ArrayList<Runnable>();
	private List<Executor> mExecutors = new ArrayList<Executor>();
	/**
	 * Once true it stays true and both lists are null, so every path checks it before touching
	 * them.
	 */
	private boolean mExecuted;

	public void add(Runnable runnable, Executor executor) {
		if (runnable == null) {
			throw new NullPointerException("runnable");
		}
		synchronized (this) {
			if (!mExecuted) {
				mRunnables.add(runnable);
				mExecutors.add(executor);
				return;
			}
		}
		// Run outside the lock, so a listener that blocks or adds further listeners does not hold
		// the list's monitor.
		run(runnable, executor);
	}

	public void execute() {
		List<Runnable> runnables;
		List<Executor> executors;
		synchronized (this) {
			if (mExecuted) {
				return;
			}
			mExecuted = true;
			runnables = mRunnables;
			executors = mExecutors;
			// Dropping the lists releases the listeners; from now on add runs each new one
			// directly.
			mRunnables = null;
			mExecutors = null;
		}
		for (int i = 0; i < runnables.size(); i++) {
			run(runnables.get(i), executors.get(i));
		}
	}

	private static void run(Runnable runnable, Executor executor) {
		try {
			if (executor == null) {
				runnable.run();
			} else {
				executor.execute(runnable);
			}
		} catch (RuntimeException e) {
			// Only RuntimeException is caught: a failing listener or a rejecting executor is
			// logged and the remaining listeners still run, while an Error stops the loop.
			Log.e(ExecutionList.class, "listener " + runnable + " failed", e);
		}
	}
}
