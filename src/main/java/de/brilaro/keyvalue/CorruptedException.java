/*
 * Exception for a stored item found corrupted; each constructor hands its message and cause
 * straight to the core IOException base.
 */
package de.brilaro.keyvalue;

import de.brilaro.core.io.IOException;

/**
 * Signals that a stored item is corrupted.
 */
public class CorruptedException extends IOException {
	public CorruptedException() {
	}

	public CorruptedException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public CorruptedException(final String message) {
		super(message);
	}

	public CorruptedException(final Throwable cause) {
		super(cause);
	}

}
