/*
 * destroy releases the resources; isDestroyed reports whether that has happened.
 */
package de.brilaro.core.lang;

/**
 * Something which holds resources until it is destroyed.
 */
public interface Destroyable {
	void destroy() throws Exception;

	boolean isDestroyed();
}
