/*
 * Serves as a FutureCallback that logs failures, including cancellations that arrive as
 * CancellationException, and ignores results.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.log.Log;

/**
 * Logs the failure of a future; a success is ignored.
 */
public class ExceptionCallback implements FutureCallback<Object> {
	@Override
	public void onSuccess(Object result) {
	}

	@Override
	public void onFailure(Throwable t) {
		Log.e(ExceptionCallback.class, "asynchronous task failed", t);
	}
}
