/*
 * Tests GCD.submit and the callbacks that post to a handler. Each Recorder or ProgressRecorder is
 * bound to the CommonHandler mHandler, so outcomes are delivered on that handler's thread, and
 * tearDown destroys the handler after every test. The cases cover a result and a callback added
 * late, an unwrapped failure, and cancellation of a blocked job. A ProgressCallable either
 * delivers its progress and result in order or has its cancellation reach both the callable and
 * the callback.
 */
package de.brilaro.core.concurrent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

public class GCDTest
{
	/**
	 * JUnit creates a new instance per test method, so each test gets its own handler, which
	 * tearDown destroys.
	 */
	private final HandlerFactory.CommonHandler mHandler = new HandlerFactory.CommonHandler("gcdtest");

	@After
	public void tearDown()
	{
		mHandler.destroy();
	}

	/**
	 * Records what a PostFutureCallback delivers, and on which thread.
	 */
	private class Recorder<V> extends PostFutureCallback<V>
	{
		final CountDownLatch	finished	= new CountDownLatch(1);
		/**
		 * These are written on the handler thread and read by the test thread after the latch
		 * drops.
		 */
		volatile String			outcome;
		volatile Object			value;
		volatile Thread			thread;

		Recorder()
		{
			super(mHandler);
		}

		@Override
		protected void onCompleted(V result)
		{
			outcome = "completed";
			value = result;
		}

		@Override
		protected void onFailed(Throwable t)
		{
			outcome = "failed";
			value = t;
		}

		@Override
		protected void onCancelled(V result)
		{
			outcome = "cancelled";
		}

		/**
		 * The latch drops here and the delivering thread is recorded; the assertions rely on this
		 * coming after onCompleted, onFailed or onCancelled.
		 */
		@Override
		public void onFinished()
		{
			thread = Thread.currentThread();
			finished.countDown();
		}

		void await() throws InterruptedException
		{
			assertTrue(finished.await(5, SECONDS));
		}
	}

	@Test
	public void callableResultReachesCallbackOnHandlerThread() throws Exception
	{
		ListenableFuture<String> f = GCD.submit("named job", new Callable<String>()
		{
			@Override
			public String call()
			{
				// Returning the worker thread's name shows that GCD names the thread after the
				// submitted job.
				return Thread.currentThread().getName();
			}
		});
		Recorder<String> r = new Recorder<String>();
		f.addCallback(r);
		r.await();
		assertEquals("completed", r.outcome);
		assertEquals("named job", r.value);
		// The callback ran on mHandler's thread, not on the worker that computed the value.
		assertSame(mHandler.getHandlerThread(), r.thread);

		// a callback added after completion still gets the result
		Recorder<String> late = new Recorder<String>();
		f.addCallback(late);
		late.await();
		assertEquals("named job", late.value);
	}

	@Test
	public void failureArrivesUnwrappedAndCancelAsCancel() throws Exception
	{
		final IOException boom = new IOException("boom");
		ListenableFuture<Void> failing = GCD.submit("failing", new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				throw boom;
			}
		});
		Recorder<Void> r = new Recorder<Void>();
		failing.addCallback(r);
		r.await();
		assertEquals("failed", r.outcome);
		// assertSame shows the callback gets the thrown IOException itself, not a wrapping
		// ExecutionException.
		assertSame(boom, r.value);

		final CountDownLatch never = new CountDownLatch(1);
		ListenableFuture<Void> blocked = GCD.submit("blocked", new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				// The latch is never released, so only the interrupt from cancel(true) ends this
				// job.
				never.await();
				return null;
			}
		});
		Recorder<Void> c = new Recorder<Void>();
		blocked.addCallback(c);
		assertTrue(blocked.cancel(true));
		c.await();
		assertEquals("cancelled", c.outcome);
	}

	/**
	 * A progress callable waits until its callback is registered, then publishes.
	 */
	private static class Counting extends ProgressCallable<Integer, String>
	{
		final CountDownLatch	registered	= new CountDownLatch(1);
		final CountDownLatch	cancelled	= new CountDownLatch(1);
		/**
		 * When true, call blocks forever after publishing, so the test can cancel it mid-run.
		 */
		final boolean			block;

		Counting(boolean block)
		{
			this.block = block;
		}

		@Override
		public String call() throws Exception
		{
			// Waiting for the test's signal keeps the three progress values from being published
			// before the callback is attached.
			registered.await();
			for (int i = 1; i <= 3; i++) {
				publishProgress(i);
			}
			if (block) {
				// Nobody counts down this fresh latch; only the interrupt from cancel(true) gets
				// out of it.
				new CountDownLatch(1).await();
			}
			return "done";
		}

		@Override
		protected void onCancelled()
		{
			cancelled.countDown();
		}
	}

	private class ProgressRecorder extends PostFutureProgressCallback<Integer, String>
	{
		final List<String>		events		= new ArrayList<String>();
		final CountDownLatch	finished	= new CountDownLatch(1);
		/**
		 * One count per published value, so the cancel test cancels only after all three progress
		 * updates arrived.
		 */
		final CountDownLatch	progressed	= new CountDownLatch(3);

		ProgressRecorder()
		{
			super(mHandler);
		}

		@Override
		protected void onPreExecute()
		{
			events.add("pre");
		}

		@Override
		protected void onProgressUpdated(Integer values)
		{
			events.add("progress " + values);
			progressed.countDown();
		}

		@Override
		protected void onPostExecute(String value)
		{
			events.add("post " + value);
			finished.countDown();
		}

		@Override
		protected void onCancelled(String result)
		{
			events.add("cancelled " + result);
			finished.countDown();
		}

		@Override
		protected void onFailed(Throwable t)
		{
			events.add("failed " + t);
			finished.countDown();
		}
	}

	@Test
	public void progressCallableDeliversProgressThenResult() throws Exception
	{
		Counting job = new Counting(false);
		ListenableProgressFuture<Integer, String> f = GCD.submit("progress job", job);
		// The cast shows that submit returned a ListenableFutureTask that knows it carries
		// progress.
		assertTrue(((ListenableFutureTask<?, ?>) f).hasProgress());
		ProgressRecorder r = new ProgressRecorder();
		f.addCallback(r);
		job.registered.countDown();
		assertTrue(r.finished.await(5, SECONDS));
		// onPreExecute comes first, then each progress value in publishing order, then the result.
		assertEquals(Arrays.asList("pre", "progress 1", "progress 2", "progress 3", "post done"), r.events);
	}

	@Test
	public void cancelledProgressCallableIsToldAndCallbackGetsCancel() throws Exception
	{
		Counting job = new Counting(true);
		ListenableProgressFuture<Integer, String> f = GCD.submit("cancelled job", job);
		ProgressRecorder r = new ProgressRecorder();
		f.addCallback(r);
		job.registered.countDown();
		assertTrue(r.progressed.await(5, SECONDS));
		assertTrue(f.cancel(true));
		assertTrue(job.cancelled.await(5, SECONDS));
		assertTrue(job.isCancelled());
		assertTrue(r.finished.await(5, SECONDS));
		// The last event is the cancellation with a null result, because no value was produced;
		// earlier entries hold pre and progress.
		assertEquals("cancelled null", r.events.get(r.events.size() - 1));
	}
}
