/*
 * Extends a filter property with a setter for each Java type, so code can write a value back into
 * the same property.
 */
package de.brilaro.imageeffects;

/**
 * A {@link FilterProperty} whose value can be changed, e.g. by a filter that stores what it
 * measured. Each setter checks the type like the getters do.
 */
public interface SettableFilterProperty extends FilterProperty {
	void setAsInt(int value);

	void setAsLong(long value);

	void setAsFloat(float value);

	void setAsDouble(double value);

	void setAsBoolean(boolean value);

	void setAsString(String value);
}
