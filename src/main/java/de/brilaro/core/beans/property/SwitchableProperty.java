/*
 * Property that also carries an enabled flag that can be read and written.
 */
package de.brilaro.core.beans.property;

public interface SwitchableProperty<T> extends Property<T> {

	boolean isEnabled();

	void setEnabled(boolean enabled);
}
