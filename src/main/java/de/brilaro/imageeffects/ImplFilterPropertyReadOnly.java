/*
 * An immutable FilterProperty that keeps its value as text. Each typed getter hands the text to
 * FilterPropertyType, which throws IllegalArgumentException if the requested type does not match
 * or the text does not parse. For example, with TFloat and "2.5", getAsFloat returns 2.5f while
 * getAsInt throws "int expected". getAsString works only for TString.
 */
package de.brilaro.imageeffects;

public class ImplFilterPropertyReadOnly implements FilterProperty {
	private final FilterPropertyType type;
	private final String name;
	private final String value;
	private final boolean enabled;

	public ImplFilterPropertyReadOnly(FilterPropertyType type, String name,
			String value, boolean enabled) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.enabled = enabled;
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
		return getType().asInt(value);
	}

	@Override
	public float getAsFloat() {
		return getType().asFloat(value);
	}

	@Override
	public double getAsDouble() {
		return getType().asDouble(value);
	}

	@Override
	public boolean getAsBoolean() {
		return getType().asBool(value);
	}

	@Override
	public String getAsString() {
		return getType().asString(value);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public long getAsLong() {
		return getType().asLong(value);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false. All four fields
		// feed the hash, matching equals.
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImplFilterPropertyReadOnly other = (ImplFilterPropertyReadOnly) obj;
		if (enabled != other.enabled)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		// type is an enum, so comparing by identity is enough, and two null types also match.
		if (type != other.type)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

}
