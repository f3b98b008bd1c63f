/*
 * Narrows the return types of ExecutorService's submit methods to ListenableFuture, and adds a
 * submit for ProgressCallable whose future also carries progress.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * An {@link ExecutorService} whose submit methods return {@link ListenableFuture}s.
 */
public interface ListeningExecutorService extends ExecutorService {
	@Override
	<T> ListenableFuture<T> submit(Callable<T> task);

	@Override
	ListenableFuture<?> submit(Runnable task);

	@Override
	<T> ListenableFuture<T> submit(Runnable task, T result);

	<Progress, Result> ListenableProgressFuture<Progress, Result> submit(ProgressCallable<Progress, Result> task);
}
