/*
 * Declares a callback that is called with one element at a time and returns nothing.
 */
package de.brilaro.core.collections;

public interface EachClosure<E> {
	void onEach(E element);
}
