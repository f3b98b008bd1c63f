/*
 * Read-only property that also reports its value's Class through getType.
 */
package de.brilaro.core.beans.property;

public interface PropertyTyped<T> extends ReadOnlyProperty<T> {

	public Class<T> getType();
}
