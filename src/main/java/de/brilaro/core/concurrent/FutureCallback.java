/*
 * Through Futures.addCallback, exactly one of the two methods is called per registration, after
 * the future is done.
 */
package de.brilaro.core.concurrent;

/**
 * Receives the outcome of a {@link ListenableFuture}.
 */
public interface FutureCallback<V> {
	void onSuccess(V result);

	/**
	 * The cause of the failure, or a {@link java.util.concurrent.CancellationException} if the future was cancelled.
	 */
	void onFailure(Throwable t);
}
