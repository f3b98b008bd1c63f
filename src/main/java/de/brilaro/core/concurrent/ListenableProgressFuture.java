package de.brilaro.core.concurrent;

/**
 * A {@link ListenableFuture} which also publishes progress. Progress reaches a {@link FutureProgressCallback} that is
 * added with addCallback.
 */
public interface ListenableProgressFuture<Progress, V> extends ListenableFuture<V> {
}
