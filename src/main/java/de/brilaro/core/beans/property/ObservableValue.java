package de.brilaro.core.beans.property;

/**
 * Observable part of a property.
 * 
 * A simple observable value. Only setValue is persisted, as well as added listeners will vanish.
 */
public interface ObservableValue<T> {

	/**
	 * Identifier of this value, as for ReadOnlyProperty.
	 */
	String getName();

	/**
	 * returns the current value of this observable value container
	 */
	T getValue();

	/**
	 * set the current value of this observable value container
	 */
	void setValue(T value);

	/**
	 * add the listener to this property; the listener is not persisted
	 * 
	 * @param listener
	 */
	void addListener(AssignedListener<? super T> listener);

	/**
	 * Counterpart of addListener for the same listener instance.
	 */
	void removeListener(AssignedListener<? super T> listener);

}
