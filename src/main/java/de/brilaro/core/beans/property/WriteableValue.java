package de.brilaro.core.beans.property;

/**
 * A mutable value container.
 * 
 * 
 * @param <T>
 */
public interface WriteableValue<T> {

	T getValue();

	/**
	 * Mutates the container; ObjectPropertyExtended also notifies its listeners.
	 */
	void setValue(T value);
}
