/*
 * A checked exception type whose four constructors pass their arguments to java.io.IOException;
 * catching it does not catch other java.io.IOExceptions.
 */
package de.brilaro.core.io;

/**
 * The base of this library's own checked I/O failures; handlers of java.io.IOException catch it too.
 */
public class IOException extends java.io.IOException
{
	public IOException()
	{
	}

	public IOException(String message)
	{
		super(message);
	}

	public IOException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public IOException(Throwable cause)
	{
		super(cause);
	}
}
