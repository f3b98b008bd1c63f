/*
 * An unchecked wrapper whose only constructor takes the causing throwable, so the original failure
 * stays reachable through getCause.
 */
package de.brilaro.core.lang;

/**
 * Carries an IO failure through code which cannot throw checked exceptions.
 */
public class RuntimeIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeIOException(Throwable cause) {
		super(cause);
	}
}
