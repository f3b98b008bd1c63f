/*
 * Unchecked exception for a missing module; its constructors only pass message and cause on to
 * RuntimeException, so callers need no throws clause.
 */
package de.brilaro.core.app;

/**
 * Diese Ausnahme wird geworfen, wenn ein Modul fehlt.
 */
public class ExceptionMissingModule extends RuntimeException
{
	private static final long	serialVersionUID	= -5723013025665604106L;

	public ExceptionMissingModule()
	{
	}

	public ExceptionMissingModule(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public ExceptionMissingModule(String detailMessage)
	{
		super(detailMessage);
	}

	public ExceptionMissingModule(Throwable throwable)
	{
		super(throwable);
	}

}
