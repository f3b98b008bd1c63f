/*
 * The two ticket types, plus the attribute key under which a ticket stores its type.
 */
package de.brilaro.supportiety.client;

public enum Type {
	ERROR, EVENT;

	/**
	 * The attribute key under which a ticket's type is stored; the same as Field.TYPE.toString().
	 */
	public static String getName() {
		return "type";
	}
}
