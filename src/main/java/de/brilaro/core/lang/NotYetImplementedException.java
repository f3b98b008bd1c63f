/*
 * An unchecked exception with an optional message, so callers need not declare or catch it.
 */
package de.brilaro.core.lang;

/**
 * Thrown by code paths which are not written yet.
 */
public class NotYetImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotYetImplementedException() {
		super();
	}

	public NotYetImplementedException(String message) {
		super(message);
	}
}
