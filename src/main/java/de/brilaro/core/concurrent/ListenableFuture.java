/*
 * Declares completion hooks beyond java.util.concurrent.Future: plain listeners paired with an
 * executor, and typed callbacks.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} which notifies listeners and callbacks on completion. A callback gets onSuccess with the value or
 * onFailure with the unwrapped cause; a cancel arrives as a {@link java.util.concurrent.CancellationException}. A
 * listener or callback added after completion runs at once.
 */
public interface ListenableFuture<V> extends Future<V> {
	/**
	 * Runs the listener on the executor once the future is done; a null executor runs it inline.
	 */
	void addListener(Runnable listener, Executor executor);

	/**
	 * AbstractFuture and ForwardingFuture implement this through Futures.addCallback, which wraps
	 * the callback in a listener that reads the result and picks onSuccess or onFailure.
	 */
	void addCallback(FutureCallback<? super V> callback, Executor executor);

	/**
	 * Same as {@link #addCallback(FutureCallback, Executor)} with the callback run inline.
	 */
	void addCallback(FutureCallback<? super V> callback);
}
