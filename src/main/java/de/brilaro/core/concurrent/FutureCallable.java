package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;

/**
 * The abstract class to implement your complex computation. It can only be executed after it has been bound to its
 * future by a custom pool implementation.
 *
 */
public abstract class FutureCallable<T> implements Callable<T>
{
	private ListenableFuture<T> mFuture;

	void init(ListenableFuture<T> future)
	{
		mFuture = future;
	}


	@Override
	public final T call() throws Exception
	{
		// init is package-private, so only a pool in this package can bind the future. Calling
		// call() directly fails here.
		if (mFuture == null) {
			throw new IllegalStateException(FutureCallable.class.getSimpleName() + " can only be executed from a custom pool implementation");
		}



		T res = null;
		try {
			res = get();
		}
		catch (Throwable t) {
			// If get() throws after cancellation, onCancelledWhileProcessing receives null before
			// the exception is rethrown.
			if (isCancelled()) {
				onCancelledWhileProcessing(res);
			}
			throw t;
		}
		// Cancellation is checked only after get() returns; the result is still returned.
		if (isCancelled()) {
			onCancelledWhileProcessing(res);
		}

		return res;
	}

	/**
	 * See {@link ListenableFuture#cancel(boolean)}, you usually don't need to reimplement this, but only override
	 * {@link #get()} and do the computation there.
	 *
	 * @param mayInterruptIfRunning
	 */
	public void cancel(boolean mayInterruptIfRunning)
	{
		mFuture.cancel(mayInterruptIfRunning);
	}

	public boolean isCancelled()
	{
		return mFuture.isCancelled();
	}

	/**
	 * Implement the computation here
	 *
	 * @return
	 * @throws Exception
	 */
	public abstract T get() throws Exception;

	protected void onCancelledWhileProcessing(T obj)
	{

	}
}
