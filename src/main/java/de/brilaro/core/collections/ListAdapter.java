/*
 * Declares a count, positional reads and a close for a source of elements.
 */
package de.brilaro.core.collections;

/**
 * Indexed access to a source of elements, read by {@link LazyImmutableAdapterList}.
 */
public interface ListAdapter<E> {
	int getCount();

	E get(int location);

	void close();
}
