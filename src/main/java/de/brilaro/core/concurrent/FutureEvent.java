/*
 * Completes a ListenableFutureTask from outside by being the task's own Callable: publishResult,
 * fail and cancel store a result, an exception or a cancel flag and then run the task, whose
 * call() turns that state into the outcome. call() accepts only one run. Listeners queued before a
 * cancel are drained, and listeners added after it run at once.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A future event completes its future from the outside: either publish a result, fail it with an exception or
 * cancel it. Cancel listeners are run when the event gets canceled.
 */
public class FutureEvent<V> implements Callable<V>
{
	private ListenableFutureTask<Void,V> mFuture;
	private volatile boolean mCancel;
	private Exception mException;
	private V mResult;
	private boolean mRun;
	private ConcurrentLinkedQueue<Runnable> mCancelListener = new ConcurrentLinkedQueue<>();
	public ListenableFuture<V> getFuture()
	{
		return mFuture;
	}

	public FutureEvent()
	{
		mFuture = new ListenableFutureTask<>(this);
	}

	public void publishResult(V result)
	{
		mResult = result;
		// Runs the task on the calling thread, which invokes call() and settles the future from
		// the stored state.
		mFuture.run();
	}

	public synchronized V call() throws Exception
	{
		if (mRun) {
			throw new RuntimeException("you may not call publishResult multiple times");
		}
		mRun = true;
		// A stored exception wins over the cancel flag and the result.
		if (mException != null) {
			throw mException;
		}
		if (mCancel) {
			throw new CancellationException("future runs although it has been canceled already");
		}
		return mResult;
	}


	public void fail(final Exception t)
	{

		if (t == null) {
			throw new RuntimeException("it is not allowed to fail without an exception instance");
		}

		mException = t;
		// The result passed is null, but call() throws the stored exception before returning it.
		publishResult(null);
	}

	public void cancel()
	{
		mCancel = true;
		mFuture.cancel(false);
		runCancelListeners();
		publishResult(null);
	}

	private void runCancelListeners()
	{
		for (; ; ) {
			// poll empties the queue, so each queued listener runs once even if the queue is
			// drained again.
			Runnable r = mCancelListener.poll();
			if (r == null) {
				break;
			}
			r.run();
		}
	}

	public void addCancelListener(Runnable onCanceled)
	{
		if (mCancel) {
			onCanceled.run();
		}
		else {
			mCancelListener.add(onCanceled);
			if (mCancel) {
				// cancel may have drained the queue before this listener was added.
				runCancelListeners();
			}
		}
	}

	private class AttachedFuture implements FutureCallback<V>
	{

		boolean forwardSuccess;
		boolean forwardFailure;
		boolean forwardCancel;
		ListenableFuture<V> future;

		@Override
		public void onSuccess(V result)
		{
			if (forwardSuccess) {
				FutureEvent.this.publishResult(result);
			}
		}

		@Override
		public void onFailure(Throwable t)
		{
			// Only a throwable of exactly class CancellationException counts as a cancel; anything
			// else is forwarded as a failure when enabled.
			if (t.getClass() == CancellationException.class) {
				if (forwardCancel) {
					FutureEvent.this.cancel();
				}
			}
			else {
				if (forwardFailure) {
					FutureEvent.this.fail((Exception) t);
				}
			}
		}
	}
}
