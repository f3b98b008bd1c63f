/*
 * A key made of the bytes that Bits.getBytes produces for an int.
 */
package de.brilaro.keyvalue;

import de.brilaro.core.lang.Bits;

public class KInteger extends Key {
	private static final long serialVersionUID = 1838407413102607484L;

	public KInteger(int s) {
		super(Bits.getBytes(s));
	}

}
