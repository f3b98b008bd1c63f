/*
 * Copies a filter property into a changeable one that keeps its value as text. The constructor
 * converts the source value through the property type, each getter parses the text back through
 * that type, and each setter turns its argument into text the same way. Type, name and enabled
 * flag are fixed at construction.
 */
package de.brilaro.imageeffects;

/**
 * A settable property that holds its value as text, like {@link ImplFilterPropertyReadOnly}.
 */
public class ImplFilterProperty implements SettableFilterProperty {
	private final FilterPropertyType type;
	private final String name;
	private final boolean enabled;
	/**
	 * The only state that changes; getters parse it on every call, so no number is cached.
	 */
	private String value;

	/**
	 * Starts with the type, name, value and enabled flag of the given property.
	 */
	public ImplFilterProperty(FilterProperty p) {
		type = p.getType();
		name = p.getName();
		enabled = p.isEnabled();
		// The getter that matches the type reads the source value, and the type turns it into its
		// text form; a string or any other type is taken as the source's string.
		switch (type) {
		case TLong:
			value = type.toLongString(p.getAsLong());
			break;
		case TInt:
			value = type.toIntString(p.getAsInt());
			break;
		case TFloat:
			value = type.toFloatString(p.getAsFloat());
			break;
		case TDouble:
			value = type.toDoubleString(p.getAsDouble());
			break;
		case TBool:
			value = type.toBoolString(p.getAsBoolean());
			break;
		default:
			value = p.getAsString();
			break;
		}
	}

	@Override
	public FilterPropertyType getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getAsInt() {
		return type.asInt(value);
	}

	@Override
	public long getAsLong() {
		return type.asLong(value);
	}

	@Override
	public float getAsFloat() {
		return type.asFloat(value);
	}

	@Override
	public double getAsDouble() {
		return type.asDouble(value);
	}

	@Override
	public boolean getAsBoolean() {
		return type.asBool(value);
	}

	@Override
	public String getAsString() {
		return type.asString(value);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setAsInt(int v) {
		value = type.toIntString(v);
	}

	@Override
	public void setAsLong(long v) {
		value = type.toLongString(v);
	}

	@Override
	public void setAsFloat(float v) {
		value = type.toFloatString(v);
	}

	@Override
	public void setAsDouble(double v) {
		value = type.toDoubleString(v);
	}

	@Override
	public void setAsBoolean(boolean v) {
		value = type.toBoolString(v);
	}

	@Override
	public void setAsString(String v) {
		value = type.toStringString(v);
	}
}
