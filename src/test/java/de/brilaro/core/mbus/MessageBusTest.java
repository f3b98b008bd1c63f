/*
 * Calls services through the proxies the standard bus hands out by name and interface. The method
 * annotations choose the invocation style. A BufferedInvocation call waits, up to its timeout, for
 * a result or the service's exception. A SignalInvocation call is checked through a latch, not by
 * assuming it ran before returning. Each test unregisters its name when it is done.
 */
package de.brilaro.core.mbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class MessageBusTest
{
	public interface Greeter
	{
		@SignalInvocation
		void wave(String who);

		@BufferedInvocation(timeout = 10, timeunit = TimeUnit.SECONDS)
		String greet(String who);
	}

	/**
	 * The latch and the atomic reference let the test see the wave call's argument from whatever
	 * thread the bus runs it on.
	 */
	static class GreeterImpl implements Greeter
	{
		final CountDownLatch			waved	= new CountDownLatch(1);
		final AtomicReference<String>	waver	= new AtomicReference<String>();

		@Override
		public void wave(String who)
		{
			waver.set(who);
			waved.countDown();
		}

		@Override
		public String greet(String who)
		{
			return "Hello " + who;
		}
	}

	public interface Picker
	{
		@BufferedInvocation(timeout = 10, timeunit = TimeUnit.SECONDS)
		String pick(String what) throws IOException;
	}

	@Test
	public void bufferedCallerGetsTheServiceException() throws Exception
	{
		MessageBus bus = MessageBusFactory.getStandardBus();
		Picker impl = what -> {
			throw new IOException("no " + what);
		};
		bus.registerServiceWeakly("picker", Picker.class, impl);
		try
		{
			// The proxy is expected to rethrow the implementation's checked IOException itself,
			// with its message intact, rather than a wrapper.
			bus.getService("picker", Picker.class).pick("rose");
			throw new AssertionError("expected the service's IOException");
		}
		catch (IOException expected)
		{
			assertEquals("no rose", expected.getMessage());
		}
		bus.unregisterService("picker");
	}

	@Test
	public void signalAndBufferedInvocation() throws Exception
	{
		MessageBus bus = MessageBusFactory.getStandardBus();
		GreeterImpl impl = new GreeterImpl();
		// the client asks before the service is there: its buffered call waits for the registration
		final Greeter client = bus.getService("greeter", Greeter.class);
		final AtomicReference<String> early = new AtomicReference<String>();
		// The buffered call runs on its own thread because it blocks until a service is registered
		// under "greeter".
		Thread caller = new Thread(() -> early.set(client.greet("early")));
		caller.start();
		// The pause gives the caller time to enter its buffered call before the registration
		// happens.
		Thread.sleep(200);
		bus.registerServiceWeakly("greeter", Greeter.class, impl);
		// The bounded join matches the ten-second timeout on greet, so a lost call fails the
		// assertion instead of hanging the test.
		caller.join(10000);
		assertEquals("Hello early", early.get());

		assertEquals("Hello Fern", client.greet("Fern"));
		client.wave("Ivy");
		// The signal call may finish before wave has run, so the test waits on the latch before
		// reading the recorded name.
		assertTrue(impl.waved.await(10, TimeUnit.SECONDS));
		assertEquals("Ivy", impl.waver.get());
		bus.unregisterService("greeter");
	}
}
