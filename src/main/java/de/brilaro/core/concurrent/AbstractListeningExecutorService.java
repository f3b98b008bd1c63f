/*
 * Turns every submit variant into a ListenableFutureTask handed to execute, which subclasses
 * supply together with the lifecycle methods. The newTaskFor overrides make the inherited
 * invokeAll and invokeAny build the same task type.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

/**
 * Wraps every submitted task in a {@link ListenableFutureTask} and hands it to {@link #execute(Runnable)}.
 */
public abstract class AbstractListeningExecutorService extends AbstractExecutorService implements ListeningExecutorService {

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		return ListenableFutureTask.create(runnable, value);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		return ListenableFutureTask.create(callable);
	}

	@Override
	public ListenableFuture<?> submit(Runnable task) {
		// Passing null as the result makes get return null after the runnable finishes.
		return submit(task, null);
	}

	@Override
	public <T> ListenableFuture<T> submit(Runnable task, T result) {
		if (task == null) {
			throw new NullPointerException();
		}
		ListenableFutureTask<Void, T> t = ListenableFutureTask.create(task, result);
		execute(t);
		return t;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> ListenableFuture<T> submit(Callable<T> task) {
		// Checked first, so a ProgressCallable submitted as a plain Callable still gets init and
		// progress; instanceof is false for null, which then reaches the null check below.
		if (task instanceof ProgressCallable) {
			return submit((ProgressCallable<Object, T>) task);
		}
		if (task == null) {
			throw new NullPointerException();
		}
		ListenableFutureTask<Void, T> t = ListenableFutureTask.create(task);
		execute(t);
		return t;
	}

	/**
	 * The callable is bound to its task before it runs, so its progress and cancel state reach that task.
	 */
	@Override
	public <Progress, Result> ListenableProgressFuture<Progress, Result> submit(ProgressCallable<Progress, Result> task) {
		if (task == null) {
			throw new NullPointerException();
		}
		ListenableFutureTask<Progress, Result> t = ListenableFutureTask.create(task);
		// Bound before execute, because once the task is handed over it may start on another
		// thread at once.
		task.init(t);
		t.setHasProgress(true);
		execute(t);
		return t;
	}
}
