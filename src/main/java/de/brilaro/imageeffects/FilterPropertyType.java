package de.brilaro.imageeffects;

import java.util.HashMap;
import java.util.Map;

public enum FilterPropertyType {

	TLong(long.class), //
	TInt(int.class), //
	TFloat(float.class), //
	TDouble(double.class), //
	TString(String.class), //
	TBool(boolean.class);

	private static final Map<String, FilterPropertyType> stringToEnum = new HashMap<String, FilterPropertyType>();
	static {
		for (FilterPropertyType op : values()) {
			stringToEnum.put(op.toString(), op);
		}
	}

	/**
	 * Keyed by constant name and case-sensitive: "TFloat" matches, "tfloat" or an unknown symbol
	 * returns null.
	 */
	public static FilterPropertyType fromString(String symbol) {
		return stringToEnum.get(symbol);
	}

	/**
	 * Every asX and toXString method first checks this class and throws IllegalArgumentException
	 * on a mismatch. A TInt value therefore cannot be read with asLong.
	 */
	private final Class<?> type;

	FilterPropertyType(Class<?> type) {
		this.type = type;
	}

	/**
	 * As int.
	 *
	 * @param v the v
	 * @return the int
	 */
	public int asInt(final String v) throws IllegalArgumentException {
		if (type != int.class) {
			throw new IllegalArgumentException("int expected");
		}

		try {
			// Parse failures, null input included, are rethrown as IllegalArgumentException naming
			// the text.
			return Integer.parseInt(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}

	}

	/**
	 * To int string.
	 *
	 * @param v the v
	 * @return the string
	 */
	public String toIntString(final int v) {
		if (type != int.class) {
			throw new IllegalArgumentException("int expected");
		}
		return Integer.toString(v);
	}

	/**
	 * To long string.
	 *
	 * @param v the v
	 * @return the string
	 */
	public String toLongString(final long v) {
		if (type != long.class) {
			throw new IllegalArgumentException("long expected");
		}
		return Long.toString(v);
	}

	/**
	 * As long.
	 *
	 * @param v the v
	 * @return the long
	 */
	public long asLong(final String v) throws IllegalArgumentException {
		if (type != long.class) {
			throw new IllegalArgumentException("long expected");
		}

		try {
			return Long.parseLong(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}
	}

	/**
	 * As float.
	 *
	 * @param v the v
	 * @return the float
	 */
	public float asFloat(final String v) throws IllegalArgumentException {
		if (type != float.class) {
			throw new IllegalArgumentException("float expected");
		}

		try {
			return Float.parseFloat(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}
	}

	/**
	 * To float string.
	 *
	 * @param v the v
	 * @return the string
	 */
	public String toFloatString(final float v) {
		if (type != float.class) {
			throw new IllegalArgumentException("float expected");
		}
		return Float.toString(v);
	}

	/**
	 * As double.
	 *
	 * @param v the v
	 * @return the double
	 */
	public double asDouble(final String v) throws IllegalArgumentException {
		if (type != double.class) {
			throw new IllegalArgumentException("double expected");
		}

		try {
			return Double.parseDouble(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}
	}

	/**
	 * To double string.
	 *
	 * @param v the v
	 * @return the string
	 */
	public String toDoubleString(final double v) {
		if (type != double.class) {
			throw new IllegalArgumentException("double expected");
		}
		return Double.toString(v);
	}

	/**
	 * As bool.
	 *
	 * @param v the v
	 * @return true, if successful
	 */
	public boolean asBool(final String v) throws IllegalArgumentException {
		if (type != boolean.class) {
			throw new IllegalArgumentException("boolean expected");
		}

		try {
			// parseBoolean never throws: anything but "true" in any letter case, null included,
			// yields false.
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}
	}

	/**
	 * To bool string.
	 *
	 * @param v the v
	 * @return the string
	 */
	public String toBoolString(final boolean v) {
		if (type != boolean.class) {
			throw new IllegalArgumentException("boolean expected");
		}
		return Boolean.toString(v);
	}

	/**
	 * As string.
	 *
	 * @param v the v
	 * @return the string
	 */
	public String asString(final String v) throws IllegalArgumentException {
		if (type != String.class) {
			throw new IllegalArgumentException("String expected");
		}
		// Strings pass through unchanged, null included.
		return v;
	}

	/**
	 * To string string.
	 *
	 * @param v the v
	 * @return the string
	 */
	public String toStringString(final String v) {
		if (type != String.class) {
			throw new IllegalArgumentException("String expected");
		}
		return v;
	}
}
