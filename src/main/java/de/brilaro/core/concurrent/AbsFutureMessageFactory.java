/*
 * Turns the lifecycle of a future into calls of overridable hooks, all posted to one handler. For
 * a ListenableFutureTask, futureAttached registers a callback that, on the handler, first forwards
 * the outcome to the TaskCallback held by the returned control and then calls the matching
 * onNotifyJob hook; progress-capable tasks also forward progress values. Any other future gets
 * only a posted start hook and no control. The options value is handed unchanged to every hook.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Attaches to futures and generates notifications on the handler without the boilerplate code for handling
 * concurrency. Subclass this and fill in the methods you are interested in: start ({link #onNotifyJobStart}),
 * progress ({link #onNotifyJobProgress}), cancel ({link #onNotifyJobCanceled}), failure ({link #onNotifyJobFailed})
 * and success ({link #onNotifyJobSuccess}). For a {@link ListenableFutureTask} an {@link ITaskControl} is returned by
 * {@link #futureAttached(Future)} or the variant with options, to which a {@link TaskCallback} can be attached; for
 * other futures only the start is notified and null is returned.
 */
@Deprecated
public abstract class AbsFutureMessageFactory<A> implements IFutureMessageFactory<A>
{
	private IHandler mHandler;

	public AbsFutureMessageFactory()
	{
		// Without an explicit handler, the default handler from HandlerFactory receives all posted
		// notifications.
		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}

	public AbsFutureMessageFactory(IHandler handler)
	{
		mHandler = handler;
	}

	public IHandler getHandler()
	{
		return mHandler;
	}

	@Override
	public <E> ITaskControl<E> futureAttached(final Future<E> future, final A options)
	{
		if (future instanceof ListenableFutureTask) {
			ListenableFutureTask task = (ListenableFutureTask) future;
			final MyTaskControl<E> control = new MyTaskControl<E>(task);



			// Progress-capable tasks are cast to ListenableProgressFuture so the start hook
			// resolves to the progress overload and progress updates can be forwarded; the other
			// branch calls the ListenableFuture overload.
			if (task.hasProgress()) {
				final ListenableProgressFuture<Object, Object> cast = (ListenableProgressFuture<Object, Object>) future;
				getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						onNotifyJobStart(options, cast);
					}
				});
				cast.addCallback(new PostFutureProgressCallback<Object, Object>(getHandler())
				{

					@Override
					protected void onFailed(Throwable t)
					{
						// Unwraps only a throwable whose class is exactly ExecutionException, so
						// callback and hook see the task's own cause; subclasses pass through
						// unchanged.
						if (t != null && t.getClass() == ExecutionException.class) {
							t = t.getCause();
						}
						// The TaskCallback is read at delivery time, so a callback set on the
						// control only receives outcomes delivered after it was set.
						if (control.mCallback != null) {
							control.mCallback.onFailure(t);
						}
						onNotifyJobFailed(options, cast, t);
					}

					@Override
					protected void onCancelled(Object result)
					{
						if (control.mCallback != null) {
							control.mCallback.onCanceled();
						}
						onNotifyJobCanceled(options, cast, result);
					}

					@Override
					protected void onPreExecute()
					{
						// nothing to do
					}



					@Override
					protected void onProgressUpdated(Object value)
					{
						onNotifyJobProgress(options, cast, value);

					}

					@Override
					protected void onPostExecute(Object result)
					{
						// A Throwable from the success callback or hook is routed to onFailed, so
						// the TaskCallback may get onFailure after onSuccess and the failure hook
						// runs as well.
						try {
							if (control.mCallback != null) {
								control.mCallback.onSuccess((E) result);
							}
							onNotifyJobSuccess(options, cast, result);
						}
						catch (Throwable e) {
							onFailed(e);
						}
					}
				});
			}
			else {
				final ListenableFuture<Object> cast = (ListenableFuture<Object>) future;
				getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						onNotifyJobStart(options, cast);
					}
				});
				cast.addCallback(new PostFutureCallback<Object>(getHandler())
				{

					@Override
					protected void onFailed(Throwable t)
					{
						if (t != null && t.getClass() == ExecutionException.class) {
							t = t.getCause();
						}
						if (control.mCallback != null) {
							control.mCallback.onFailure(t);
						}
						onNotifyJobFailed(options, cast, t);
					}

					@Override
					protected void onCancelled(Object result)
					{
						if (control.mCallback != null) {
							control.mCallback.onCanceled();
						}
						onNotifyJobCanceled(options, cast, result);
					}

					@Override
					protected void onPostExecute(Object result) throws Exception
					{
						try {
							if (control.mCallback != null) {
								control.mCallback.onSuccess((E) result);
							}
							onNotifyJobSuccess(options, cast, result);
						}
						catch (Throwable e) {
							onFailed(e);
						}
					}
				});
			}
			return control;
		}
		else {
			getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					onNotifyJobStart(options, future);
				}
			});
			// Plain futures give no control, so no TaskCallback can be attached; only
			// onNotifyJobStart(A, Future) is called.
			return null;
		}


	}

	@Override
	public <E> ITaskControl<E> futureAttached(Future<E> future)
	{
		// Hooks receive null as their options argument.
		return futureAttached(future, null);
	}

	protected void onNotifyJobStart(A options, Future<?> future)
	{

	}

	protected void onNotifyJobStart(A options, ListenableFuture<?> future)
	{

	}

	protected void onNotifyJobStart(A options, ListenableProgressFuture<?, ?> future)
	{

	}

	protected void onNotifyJobProgress(A options, ListenableProgressFuture<?, ?> future, Object progress)
	{

	}

	protected void onNotifyJobFailed(A options, ListenableFuture<?> future, Throwable throwable)
	{
	}

	protected void onNotifyJobCanceled(A options, ListenableFuture<?> future, Object result)
	{
	}

	protected void onNotifyJobSuccess(A options, ListenableFuture<?> future, Object result)
	{
	}

	/**
	 * Links the returned control to the task: the posted callbacks read its callback field, and
	 * cancel is passed on to the task.
	 */
	private static class MyTaskControl<E> implements ITaskControl<E>
	{

		private ListenableFutureTask<Object,E> mFuture;

		private TaskCallback<E> mCallback;

		public MyTaskControl(ListenableFutureTask<Object, E> future)
		{
			mFuture = future;
		}

		@Override
		public void setTaskCallback(TaskCallback<E> callback)
		{
			mCallback = callback;
		}

		@Override
		public void cancel(boolean interrupt)
		{
			mFuture.cancel(interrupt);
		}
	}
}
