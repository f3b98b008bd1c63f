/*
 * Unchecked exception for running out of memory, whose message and cause constructors delegate to
 * RuntimeException.
 */
package de.brilaro.core.lang;

public class OutOfMemoryRuntimeException extends RuntimeException {

	public OutOfMemoryRuntimeException() {
	}

	public OutOfMemoryRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public OutOfMemoryRuntimeException(String message) {
		super(message);
	}

	public OutOfMemoryRuntimeException(Throwable cause) {
		super(cause);
	}

}
