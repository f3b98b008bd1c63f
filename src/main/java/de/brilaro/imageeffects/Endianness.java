/*
 * Maps a java.nio ByteOrder to this enum. A null order throws InternalError.
 */
package de.brilaro.imageeffects;

import java.nio.ByteOrder;

public enum Endianness {
	LITTLE_ENDIAN,
	BIG_ENDIAN;
	
	public static Endianness fromByteOrder(ByteOrder order){
		if(order==ByteOrder.BIG_ENDIAN){
			return BIG_ENDIAN;
		}else if(order==ByteOrder.LITTLE_ENDIAN){
			return LITTLE_ENDIAN;
		}
	throw new InternalError();
	}
}
