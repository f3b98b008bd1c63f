/*
 * Read-only view of one filter setting: its type, its name, whether it is enabled, and its value
 * through a getter for each Java type.
 */
package de.brilaro.imageeffects;

/**
 * One named, typed value of a filter's settings. Each getAs method reads the value through its
 * {@link FilterPropertyType}, so asking for another type than the property has throws
 * IllegalArgumentException.
 */
public interface FilterProperty {
	FilterPropertyType getType();

	String getName();

	int getAsInt();

	long getAsLong();

	float getAsFloat();

	double getAsDouble();

	boolean getAsBoolean();

	String getAsString();

	/**
	 * Whether the filter shall use this property at all.
	 */
	boolean isEnabled();
}
