/*
 * Declares a single invalidate method with no arguments and no result.
 */
package de.brilaro.vfs;

public interface AbstractionInvalidateable{

	void invalidate();
}
