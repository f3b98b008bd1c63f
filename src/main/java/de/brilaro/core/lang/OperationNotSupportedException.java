/*
 * An unchecked exception that carries neither a message nor a cause.
 */
package de.brilaro.core.lang;

public class OperationNotSupportedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OperationNotSupportedException() {
		super();
	}
}
