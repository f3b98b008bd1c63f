package de.brilaro.core.concurrent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This ExecutorService just uses one thread, but instead of queuing all tasks it keeps only the most recently
 * submitted task waiting while another one is running; earlier waiting tasks are dropped.
 */
public class SingleTaskExecutor extends AbstractListeningExecutorService {
	/**
	 * Non-null exactly while a RunnableWrapper is scheduled or running. Guarded by mJobSync.
	 */
	private Runnable mNextJob;
	private ReentrantLock mJobSync = new ReentrantLock();
	private RunnableWrapper mRunnableWrapper = new RunnableWrapper();
	private ExecutorService mDelegated;

	public SingleTaskExecutor(ThreadFactory factory) {
		mDelegated = Executors.newSingleThreadExecutor(factory);
	}

	@Override
	public void shutdown() {
		mDelegated.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		return mDelegated.shutdownNow();
	}

	@Override
	public boolean isShutdown() {
		return mDelegated.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return mDelegated.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return mDelegated.awaitTermination(timeout, unit);
	}

	@Override
	public void execute(Runnable command) {
		if (command == null) {
			throw new IllegalArgumentException("argument cannot be null");
		}
		// wrap so every submission is a distinct instance, even for the same command
		Runnable runnable = wrapIt(command);
		mJobSync.lock();
		try {
			// The wrapper is scheduled only when nothing is pending. Otherwise the waiting job is
			// overwritten and never runs.
			if (mNextJob == null) {
				mNextJob = runnable;
				mDelegated.execute(mRunnableWrapper);
			} else {
				// replace next command
				mNextJob = runnable;
			}

		} finally {
			mJobSync.unlock();
		}

	}

	private Runnable wrapIt(final Runnable r) {
		return new Runnable() {

			@Override
			public void run() {
				r.run();
			}
		};
	}

	private class RunnableWrapper implements Runnable {
		@Override
		public void run() {
			// Captured once, so the identity check after run shows whether execute replaced it
			// meanwhile.
			Runnable job = mNextJob;
			try {
				if (job == null) {
					// be defensive, this should never occur
					throw new InternalError("think again about this stuff");
				}
				// do the job
				job.run();
			} finally {
				// Inside finally so a throwing job still clears or hands over the slot.
				mJobSync.lock();
				try {
					// if the job did not change, nothing else is waiting
					if (mNextJob == job) {
						mNextJob = null;
					} else {
						// a newer job was submitted meanwhile, run it next
						try {
							// The rescheduled wrapper picks up whatever mNextJob holds by then. On
							// rejection mNextJob stays set, so later execute calls only replace
							// it.
							mDelegated.execute(mRunnableWrapper);
						} catch (RejectedExecutionException e) {
							System.out.println("SingleTaskExecutor: cannot accept task");
						}
					}

				} finally {
					mJobSync.unlock();
				}
			}
		}
	}
}
