/*
 * Debug and error logging calls, each with or without the calling method's name.
 */
package de.brilaro.xlog.journal;

public interface Logger {
	void d(String method, String message);

	void e(String method, Throwable t);

	void d(String message);

	void e(Throwable t);
}
