/*
 * Tests SettableFuture's one-shot completion. The first set wins and later set, setException and
 * cancel return false, while callbacks added before or after completion each see the single result
 * once. Cancelling runs FutureCancelledCallbacks with the interrupt flag and fails callbacks with
 * a plain CancellationException.
 */
package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;

public class SettableFutureTest
{
	/**
	 * Records every success value or failure, so the tests can count deliveries and compare them.
	 */
	private static class Last implements FutureCallback<Object>
	{
		final List<Object> seen = new ArrayList<Object>();

		@Override
		public void onSuccess(Object result)
		{
			seen.add(result);
		}

		@Override
		public void onFailure(Throwable t)
		{
			seen.add(t);
		}
	}

	@Test
	public void completesOnceAndNotifiesEarlyAndLateCallbacks() throws Exception
	{
		SettableFuture<String> f = SettableFuture.create();
		Last early = new Last();
		f.addCallback(early);
		// Nothing is delivered before the future completes.
		assertTrue(early.seen.isEmpty());
		assertTrue(f.set("first"));
		assertFalse(f.set("second"));
		assertFalse(f.setException(new RuntimeException()));
		assertFalse(f.cancel(true));
		assertEquals("first", f.get());

		Last late = new Last();
		f.addCallback(late);
		// A callback added after completion is notified at once, with the same single value as the
		// early one.
		assertEquals(early.seen, late.seen);
		assertEquals(1, early.seen.size());
	}

	@Test
	public void cancelArrivesAsExactCancellationException()
	{
		SettableFuture<String> f = SettableFuture.create();
		final boolean[] interrupting = new boolean[1];
		f.addFutureCancelledCallback(new SettableFuture.FutureCancelledCallback()
		{
			@Override
			public void onFutureCancelled(boolean interrupt)
			{
				interrupting[0] = interrupt;
			}
		});
		Last cb = new Last();
		f.addCallback(cb);
		assertTrue(f.cancel(true));
		assertTrue(f.isCancelled() && f.isDone() && interrupting[0]);
		// Comparing the exact class rules out a subclass of CancellationException.
		assertSame(CancellationException.class, cb.seen.get(0).getClass());
	}
}
