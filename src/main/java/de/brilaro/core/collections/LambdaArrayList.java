/*
 * An ArrayList with closure-driven helpers. Each visits every element, find returns the first
 * element the closure accepts, collect copies accepted elements into a new list, and the
 * closure-taking remove deletes accepted elements in place and counts them. close does nothing.
 */
package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class LambdaArrayList<E> extends ArrayList<E> implements LambdaList<E> {
	
	public LambdaArrayList(){
		super();
	}

	public LambdaArrayList(Collection<? extends E> collection) {
		super(collection);
		
	}

	public LambdaArrayList(int capacity) {
		super(capacity);
	}

	@Override
	public void close() {
	}

	@Override
	public void each(EachClosure<E> closure) {

		// Size is read once: elements the closure adds are not visited, and if it removes
		// elements, get can throw IndexOutOfBoundsException.
		int s = size();
		for (int i = 0; i < s; i++) {
			closure.onEach(get(i));
		}
	}

	@Override
	public E find(EachResultClosure<E, Boolean> closure) {

		int s = size();
		for (int i = 0; i < s; i++) {
			// Returns null both when nothing matches and when the matching element is null; a
			// closure that returns a null Boolean throws on unboxing.
			if (closure.onEach(get(i))) {
				return get(i);
			}
		}
		return null;
	}

	@Override
	public LambdaList<E> collect(EachResultClosure<E, Boolean> closure) {

		LambdaArrayList<E> res = new LambdaArrayList<E>();
		int s = size();
		for (int i = 0; i < s; i++) {
			if (closure.onEach(get(i))) {
				res.add(get(i));
			}
		}

		return res;
	}

	@Override
	public int remove(EachResultClosure<E, Boolean> closure) {

		int count = 0;

		// Removing through the iterator avoids ConcurrentModificationException; for [1,2,3,4] with
		// a closure that accepts even numbers, the list becomes [1,3] and 2 is returned.
		for (Iterator<E> iterator = iterator(); iterator.hasNext();) {
			E next = iterator.next();

			if (closure.onEach(next)) {
				iterator.remove();
				
				count++;
			}
		}

		return count;

	}

}
