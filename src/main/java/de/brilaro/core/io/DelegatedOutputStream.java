/*
 * Forwards each OutputStream method to the stream out, so a subclass overrides just the calls it
 * changes.
 */
package de.brilaro.core.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that forwards every call, arrays included, straight to {@link #out}. Subclasses
 * override single calls.
 */
public class DelegatedOutputStream extends OutputStream
{
	/**
	 * Protected and not final, so subclasses may use or replace the target.
	 */
	protected OutputStream out;

	public DelegatedOutputStream(OutputStream out)
	{
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		out.write(b);
	}

	/**
	 * Overridden so the range reaches out in one call; OutputStream's default would split it into
	 * single-byte writes.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}
}
