/*
 * Lets running work be told to stop and be asked later whether that happened.
 */
package de.brilaro.core.lang;

/**
 * Work which can be asked to stop.
 */
public interface Interruptable {
	void interrupt();

	boolean isInterrupted();
}
