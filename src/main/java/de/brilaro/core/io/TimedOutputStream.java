package de.brilaro.core.io;

import de.brilaro.core.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Decorates a stream so that each write and the close wait at most a fixed number of milliseconds.
 * The delegate is only touched from the executor's thread.
 */
public class TimedOutputStream extends OutputStream
{
	private long				toClose;
	private long				toWrite;
	private final ExecutorService	exec;
	private final OutputStream	stream;
	private boolean				destroyPool;

	/**
	 * Creates a new output stream that will respect the given millis as timeout for closing and writing.<br>
	 * A writing task is queued in a thread pool of size 1. This worker thread will be destroyed on closing the stream.
	 * 
	 * @param out
	 *            The delegating stream
	 * @param ms
	 *            Timeout
	 */
	public TimedOutputStream(OutputStream out, long ms)
	{
		// The private single-thread pool is owned by this instance, so close shuts it down and
		// closes the delegate.
		this(Executors.newFixedThreadPool(1, new NamedThreadFactory(
												"TimeOutputStream@" + out, Thread.NORM_PRIORITY)), out, ms,
				true);
	}

	/**
	 * In this case the given stream should never be written outside.
	 * 
	 * @param service
	 *            Shared or new service
	 * @param in
	 *            The delegating stream
	 * @param ms
	 *            Milliseconds for timeout
	 * @param destroyServiceOnClose
	 *            If this is true, the given service will be shutdown and the delegating stream closed
	 */
	public TimedOutputStream(ExecutorService service, OutputStream in, long ms,
			boolean destroyServiceOnClose)
	{
		// Close and write share the same timeout.
		this.toClose = ms;
		this.toWrite = ms;
		this.exec = service;
		this.stream = in;
		this.destroyPool = destroyServiceOnClose;
	}

	@Override
	public void write(final int b) throws IOException
	{
		try
		{
			// The call waits only for the result. After a timeout the submitted write keeps
			// running, and the delegate may still receive the bytes later.
			this.exec.submit(new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					stream.write(b);
					return null;
				}
			}).get(this.toWrite, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
			// An interrupt while waiting is reported as a timeout, not as an IOException.
			throw new TimeoutException(e);
		}
		catch(ExecutionException e)
		{
			// A failure inside the delegate's write comes back wrapped in an IOException.
			throw new IOException(e);
		}
		catch(java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public void write(final byte b[]) throws IOException
	{
		try
		{
			this.exec.submit(new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					// The array is handed to the worker without copying, so the caller must not
					// reuse it until this returns.
					stream.write(b);
					return null;
				}
			}).get(this.toWrite, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
			throw new TimeoutException(e);
		}
		catch(ExecutionException e)
		{
			throw new IOException(e);
		}
		catch(java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public void write(final byte b[], final int off, final int len) throws IOException
	{
		try
		{
			this.exec.submit(new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					stream.write(b, off, len);
					return null;
				}
			}).get(this.toWrite, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
			throw new TimeoutException(e);
		}
		catch(ExecutionException e)
		{
			throw new IOException(e);
		}
		catch(java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public void flush() throws IOException
	{
		try
		{
			this.exec.submit(new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					stream.flush();
					return null;
				}
			}).get(this.toWrite, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
			throw new TimeoutException(e);
		}
		catch(ExecutionException e)
		{
			throw new IOException(e);
		}
		catch(java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public void close() throws IOException
	{
		// With a shared service, close does nothing: neither the service nor the delegate is
		// closed.
		if(this.destroyPool)
		{
			this.exec.shutdown();
			try
			{
				this.exec.awaitTermination(this.toClose, TimeUnit.MILLISECONDS);
			}
			catch(InterruptedException e)
			{
				throw new TimeoutException(e);
			}
			finally
			{
				// The delegate is closed even if termination times out or is interrupted.
				this.stream.close();
			}
		}
	}
}
