package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;

/**
 * The {@link PostFutureCallback} posts the outcome of a {@link ListenableFuture} to an {@link IHandler}, by default
 * the default handler of the {@link HandlerFactory}, and dispatches it to overridable methods.
 * 
 * @see FutureCallback
 * 
 * @param <Value>
 */
public abstract class PostFutureCallback<Value> implements FutureCallback<Value> {
	private IHandler mHandler;

	public PostFutureCallback() {
		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}

	public PostFutureCallback(IHandler handler) {
		mHandler = handler;
	}

	/**
	 * All hooks run on mHandler's thread. If onPostExecute or onCompleted throws, onFailure posts
	 * onFailed and onFinished, so onFinished then runs a second time.
	 */
	@Override
	public final void onSuccess(final Value result) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					onPostExecute(result);
					onCompleted(result);
					onFinished();
				} catch (Exception e) {
					onFailure(e);
				}
			}
		});
	}

	@Override
	public final void onFailure(final Throwable t) {

		// Only the exact CancellationException class counts as a cancel. Subclasses go to
		// onFailed. onCancelled receives null because there is no value.
		if (t != null && t.getClass() == CancellationException.class) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					onCancelled(null);
					onFinished();

				}
			});
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onFailed(t);
					onFinished();
				}
			});
		}

	}

	public void onFinished() {

		// do nothing
	}

	protected void onFailed(Throwable t) {
		// do nothing
	}

	protected void onCancelled(Value result) {
		// do nothing
	}

	@Deprecated
	protected void onPostExecute(Value result) throws Exception {
		// do nothing
	}

	protected void onCompleted(Value result) {
		// do nothing
	}

}
