/*
 * Keeps a one-shot result under the object's monitor. set, setException and cancel all go through
 * complete, which wakes blocked get calls and then runs mExecutionList outside the lock. get waits
 * on the same monitor and turns the stored outcome into a value, an ExecutionException or a
 * CancellationException. Subclasses finish the future by calling set or setException.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link ListenableFuture} completed by {@link #set(Object)}, {@link #setException(Throwable)} or
 * {@link #cancel(boolean)}, whichever comes first. Listeners run once, on completion.
 */
public abstract class AbstractFuture<V> implements ListenableFuture<V> {
	/**
	 * The two states after RUNNING are final, because complete checks for RUNNING before any
	 * write; a later call returns false and leaves the stored outcome as it was.
	 */
	private static final int RUNNING = 0;
	private static final int COMPLETED = 1;
	private static final int CANCELLED = 2;

	private final ExecutionList mExecutionList = new ExecutionList();
	private int mState = RUNNING;
	private V mValue;
	private Throwable mException;
	/**
	 * True only when cancel(true) was the call that completed the future.
	 */
	private boolean mInterrupted;

	protected AbstractFuture() {
	}

	protected boolean set(V value) {
		return complete(value, null, COMPLETED, false);
	}

	protected boolean setException(Throwable throwable) {
		if (throwable == null) {
			throw new NullPointerException();
		}
		// set(null) is a normal success with the value null; getValue treats only a non-null
		// mException as failure.
		return complete(null, throwable, COMPLETED, false);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (!complete(null, null, CANCELLED, mayInterruptIfRunning)) {
			return false;
		}
		if (mayInterruptIfRunning) {
			interruptTask();
		}
		return true;
	}

	/**
	 * Called by a successful cancel(true). Does nothing by default.
	 */
	protected void interruptTask() {
	}

	protected final synchronized boolean wasInterrupted() {
		return mInterrupted;
	}

	private boolean complete(V value, Throwable throwable, int state, boolean interrupt) {
		synchronized (this) {
			if (mState != RUNNING) {
				return false;
			}
			mValue = value;
			mException = throwable;
			mState = state;
			mInterrupted = interrupt;
			notifyAll();
		}
		// Runs after the monitor is released, so a slow inline listener does not block threads
		// calling get or isDone; listeners with a null executor run before cancel reaches
		// interruptTask.
		mExecutionList.execute();
		return true;
	}

	@Override
	public synchronized boolean isCancelled() {
		return mState == CANCELLED;
	}

	@Override
	public synchronized boolean isDone() {
		return mState != RUNNING;
	}

	@Override
	public synchronized V get() throws InterruptedException, ExecutionException {
		// Looped because wait may return without notifyAll.
		while (mState == RUNNING) {
			wait();
		}
		return getValue();
	}

	@Override
	public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// Example: get(2, SECONDS), woken after 0.5 s with the state still RUNNING, waits about
		// 1.5 s more; differences of nanoTime values stay correct even if the sum wraps.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (mState == RUNNING) {
			long left = deadline - System.nanoTime();
			// With a timeout of zero or less, a future that is still running throws at once, while
			// a finished one still returns its result.
			if (left <= 0) {
				throw new TimeoutException();
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return getValue();
	}

	private V getValue() throws ExecutionException {
		if (mState == CANCELLED) {
			throw new CancellationException();
		}
		if (mException != null) {
			throw new ExecutionException(mException);
		}
		return mValue;
	}

	@Override
	public void addListener(Runnable listener, Executor executor) {
		mExecutionList.add(listener, executor);
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback, Executor executor) {
		Futures.addCallback(this, callback, executor);
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback) {
		Futures.addCallback(this, callback);
	}
}
