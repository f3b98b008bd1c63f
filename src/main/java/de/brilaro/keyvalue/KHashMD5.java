/*
 * Builds a key from the digest that UtilHash.getMD5Bytes computes over byte arrays or over other
 * keys' data.
 */
package de.brilaro.keyvalue;

import de.brilaro.core.io.UtilHash;

public class KHashMD5 extends Key {
	public KHashMD5(byte[]... key) {
		super(UtilHash.getMD5Bytes(key));
	}

	public KHashMD5(byte[] keyData) {
		super(UtilHash.getMD5Bytes(keyData));
	}


	/**
	 * Collects each key's data in argument order and hashes them together.
	 */
	public KHashMD5(IKey... keys) {
		byte[][] buffers = new byte[keys.length][];
		for (int i = 0; i < keys.length; i++) {
			buffers[i] = keys[i].getData();
		}
		updateKey(UtilHash.getMD5Bytes(buffers));
	}
}
