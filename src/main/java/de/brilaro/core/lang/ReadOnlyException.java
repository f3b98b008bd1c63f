/*
 * Unchecked exception for an attempt to change something that is read-only; each constructor
 * forwards its message and cause to RuntimeException.
 */
package de.brilaro.core.lang;

public class ReadOnlyException extends RuntimeException {

	private static final long serialVersionUID = 4807288347259972824L;

	public ReadOnlyException() {
	}

	public ReadOnlyException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ReadOnlyException(String detailMessage) {
		super(detailMessage);
	}

	public ReadOnlyException(Throwable throwable) {
		super(throwable);
	}

}
