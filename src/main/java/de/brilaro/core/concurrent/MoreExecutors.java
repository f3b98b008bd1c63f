/*
 * Wraps plain ExecutorServices so their submit methods return ListenableFutures.
 * ListeningDecorator inherits the submit logic, which builds ListenableFutureTasks, and forwards
 * execute and every lifecycle call to the wrapped service. futureThreadExecutor builds one shared
 * decorated pool on first use and returns it afterwards.
 */
package de.brilaro.core.concurrent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Factories for {@link ListeningExecutorService}s.
 */
public final class MoreExecutors {
	/**
	 * Read and written only inside the static synchronized futureThreadExecutor, so two first
	 * callers cannot build two pools.
	 */
	private static ListeningExecutorService sFutureThreadExecutor;

	private MoreExecutors() {
	}

	/**
	 * Returns a service which hands every task, wrapped in a {@link ListenableFutureTask}, to the given one.
	 */
	public static ListeningExecutorService listeningDecorator(ExecutorService delegate) {
		// A service that already listens is returned as is, so decorating twice adds no second
		// layer.
		if (delegate instanceof ListeningExecutorService) {
			return (ListeningExecutorService) delegate;
		}
		return new ListeningDecorator(delegate);
	}

	/**
	 * A shared pool of daemon threads, created on first use.
	 */
	public static synchronized ListeningExecutorService futureThreadExecutor() {
		if (sFutureThreadExecutor == null) {
			// The cached pool starts threads on demand and reuses idle ones; daemon threads do not
			// keep the JVM from exiting.
			sFutureThreadExecutor = listeningDecorator(Executors.newCachedThreadPool(new NamedThreadFactory("futureThread", Thread.NORM_PRIORITY, true)));
		}
		return sFutureThreadExecutor;
	}

	private static class ListeningDecorator extends AbstractListeningExecutorService {
		private final ExecutorService mDelegate;

		ListeningDecorator(ExecutorService delegate) {
			// Checked here, so a null delegate fails when the decorator is created rather than on
			// the first execute.
			if (delegate == null) {
				throw new NullPointerException();
			}
			mDelegate = delegate;
		}

		@Override
		public void execute(Runnable command) {
			// Tasks from submit arrive here already wrapped as ListenableFutureTasks; a Runnable
			// passed to execute directly reaches the delegate unwrapped.
			mDelegate.execute(command);
		}

		@Override
		public void shutdown() {
			mDelegate.shutdown();
		}

		@Override
		public List<Runnable> shutdownNow() {
			return mDelegate.shutdownNow();
		}

		@Override
		public boolean isShutdown() {
			return mDelegate.isShutdown();
		}

		@Override
		public boolean isTerminated() {
			return mDelegate.isTerminated();
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			return mDelegate.awaitTermination(timeout, unit);
		}
	}
}
