/*
 * Unchecked exception signalling inconsistent state; every constructor simply passes its message
 * and cause to RuntimeException.
 */
package de.brilaro.keyvalue;

public class InconsistenceException extends RuntimeException {
	public InconsistenceException() {
	}

	public InconsistenceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public InconsistenceException(final String message) {
		super(message);
	}

	public InconsistenceException(final Throwable cause) {
		super(cause);
	}

}
