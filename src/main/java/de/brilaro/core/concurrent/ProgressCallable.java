/*
 * Callable that reports progress and cancellation through the ListenableFutureTask bound by init.
 * Every other method dereferences that task, so init must run first. interrupt cancels with
 * interruption, and notifyProgress publishes.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.lang.ProgressCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

public abstract class ProgressCallable<Progress, Result> implements Callable<Result>, ProgressCallback<Progress> {
	private ListenableFutureTask<Progress, Result> mFuture;

	void init(ListenableFutureTask<Progress, Result> future) {
		mFuture = future;

		mFuture.addCallback(new FutureCallback<Result>() {

			@Override
			public void onSuccess(Result result) {
			}

			@Override
			public void onFailure(Throwable t) {
				// Only an exact CancellationException triggers onCancelled; subclasses and other
				// failures do not.
				if (t.getClass() == CancellationException.class) {
					onCancelled();
				}
			}
		});
	}

	public boolean isCancelled() {
		return mFuture.isCancelled();
	}

	public void publishProgress(Progress value) {
		mFuture.progressPublish(value);
	}

	protected void onCancelled() {

	}

	@Override
	public void interrupt() {
		mFuture.cancel(true);
	}

	@Override
	public boolean isInterrupted() {
		return isCancelled();
	}

	@Override
	public void notifyProgress(Progress progress) {
		publishProgress(progress);
	}

	@Override
	public abstract Result call() throws Exception;

}
