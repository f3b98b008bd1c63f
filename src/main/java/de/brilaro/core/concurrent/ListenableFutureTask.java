/*
 * Turns a FutureTask into a listenable future that can also push progress values to progress
 * callbacks. When the task ends, FutureTask calls done(), which runs the listeners collected in
 * executionList. Plain callbacks are handed to Futures.addCallback. Progress callbacks are also
 * kept in mProgressCallbacks, so that progressPublish, called from
 * ProgressCallable.publishProgress, can reach them. Static factories build tasks from callables or
 * runnables, futures that are already failed or already successful, and tasks chained to run after
 * another future succeeds.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link FutureTask} which is also a {@link ListenableFuture} and which can publish progress to registered
 * {@link FutureProgressCallback}s.
 */
public final class ListenableFutureTask<Progress, V> extends FutureTask<V> implements ListenableFuture<V>, ListenableProgressFuture<Progress, V> {
	private static final Runnable EMPTY_JOB = new Runnable() {
		public void run() {
		}
	};
	private final ExecutionList executionList = new ExecutionList();
	/**
	 * Created lazily by the first progress callback; copy-on-write so progressPublish can iterate
	 * on the worker thread while callbacks are still being added.
	 */
	private CopyOnWriteArrayList<FutureProgressCallback<Progress, ? super V>> mProgressCallbacks;
	private boolean mHasProgress = false;

	private ListenableFutureTask(Runnable runnable, V result) {
		super(runnable, result);
	}

	ListenableFutureTask(Callable<V> callable) {
		super(callable);
	}

	public static <V> ListenableFutureTask<Void, V> create(Callable<V> callable) {
		return new ListenableFutureTask<Void, V>(callable);
	}

	public static <Progress, V> ListenableFutureTask<Progress, V> create(ProgressCallable<Progress, V> callable) {
		return new ListenableFutureTask<Progress, V>(callable);
	}

	/**
	 * resultType only fixes V; its value is never read.
	 */
	public static <V> FutureEvent<V> create(Class<V> resultType) {
		return new FutureEvent<V>();
	}

	public boolean hasProgress() {
		return mHasProgress;
	}

	void setHasProgress(boolean set) {
		mHasProgress = set;
	}

	/**
	 * this is a proxy creator for a future, failing with an exception
	 * 
	 * @param <V>
	 * @param failCause
	 *            the exception the future fails with, may not be null
	 */
	public static <V> ListenableFuture<V> create(final Exception failCause) {
		// Checked up front so a null cause fails the caller at once instead of inside the returned
		// future.
		if (failCause == null) {
			throw new RuntimeException("failcause may not be null");
		}

		// The callable rethrows failCause, so the returned future ends as failed with that cause
		// on the executor's thread.
		return MoreExecutors.futureThreadExecutor().submit(new Callable<V>() {
			@Override
			public V call() throws Exception {
				throw failCause;
			}
		});

	}

	/**
	 * This creates an immediately successful ListenableFuture<V> for a given V
	 * 
	 * @param result
	 */
	public static <V> ListenableFuture<V> create(final V result) {

		// Already complete: get never blocks and returns result, cancel always reports false, and
		// callbacks get onSuccess synchronously on the registering thread, ignoring any executor.
		ListenableFuture<V> r = new ListenableFuture<V>() {

			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return false;
			}

			@Override
			public V get() throws InterruptedException, ExecutionException {
				return result;
			}

			@Override
			public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				return result;
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public boolean isDone() {
				return true;
			}

			@Override
			public void addListener(Runnable listener, Executor executor) {
				// A null executor means the listener runs inline on the caller's thread.
				if (executor == null) {
					listener.run();
				} else {
					executor.execute(listener);
				}
			}

			@Override
			public void addCallback(FutureCallback<? super V> callback, Executor executor) {
				callback.onSuccess(result);
			}

			@Override
			public void addCallback(FutureCallback<? super V> callback) {
				callback.onSuccess(result);
			}

		};

