package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;

/**
 * The PostFutureProgressCallback adds the methods onPreExecute, onProgressUpdated, onCancelled, onFailed and
 * onPostExecute to a FutureCallback, using an {@link IHandler} to post them.
 */
public abstract class PostFutureProgressCallback<Progress, Value> implements FutureProgressCallback<Progress, Value> {

	/**
	 * Set by init. If init never ran, this stays null and onSuccess cannot detect a cancelled
	 * task.
	 */
	private ListenableFutureTask<Progress, Value> mTask;
	private IHandler mHandler;

	public PostFutureProgressCallback(IHandler handler) {
		mHandler = handler;
	}

	public PostFutureProgressCallback() {
		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}

	protected abstract void onCancelled(Value result);

	protected abstract void onFailed(Throwable t);

	/**
	 * Stub for onPostExecute, must be implemented
	 * 
	 * @param value
	 */
	protected abstract void onPostExecute(Value value);

	/**
	 * Stub for onPreExecute, must be implemented
	 */
	protected abstract void onPreExecute();

	/**
	 * Stub for onProgressUpdated, must be implemented.
	 * 
	 * @param values
	 */
	protected abstract void onProgressUpdated(Progress values);

	/**
	 * Called from ListenableFutureTask.addCallbackProgress when this callback is registered.
	 * onPreExecute is posted, not run inline.
	 */
	void init(ListenableFutureTask<Progress, Value> task) {

		mTask = task;

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				onPreExecute();
			}
		});

	}

	@Override
	public void onSuccess(final Value result) {

		// A result that arrives while the task reports cancelled is delivered to onCancelled
		// together with the value.
		if (mTask != null && mTask.isCancelled()) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onCancelled(result);

				}
			});

		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onPostExecute(result);
				}
			});
		}

	}

	@Override
	public void onFailure(final Throwable t) {
		// Only the exact CancellationException class is treated as a cancel.
		if (t != null && t.getClass() == CancellationException.class) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onCancelled(null);

				}
			});
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onFailed(t);

				}
			});
		}

	}

	@Override
	public void onProgressUpdate(final Progress values) {
		// Each update is a separate post, so progress reaches onProgressUpdated on mHandler's
		// thread in posting order.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				onProgressUpdated(values);

			}
		});
	}
}
