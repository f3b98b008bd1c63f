/*
 * Maps an input of type F to a result of type T.
 */
package de.brilaro.core.lang;

public interface Function<F, T> {
	T apply(F input);
}