		return r;
	}

	/**
	 * Creates a task for the given callable which is run as soon as the other future succeeds. If the other future
	 * fails, the task fails with the same cause.
	 * 
	 * @param other
	 * @param callable
	 */
	public static <Progress, V, O> ListenableFutureTask<Progress, V> wrap(ListenableFuture<O> other, final Callable<V> callable) {
		// Not started here; it runs only once other reports success.
		final ListenableFutureTask<Progress, V> newWrappedGuy = new ListenableFutureTask<Progress, V>(callable);
		other.addCallback(new FutureCallback<O>() {
			@Override
			public void onSuccess(O result) {
				// The callable runs on whatever thread delivers other's success, and other's
				// result is discarded.
				newWrappedGuy.run();
			}

			@Override
			public void onFailure(Throwable t) {
				// The task fails with the same Throwable, and its done() then fires its listeners.
				newWrappedGuy.setException(t);
			}
		});

		return newWrappedGuy;
	}

	public static <Progress, V> ListenableFutureTask<Progress, V> create(Runnable runnable, V result) {
		return new ListenableFutureTask<Progress, V>(runnable, result);
	}

	@Override
	public void addListener(Runnable listener, Executor exec) {
		executionList.add(listener, exec);
	}

	@Override
	protected void done() {
		// FutureTask calls done() once on any completion, whether normal, failed or cancelled, so
		// listeners run only after the outcome is fixed.
		executionList.execute();
	}

	@Override
	public void setException(Throwable t) {
		// Widened to public; as in FutureTask, it has no effect once the task has completed.
		super.setException(t);
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback, Executor executor) {
		// Progress callbacks are routed to addCallbackProgress, which registers them without the
		// given executor.
		if (callback instanceof FutureProgressCallback) {
			addCallbackProgress((FutureProgressCallback<Progress, V>) callback);
		} else {
			Futures.addCallback(this, callback, executor);
		}
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback) {
		if (callback instanceof FutureProgressCallback) {
			addCallbackProgress((FutureProgressCallback<Progress, V>) callback);
		} else {
			Futures.addCallback(this, callback);
		}
	}

	public void addCallbackProgress(FutureProgressCallback<Progress, ? super V> callback) {

		// Completion is registered first. A PostFutureProgressCallback then gets init, which posts
		// onPreExecute to its handler. This also happens when it arrives wrapped in a
		// Futures.WeakFutureProgressCallback whose delegate is non-null.
		Futures.addCallback(this, callback);

		if (callback instanceof PostFutureProgressCallback) {
			PostFutureProgressCallback<Progress, V> cb = (PostFutureProgressCallback<Progress, V>) callback;
			cb.init(this);
		} else if (callback instanceof Futures.WeakFutureProgressCallback) {
			Futures.WeakFutureProgressCallback<Progress, ? super V> wf = (Futures.WeakFutureProgressCallback<Progress, ? super V>) callback;
			FutureProgressCallback<Progress, ? super V> del = wf.getDelegate();
			if (del != null) {
				if (del instanceof PostFutureProgressCallback) {
					PostFutureProgressCallback<Progress, V> cb = (PostFutureProgressCallback<Progress, V>) del;
					cb.init(this);
				}
			}
		}

		ensureProgressList();
		mProgressCallbacks.add(callback);

	}

	private void ensureProgressList() {
		if (mProgressCallbacks == null) {
			mProgressCallbacks = new CopyOnWriteArrayList<FutureProgressCallback<Progress, ? super V>>();
		}
	}

	/**
	 * Calls onProgressUpdate synchronously on the publishing thread, in registration order; a
	 * value published before any progress callback is registered is dropped.
	 */
	void progressPublish(Progress p) {
		if (mProgressCallbacks != null) {
			for (FutureProgressCallback<Progress, ? super V> cb : mProgressCallbacks) {
				cb.onProgressUpdate(p);
			}
		}
	}
}
