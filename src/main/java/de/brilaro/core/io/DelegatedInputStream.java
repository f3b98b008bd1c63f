/*
 * Gives FilterInputStream a public constructor and offers a factory for a stream whose close does
 * nothing.
 */
package de.brilaro.core.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An InputStream that forwards every call to another one.
 */
public class DelegatedInputStream extends FilterInputStream
{
	public DelegatedInputStream(InputStream in)
	{
		super(in);
	}

	/**
	 * Wraps the stream so that close() leaves it open, for readers that close what they are given.
	 */
	public static InputStream uncloseableStream(InputStream in)
	{
		return new DelegatedInputStream(in)
		{
			// Empty, so the wrapped stream stays open; reads and the other calls still reach it,
			// and its owner must close it.
			@Override
			public void close()
			{
			}
		};
	}
}
