/*
 * Declares a callback that maps one element to a result, such as a Boolean test used by
 * LambdaList.
 */
package de.brilaro.core.collections;

public interface EachResultClosure<E, R> {
	R onEach(E element);
}
