package de.brilaro.core.beans.property;

/**
 * A linked name, value and parental bean for a property.
 */
public interface ReadOnlyProperty<T> {

	/**
	 * Provide the reference of the parental bean.
	 */
	Object getBean();

	/**
	 * Provide the identifier for the property, usually a property name like "backgroundColor".
	 */
	String getName();

	/**
	 * Return the current value.
	 */
	T getValue();
}
