package de.brilaro.core.collections;

import java.util.List;

/**
 * A list which holds resources until it is closed.
 */
public interface CloseableList<E> extends List<E> {
	/**
	 * Adds a close method to java.util.List so a list can release what backs it.
	 */
	void close();
}
