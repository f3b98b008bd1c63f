/*
 * Adds progress reports of any chosen type to the interrupt flag of Interruptable, in one object.
 */
package de.brilaro.core.lang;

/**
 * Receives the progress of an interruptable operation.
 */
public interface ProgressCallback<Progress> extends Interruptable {
	void notifyProgress(Progress progress);
}
