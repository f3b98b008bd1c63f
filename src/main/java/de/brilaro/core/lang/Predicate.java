/*
 * A single-method boolean test applied to one input value.
 */
package de.brilaro.core.lang;

public interface Predicate<T> {
	boolean apply(T input);
}
