/*
 * Adds a read timeout to an InputStream. Each read is run as a task on an executor, and the caller
 * waits at most toRead milliseconds for the result. Timeouts and interruptions surface as
 * TimeoutException, and failures inside the read surface as IOException. The convenience
 * constructor creates a one-thread pool that close shuts down, along with the wrapped stream.
 */
package de.brilaro.core.io;

import de.brilaro.core.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Wraps an existing inputstream with timeouts, e.g. read timeout.
 * <p>
 * 
 * Package: de.brilaro.core.io
 */
public class TimedInputStream extends InputStream
{
	/**
	 * toClose bounds how long close waits for the pool to terminate; both timeouts come from the
	 * same ms argument.
	 */
	private long toClose;
	private long toRead;
	private final ExecutorService exec;
	private final InputStream stream;
	private boolean destroyPool;
	
	public TimedInputStream(InputStream in, long ms)
	{
		// A single thread means submitted reads run one at a time, in submission order.
		this(Executors.newFixedThreadPool(1, new NamedThreadFactory("TimeInputStream@" + in, Thread.NORM_PRIORITY)),
				in,
				ms,
				true);
	}

	public TimedInputStream(ExecutorService service, InputStream in, long ms, boolean destroyServiceOnClose)
	{
		this.toClose = ms;
		this.toRead = ms;
		this.exec = service;
		this.stream = in;
		// When destroyPool is false, the caller keeps ownership of both the executor and the
		// stream.
		this.destroyPool = destroyServiceOnClose;
	}

	@Override
	public int read() throws IOException
	{
		Future<Integer> f = exec.submit(new Callable<Integer>()
		{
			@Override
			public Integer call() throws Exception
			{
				return stream.read();
			}
		});
		
		try
		{
			// Blocks the caller for at most toRead milliseconds and passes through -1 at end of
			// stream.
			return f.get(toRead, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			// An interrupt while waiting is reported the same way as a timeout.
			throw new TimeoutException(e);
		}
		catch (ExecutionException e)
		{
			// The cause of the ExecutionException is whatever the underlying read threw, such as
			// an IOException.
			throw new IOException(e);
		}
		catch (java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public int read(final byte[] b) throws IOException
	{
		Future<Integer> f = exec.submit(new Callable<Integer>()
		{
			@Override
			public Integer call() throws Exception
			{
				// The pool thread fills the caller's array b directly.
				return stream.read(b);
			}
		});
		
		try
		{
			return f.get(toRead, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			throw new TimeoutException(e);
		}
		catch (ExecutionException e)
		{
			throw new IOException(e);
		}
		catch (java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException
	{
		Future<Integer> f = exec.submit(new Callable<Integer>()
		{
			@Override
			public Integer call() throws Exception
			{
				return stream.read(b, off, len);
			}
		});
		
		try
		{
			return f.get(toRead, TimeUnit.MILLISECONDS).intValue();
		}
		catch (InterruptedException e)
		{
			throw new TimeoutException(e);
		}
		catch (ExecutionException e)
		{
			throw new IOException(e);
		}
		catch (java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public void close() throws IOException
	{
		// If destroyPool is false, close does nothing, so neither the pool nor the stream is
		// closed.
		if (destroyPool)
		{
			exec.shutdown();
			try
			{
				// Waits at most toClose milliseconds for running reads to finish; the boolean
				// result is ignored.
				exec.awaitTermination(toClose, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				throw new TimeoutException(e);
			}
			finally
			{
				// The finally block closes the wrapped stream even when the wait is interrupted.
				stream.close();
			}
		}
	}
}
