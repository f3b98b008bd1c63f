package de.brilaro.core.beans.property;

import java.util.List;

/**
 * A simply container to hold some properties, mimics a map, but it is semantically different.
 */
public interface Properties extends Iterable<PropertyTyped<?>> {

	/**
	 * provide the property or null
	 * 
	 * @param name
	 */
	PropertyTyped<?> getProperty(String name);

	/**
	 * shorthand for property-lookup and extract the value
	 * 
	 * @param name
	 *            property name
	 * @param clazz
	 *            type of the value
	 * @return the value or null
	 */
	<T> T getPropertyValue(String name, Class<T> clazz);

	/**
	 * Removes the property registered under the given name and returns it. Afterwards getProperty
	 * with that name no longer finds it.
	 */
	PropertyTyped<?> removeProperty(String name);

	/**
	 * add the new property or overwrites an existing (same name) one
	 * 
	 * @param property
	 */
	void putProperty(PropertyTyped<?> property);

	/**
	 * A read-only list of properties.
	 */
	List<PropertyTyped<?>> asList();

}
