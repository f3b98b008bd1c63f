/*
 * Unchecked exception that signals an interruption; its constructors pass message and cause
 * straight to RuntimeException.
 */
package de.brilaro.core.lang;

public class InterruptedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 344617182439524783L;

	public InterruptedRuntimeException() {
	}

	public InterruptedRuntimeException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public InterruptedRuntimeException(String arg0) {
		super(arg0);
	}

	public InterruptedRuntimeException(Throwable arg0) {
		super(arg0);
	}

}
