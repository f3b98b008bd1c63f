package de.brilaro.keyvalue;

import java.io.IOException;

/**
 * A quota refuses a transaction step.
 */
public class QuotaException extends IOException {
	private static final long serialVersionUID = 1L;

	public QuotaException() {
		super();
	}

	public QuotaException(String message) {
		super(message);
	}
}
