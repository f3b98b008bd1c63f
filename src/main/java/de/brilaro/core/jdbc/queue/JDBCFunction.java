/*
 * Declares a one-argument function that may throw any checked exception.
 */
package de.brilaro.core.jdbc.queue;

/**
 * A function run on the worker thread of a {@link JDBCExecutor}.
 */
public interface JDBCFunction<I, E> {

    E apply(I value) throws Exception;
}
