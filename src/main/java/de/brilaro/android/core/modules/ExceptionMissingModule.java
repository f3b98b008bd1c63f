/*
 * Unchecked exception for a missing module; the constructors with arguments pass message and cause
 * straight to RuntimeException.
 */
package de.brilaro.android.core.modules;

public class ExceptionMissingModule extends RuntimeException {

	public ExceptionMissingModule() {
	}

	public ExceptionMissingModule(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ExceptionMissingModule(String detailMessage) {
		super(detailMessage);
	}

	public ExceptionMissingModule(Throwable throwable) {
		super(throwable);
	}

}
