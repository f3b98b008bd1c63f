/*
 * Connects callbacks to futures: addCallback registers a listener that, once the future is done,
 * reads its outcome with getUninterruptibly and calls onSuccess or onFailure exactly once.
 * WeakFutureProgressCallback wraps a progress callback so that registering it does not keep the
 * callback alive.
 */
package de.brilaro.core.concurrent;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Static helpers for {@link ListenableFuture}s.
 */
public final class Futures {
	private Futures() {
	}

	public static <V> void addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
		addCallback(future, callback, null);
	}

	/**
	 * Registers through {@link ListenableFuture#addListener(Runnable, Executor)}: once the future is done, the callback
	 * gets onSuccess with its value, or onFailure with the unwrapped cause or the CancellationException.
	 */
	public static <V> void addCallback(final ListenableFuture<V> future, final FutureCallback<? super V> callback, Executor executor) {
		if (callback == null) {
			throw new NullPointerException("callback");
		}
		future.addListener(new Runnable() {
			@Override
			public void run() {
				V value;
				try {
					value = getUninterruptibly(future);
				} catch (ExecutionException e) {
					// Unwrapped, so the callback sees the task's own exception, for example an
					// IOException thrown by the task, rather than the ExecutionException around
					// it.
					callback.onFailure(e.getCause());
					return;
				} catch (RuntimeException e) {
					// includes the CancellationException
					callback.onFailure(e);
					return;
				}
				// Outside the try, so an exception thrown by onSuccess is not reported to
				// onFailure; it goes on to ExecutionList.run, which logs RuntimeExceptions.
				callback.onSuccess(value);
			}
		}, executor);
	}

	private static <V> V getUninterruptibly(Future<V> future) throws ExecutionException {
		boolean interrupted = false;
		try {
			while (true) {
				try {
					// An interrupt does not make the result ready, so the loop keeps calling get
					// until it returns or throws.
					return future.get();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted) {
				// Restored in finally, so the caller still sees the interrupt whether get returned
				// or threw.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Throws an {@link InterruptedException} (and clears the flag) if the current thread is interrupted.
	 */
	public static void checkInterrupt() throws InterruptedException {
		// Thread.interrupted clears the flag, so after one interrupt a second call in a row
		// returns normally.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Forwards to a delegate which is held weakly; calls are dropped once it is collected.
	 */
	public static class WeakFutureProgressCallback<P, V> implements FutureProgressCallback<P, V> {
		/**
		 * Held weakly, so a pending future does not keep the delegate reachable; once it is
		 * collected, every call is ignored.
		 */
		private final WeakReference<FutureProgressCallback<P, V>> mDelegate;

		public WeakFutureProgressCallback(FutureProgressCallback<P, V> delegate) {
			mDelegate = new WeakReference<FutureProgressCallback<P, V>>(delegate);
		}

		/**
		 * Null once the delegate is collected.
		 */
		public FutureProgressCallback<P, V> getDelegate() {
			return mDelegate.get();
		}

		@Override
		public void onSuccess(V result) {
			// Read once into a local, because the reference may be cleared between a null check
			// and the call.
			FutureProgressCallback<P, V> d = getDelegate();
			if (d != null) {
				d.onSuccess(result);
			}
		}

		@Override
		public void onFailure(Throwable t) {
			FutureProgressCallback<P, V> d = getDelegate();
			if (d != null) {
				d.onFailure(t);
			}
		}

		@Override
		public void onProgressUpdate(P progress) {
			FutureProgressCallback<P, V> d = getDelegate();
			if (d != null) {
				d.onProgressUpdate(progress);
			}
		}
	}
}
