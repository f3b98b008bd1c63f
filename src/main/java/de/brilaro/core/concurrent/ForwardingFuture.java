/*
 * Passes every ListenableFuture call to the future returned by delegate(). delegate() is asked
 * anew on each call, so a subclass may switch futures over time or override single methods while
 * the rest keep forwarding.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link ListenableFuture} which forwards every call to {@link #delegate()}.
 */
public abstract class ForwardingFuture<V> implements ListenableFuture<V> {
	/**
	 * Must not return null: every method dereferences the result and would throw
	 * NullPointerException.
	 */
	protected abstract ListenableFuture<V> delegate();

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return delegate().cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return delegate().isCancelled();
	}

	@Override
	public boolean isDone() {
		return delegate().isDone();
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		return delegate().get();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return delegate().get(timeout, unit);
	}

	@Override
	public void addListener(Runnable listener, Executor executor) {
		delegate().addListener(listener, executor);
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback, Executor executor) {
		// Registered on the delegate, so the callback sees the delegate's outcome even where a
		// subclass overrides get.
		delegate().addCallback(callback, executor);
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback) {
		delegate().addCallback(callback);
	}
}
