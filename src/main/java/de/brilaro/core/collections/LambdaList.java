/*
 * Extends CloseableList with iteration driven by callbacks: each visits elements, while find,
 * collect and remove select elements by a closure returning Boolean.
 */
package de.brilaro.core.collections;

/**
 * A list with closure based iteration and filtering.
 */
public interface LambdaList<E> extends CloseableList<E> {
	/**
	 * Passes elements to the closure one by one and returns nothing.
	 */
	void each(EachClosure<E> closure);

	/**
	 * The first element for which the closure returns true, or null.
	 */
	E find(EachResultClosure<E, Boolean> closure);

	/**
	 * A new list of the elements for which the closure returns true.
	 */
	LambdaList<E> collect(EachResultClosure<E, Boolean> closure);

	/**
	 * Removes the elements for which the closure returns true and returns how many.
	 */
	int remove(EachResultClosure<E, Boolean> closure);
}
