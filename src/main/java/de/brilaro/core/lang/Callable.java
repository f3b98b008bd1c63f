/*
 * A parameterised task whose call may throw any checked exception.
 */
package de.brilaro.core.lang;

/**
 * A task which computes a result from a parameter.
 */
public interface Callable<R, P> {
	R call(P param) throws Exception;
}
