/*
 * Tests FutureManager.FutureEnvironmentBuilder, which wraps a future and reports its lifecycle to
 * a FutureManagerCallback. Events records each callback as a line and releases its latch on any
 * terminal outcome, so await returns the full log once the job has ended. The cases are a progress
 * job submitted through GCD, a failing job with and without a FailedFutureInterceptor, and a plain
 * FutureTask run on the test thread.
 */
package de.brilaro.core.concurrent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class FutureManagerTest
{
	/**
	 * Logs the lifecycle of one attached future, as a FutureManager's callback receives it.
	 */
	private static class Events<V> implements FutureManager.FutureManagerCallback<V>
	{
		/**
		 * The log is written from whichever thread delivers the callbacks and read by the test
		 * thread, hence the concurrent list.
		 */
		final List<String>		log		= new CopyOnWriteArrayList<String>();
		/**
		 * Success, failure, interception and cancellation count it down, but progress and attach
		 * do not, so one terminal event ends the wait.
		 */
		final CountDownLatch	done	= new CountDownLatch(1);

		@Override
		public void onSuccess(V result)
		{
			log.add("success " + result);
			done.countDown();
		}

		@Override
		public void onProgress(Object result)
		{
			log.add("progress " + result);
		}

		@Override
		public void onFailure(Throwable t)
		{
			log.add("failure " + t.getMessage());
			done.countDown();
		}

		@Override
		public void onErrorIntercepted(Throwable t)
		{
			log.add("intercepted " + t.getMessage());
			done.countDown();
		}

		@Override
		public void onCancelled(V result)
		{
			log.add("cancelled");
			done.countDown();
		}

		@Override
		public void onAttached(FutureManager.FutureEnvironmentBuilder<V> builder)
		{
			log.add("attached");
		}

		List<String> await() throws InterruptedException
		{
			// Fails the test after five seconds without a terminal event instead of hanging.
			assertTrue(done.await(5, SECONDS));
			return log;
		}
	}

	private static ListenableFuture<Integer> failing(final String message)
	{
		return GCD.submit("failing", new Callable<Integer>()
		{
			@Override
			public Integer call() throws Exception
			{
				throw new IllegalStateException(message);
			}
		});
	}

	@Test
	public void progressJobReportsAttachProgressAndResult() throws Exception
	{
		final CountDownLatch go = new CountDownLatch(1);
		ListenableProgressFuture<String, Integer> f = GCD.submit("managed", new ProgressCallable<String, Integer>()
		{
			@Override
			public Integer call() throws Exception
			{
				// The job blocks until the builder is attached, so the published progress cannot
				// be lost to a callback that is not there yet.
				go.await();
				publishProgress("half");
				return 42;
			}
		});
		Events<Integer> events = new Events<Integer>();
		FutureManager.FutureEnvironmentBuilder<Integer> builder = new FutureManager.FutureEnvironmentBuilder<Integer>(f, events);
		// The future came from a ProgressCallable, so hasProgress is true; the plain FutureTask
		// below reports false.
		assertTrue(builder.hasProgress());
		builder.attach();
		go.countDown();
		assertEquals(Arrays.asList("attached", "progress half", "success 42"), events.await());
	}

	@Test
	public void failureGoesToInterceptorWhenClaimedElseToOnFailure() throws Exception
	{
		Events<Integer> claimed = new Events<Integer>();
		new FutureManager.FutureEnvironmentBuilder<Integer>(failing("claimed"), claimed)
				.setThrowableInterceptor(new FutureManager.FailedFutureInterceptor()
				{
					@Override
					public boolean intercept(ListenableFuture<?> f, Throwable t)
					{
						// Returning true claims the error, so the callback gets onErrorIntercepted
						// instead of onFailure; the second job, without an interceptor, shows the
						// default path.
						return true;
					}
				}).attach();
		assertEquals(Arrays.asList("attached", "intercepted claimed"), claimed.await());

		Events<Integer> plain = new Events<Integer>();
		new FutureManager.FutureEnvironmentBuilder<Integer>(failing("plain"), plain).attach();
		assertEquals(Arrays.asList("attached", "failure plain"), plain.await());
	}

	@Test
	public void plainFutureIsWrappedWithoutProgress() throws Exception
	{
		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>()
		{
			@Override
			public Integer call()
			{
				return 7;
			}
		});
		Events<Integer> events = new Events<Integer>();
		FutureManager.FutureEnvironmentBuilder<Integer> builder = new FutureManager.FutureEnvironmentBuilder<Integer>(task, events);
		assertFalse(builder.hasProgress());
		builder.attach();
		// The task runs on the test thread only after attach, so "attached" precedes the result in
		// the log.
		task.run();
		assertEquals(Arrays.asList("attached", "success 7"), events.await());
	}
}
