/*
 * Extends java.io.IOException, so it passes through stream methods that declare only IOException.
 */
package de.brilaro.core.io;

/**
 * Thrown by the timed streams when an operation does not finish in time or its waiting thread is
 * interrupted.
 */
public class TimeoutException extends java.io.IOException
{
	public TimeoutException(Throwable cause)
	{
		super(cause);
	}
}
