/*
 * A key made of the bytes that Bits.getBytes produces for a long.
 */
package de.brilaro.keyvalue;

import de.brilaro.core.lang.Bits;

public class KLong extends Key {
	private static final long serialVersionUID = 1838407413102607484L;

	public KLong(long s) {
		super(Bits.getBytes(s));
	}

}
