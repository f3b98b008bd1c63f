/*
 * Adds a progress hook to FutureCallback, so one object receives both progress and the final
 * outcome.
 */
package de.brilaro.core.concurrent;

/**
 * A {@link FutureCallback} which also receives the progress of a {@link ListenableProgressFuture}.
 */
public interface FutureProgressCallback<Progress, V> extends FutureCallback<V> {
	void onProgressUpdate(Progress progress);
}
