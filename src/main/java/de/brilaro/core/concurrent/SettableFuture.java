package de.brilaro.core.concurrent;

import java.util.ArrayList;

/**
 * A {@code SettableFuture} is a future whose value or failure is set from outside. Registered
 * {@link FutureCancelledCallback}s are notified when it is cancelled.
 */
public final class SettableFuture<V> extends AbstractFuture<V> {
	public static <V> SettableFuture<V> create() {
		return new SettableFuture<V>();
	}

	public static interface FutureCancelledCallback {
		void onFutureCancelled(boolean interrupting);
	}

	/**
	 * Guarded by this, which add, remove and the loop in cancel lock.
	 */
	private ArrayList<FutureCancelledCallback> mCallbacks;
	private boolean mInterrupt;

	private SettableFuture() {
	}

	// expose the methods as public
	public boolean set(V value) {
		return super.set(value);
	}

	public boolean setException(Throwable throwable) {
		return super.setException(throwable);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Kept so callbacks registered after the cancel get the same flag.
		mInterrupt = mayInterruptIfRunning;
		// Callbacks run only when super.cancel changes the state, on the cancelling thread. The
		// future's listeners run in super.cancel outside this lock.
		boolean cancelled = super.cancel(mayInterruptIfRunning);
		if (cancelled && mCallbacks != null) {
			synchronized (this) {
				for (int i = 0, s = mCallbacks.size(); i < s; i++) {
					mCallbacks.get(i).onFutureCancelled(mayInterruptIfRunning);
				}
			}
		}

		return cancelled;
	}

	public synchronized void addFutureCancelledCallback(FutureCancelledCallback cb) {
		if (mCallbacks == null) {
			mCallbacks = new ArrayList<FutureCancelledCallback>();
		}
		mCallbacks.add(cb);

		// A callback added after cancellation is notified at once, on the registering thread.
		if (isCancelled()) {
			cb.onFutureCancelled(mInterrupt);
		}
	}

	public synchronized void removeFutureCancelledCallback(FutureCancelledCallback cb) {
		if (mCallbacks != null) {
			mCallbacks.remove(cb);
		}
	}
}
